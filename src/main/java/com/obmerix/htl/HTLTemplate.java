/*
 * Loads a template's text when the object is built. The key is looked up as an "htl.template."
 * property to get a filename, or used as the filename itself when no such property is set. The
 * buffer is later merged through HTL.mergeTemplate.
 */
package com.obmerix.htl;

import com.obmerix.text.UText;

import java.io.Serializable;
import java.util.Locale;
import java.util.Properties;

public class HTLTemplate  implements Serializable
{
	protected	String			m_TemplateKey;
	protected	StringBuffer	m_Buffer;
    
    
    public HTLTemplate(String inTemplateKey, Locale inLocale, int inDirectory)
    {
        Properties  theProps;
        String      theFilename;
        
        theProps         = HTL.getProperties();
        m_TemplateKey = inTemplateKey;
        
        // If HTL.initHTL was never called, m_Buffer stays null, getLength returns 0 and a merge
        // returns an empty buffer.
        if (theProps != null)
        {
            theFilename = theProps.getProperty(HTL.KEY_PROPERTY_PREFIX + inTemplateKey);
            
            if (UText.isValidString(theFilename))
            {
                m_Buffer = HTL.getFileContents(inLocale, theFilename, inDirectory);
            }
            else //  See if the passed in key might actually be a filename
            {
                m_Buffer = HTL.getFileContents(inLocale, inTemplateKey, inDirectory);
            }
        }
    }
	
	
	
	
	public String getKey()
	{
		return (m_TemplateKey);
	}
	
	public StringBuffer getBuffer()
	{
		return (m_Buffer);
	}
	
	public int getLength()
	{
		return (m_Buffer != null ? m_Buffer.length() : 0);
	}
}
