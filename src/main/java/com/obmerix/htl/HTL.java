package com.obmerix.htl;

import com.obmerix.file.File;
import com.obmerix.text.UText;

import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HTL
{
    /**
     * Set by initHTL. Until then mergeTemplate returns empty buffers and HTLTemplate leaves its
     * buffer null.
     */
    private static  Properties  s_Properties;
    
    /**
     * Template keys map to filenames through properties named with this prefix, e.g. key "header"
     * is looked up as "htl.template.header".
     */
    public  static  final   String          KEY_PROPERTY_PREFIX     = "htl.template.";
    
    /**
     * Only this directory is handled by getFileContents; any other value, such as
     * MISCELLANEOUS_DIR, logs an error and yields an empty buffer.
     */
    public  static  final   int             INCLUDE_DIR             = 0;
    public  static  final   int             MISCELLANEOUS_DIR       = 4;
    
    
    /**
     * Static locator used by getFileContents; each context takes it when it is created and
     * consults it for "include:" tokens.
     */
    protected static  IncludeFileLocator    s_IncludeFileLocator;
    
    
    
    public static void initHTL(Properties inProperties)
    {
        s_Properties = inProperties;
    }
    
    
    /**
     * Registers the specified {@link IncludeFileLocator} object as the one used
     * to locate template and include files.
     * 
     * @param inLocator     The {@link IncludeFileLocator} object.
     */
    public static synchronized void registerIncludeFileLocator(IncludeFileLocator inLocator)
    {
        s_IncludeFileLocator = inLocator;
    }
    
    /**
     * Registers the specified {@link IncludeFileLocator} class as the one used
     * to locate template and include files. Note that an instance of the 
     * specified {@link IncludeFileLocator} class is created using Java reflections.
     * 
     * 
     * @param inClazz       The {@link IncludeFileLocator} class to be instantiated and
     *                      registered.
     * 
     * @throws IncludeFileLocatorException 
     *                      Error occurred during instantiation.
     */
    public static synchronized void registerIncludeFileLocator(Class<? extends IncludeFileLocator> inClazz) 
    throws  IncludeFileLocatorException
    {
        // The class needs an accessible no-argument constructor. Failures are wrapped in
        // IncludeFileLocatorException, and the previously registered locator stays in place.
        try
        {
            s_IncludeFileLocator = inClazz.newInstance();
        }
        catch (InstantiationException ex)
        {
            throw (new IncludeFileLocatorException(ex));
        }
        catch (IllegalAccessException ex)
        {
            throw (new IncludeFileLocatorException(ex));
        }
    }
    
    public static Properties getProperties()
    {
        return (s_Properties);
    }
    
    
    /**
     * Defaults to Locale.US, not the platform default locale.
     */
    public static HTLContext createInstance()
    {
        return (createInstance(Locale.US));
    }
    
    public static HTLContext createInstance(Locale inLocale)
    {
        return (new HTLContext(inLocale));
    }
    
    public static HTLTemplate createTemplate(String inName, Locale inLocale)
    {
        return (new HTLTemplate(inName, inLocale, INCLUDE_DIR));
    }
    
    /**
     * inContext must be non-null because its locale is read. A null properties object or an
     * invalid key gives an empty buffer without touching the context.
     */
    public static StringBuffer mergeTemplate(String inTmplKey, HTLAbstractContext inContext)
    {
        String  theFilename;
        Locale  theLocale;
        
        if ((s_Properties == null) || (! UText.isValidString(inTmplKey)))
        {
            return (new StringBuffer());
        }
        
        theFilename = s_Properties.getProperty(KEY_PROPERTY_PREFIX + inTmplKey);
        theLocale   = inContext.getLocale();
        if (UText.isValidString(theFilename))
        {
            return (_mergeTemplate(getFileContents(theLocale, theFilename, INCLUDE_DIR), inContext));
        }
        else //  See if the passed in key might actually be a filename
        {
            return (_mergeTemplate(getFileContents(theLocale, inTmplKey, INCLUDE_DIR), inContext));
        }
    }
    
    public static StringBuffer mergeTemplate(HTLTemplate inTemplate, HTLAbstractContext inContext)
    {
        return (_mergeTemplate(inTemplate.getBuffer(), inContext));
    }
    
    /**
     * Errors thrown during replacement are logged and replaced by a fixed error text rather than
     * propagated. A null or empty input gives a new empty buffer.
     */
    public static StringBuffer _mergeTemplate(StringBuffer inBuf, HTLAbstractContext inContext)
    {
        if ((inBuf != null) && (inBuf.length() > 0))
        {
            try
            {
                return (inContext.replaceStringMatches(inContext.getLocale(), inBuf, inContext.getNamedValuesMap()));
            }
            catch (Exception e)
            {
                Logger.getLogger("Main").error("???", e);
                
                return (new StringBuffer("Error: Include file error"));
            }
        }
        else
        {
            return (new StringBuffer());
        }
    }
    
    /**
     * Returns the (cached) contents of the named file. Only {@link #INCLUDE_DIR}
     * is supported; any other directory yields an empty buffer.
     */
    public static StringBuffer getFileContents(Locale inLocale, String inName, int inDirectory)
    {
        File    theFile;
        
        if (inDirectory == INCLUDE_DIR)
        {
            if (s_IncludeFileLocator != null) 
            {
                theFile = s_IncludeFileLocator.getIncludeFileObject(inLocale, inName);
            } 
            else 
            {
                theFile = null;
            }
            // HTLCache.init must have run, otherwise getInstance returns null here. A null file,
            // as when no locator is registered, gives an empty buffer.
            return (HTLCache.getInstance().getFileContents(theFile, inLocale));
        }
        else
        {
            Logger.getLogger("Main").error("Unknown template type: " + inDirectory);

            return (new StringBuffer());
        }
    }
    
    public static class IncludeFileLocatorException extends Exception
    {
        public IncludeFileLocatorException(Throwable inT)
        {
            super(inT);
        }
    }
}
