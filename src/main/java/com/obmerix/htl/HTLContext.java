/*
 * Binds a context to a resource bundle store found by DefaultResourceBundleStoreFinder, and
 * resolves "{ls:key}" tokens as well as loadString and putString through that store in the
 * context's locale.
 */
package com.obmerix.htl;

import com.obmerix.resources.DefaultResourceBundleStoreFinder;
import com.obmerix.resources.ResourceBundleStoreIF;

import java.util.Locale;

public class HTLContext extends HTLAbstractContext
{
    protected   transient   ResourceBundleStoreIF   m_TheBundle;
    
    
    public HTLContext()
    {
        super();
        // The store is transient, so a deserialized context has a null store.
        m_TheBundle = (new DefaultResourceBundleStoreFinder()).find();
        m_Locale    = Locale.getDefault();
    }
    
    
    public HTLContext(Locale inLocale)
    {
        this();
        // this() sets the bundle and the default locale first; the given locale then replaces the
        // default.
        m_Locale = inLocale;
    }
    
    
    
    public ResourceBundleStoreIF getBundleStore()
    {
        return (m_TheBundle);
    }
    
    
    
    
    
    /**
     * @param inKey
     * @return the string corresponding to inKey from the resource bundle store
     */
    public String loadString(String inKey)
    {
        return (m_TheBundle.getString(inKey, m_Locale));
    }
    
    public Object putString(Object inKey, String inStringKey)
    {
        return (put(inKey, m_TheBundle.getString(inStringKey, m_Locale)));
    }
    
    
    public String handleExtraParsingFeatures(String inSourceStr, int inStartPos, int inEndPos)
    {
        // A non-null result here takes precedence over the base class's prefixes; returning null
        // lets "st:", "date:" and "include:" be tried.
        if (inSourceStr.regionMatches(inStartPos, "ls:", 0, 3) == true)
        {
            return (m_TheBundle.getString(inSourceStr.substring(inStartPos + 3, inEndPos), m_Locale));
        }
        
        return (null);
    }
    

    protected StringBuffer getStringBufferVersion()
    {
        StringBuffer    theBuf;
        
        theBuf = super.getStringBufferVersion();
        
        theBuf.append(", RBS: ").append(m_TheBundle);
        
        return (theBuf);
    }
}
