package com.obmerix.htl;

import com.obmerix.UFile;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Process-wide cache of template file contents keyed by absolute path. init must be called before
 * getInstance returns non-null.
 */
public class HTLCache  
{
    private         HashMap     m_CacheData;
    private         Logger      m_Logger;
    private static  HTLCache    s_theCache;
    private static  Object      _cache_locker = new byte[0];
    
    private static  final   int INITIAL_CAPACITY = 150;
    
    private HTLCache()
    {
        m_CacheData = new HashMap(INITIAL_CAPACITY);
        m_Logger    = Logger.getLogger(this.getClass());
    }
    
    /**
     * Repeated calls keep the first instance and its entries.
     */
    public static void init()
    {
        if (s_theCache == null)
        {
            s_theCache = new HTLCache();
            s_theCache.getLogger().info("Created: initial capacity = " + INITIAL_CAPACITY);
        }
    }
    
    public static HTLCache getInstance()
    {
        return (s_theCache);
    }
    
    public Logger getLogger()
    {
        return (m_Logger);
    }
    
    public void clear()
    {
        synchronized (_cache_locker)
        {
            m_CacheData.clear();
        }
    }
    
    public int size()
    {
        return (m_CacheData.size());
    }
    
    
    /**
     * Retrieves the contents of the file denoted by the 
     * {@code inFileObj} {@link File} object. 
     * These contents are returned in a {@link StringBuffer}.
     * This method will first check for the file contents in the
     * cache.
     * If the file contents cannot be found there, then the
     * file is read in from the filesystem. The file contents are 
     * then put in the cache before they are returned.
     * 
     * 
     * @param inFileObj     The {@link File} object denoting the file
     *                      whose contents are to be retrieved.
     * @param inLocale      The locale stored with the cache key.
     * 
     * @return              A non-{@code null} {@link StringBuffer} is 
     *                      returned. If no file can be found, then an
     *                      empty {@link StringBuffer} is returned.
     * 
     * @see com.obmerix.UFile#SpoolOutFile(File)
     */
    public StringBuffer getFileContents(File inFileObj, Locale inLocale)
    {
        CacheKey        theCacheKey;
        StringBuffer    theFileContentsBuf;
        
        if (inFileObj == null)
        {
            return (new StringBuffer());
        }
        
        theCacheKey   = new CacheKey(inFileObj.getAbsolutePath(), inLocale);
        // Lookup and load share one lock, so a path is read once while cached, at the cost of
        // serializing all reads.
        synchronized (_cache_locker)
        {
            if (m_CacheData.containsKey(theCacheKey))
            {
                theFileContentsBuf = (StringBuffer) m_CacheData.get(theCacheKey);
            }
            else
            {
                theFileContentsBuf = UFile.SpoolOutFile(inFileObj);
                // A failed read (null) is not cached, so the next call tries the file again.
                if (theFileContentsBuf != null)
                {
                    m_CacheData.put(theCacheKey, theFileContentsBuf);
                }
            }
        }
        
        // The cached buffer itself is returned; changes made by a caller show up in later results
        // for the same path.
        return ((theFileContentsBuf != null) ? theFileContentsBuf : new StringBuffer());
    }
    
    private static class CacheKey implements Serializable
    {
        public      String  m_FullPath;
        public      Locale  m_Locale;
        
        public CacheKey(String inFullPath, Locale inLocale)
        {
            m_FullPath = inFullPath;
            // A null locale is stored as the platform default; it only appears in toString.
            m_Locale   = (inLocale != null) ? inLocale : Locale.getDefault();
        }
        
        /**
         * Hashing and equality use only the path, so the contents first loaded for a path serve
         * every locale.
         */
        public int hashCode()
        {
            return (m_FullPath.hashCode());
        }
        
        public boolean equals(Object inObj)
        {
            if ((inObj != null) && (inObj instanceof CacheKey))
            {
                CacheKey    theOther;
                
                theOther = (CacheKey) inObj;
                
                return (m_FullPath.equals(theOther.m_FullPath));
            }
            
            return (false);
        }
        
        public String toString()
        {
            StringBuffer    theBuf;
            
            theBuf = new StringBuffer(160);
            theBuf.append("[path=\"").append(m_FullPath).append("\", locale=\"").append(m_Locale).append("\"]");
            
            return (theBuf.toString());
        }
        
    }

}
