/*
 * Holds a locale and a map of named values, and expands "{...}" tokens in template text against
 * them. Values come in through the put overloads, putValues or a Mappable's map. The join methods
 * call HTL.mergeTemplate, which calls back into replaceStringMatches with this context's locale
 * and map, then store the merged text under a key so that a later template can insert it with
 * "{$key}". Tokens without a leading "$" go first to the subclass's handleExtraParsingFeatures,
 * then to the built-in "st:", "date:" and "include:" handling. The include locator is copied from
 * HTL when the context is built, so a locator registered later is not seen by contexts that
 * already exist.
 */
package com.obmerix.htl;

import com.obmerix.Mappable;
import com.obmerix.UFile;
import com.obmerix.locales.ULocale2;
import com.obmerix.text.UText;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public abstract class HTLAbstractContext implements Serializable
{
    protected       Locale          m_Locale;
    /**
     * Stays null until the first put or putValues, which is why get, remove, clear and contains
     * all check for null. Substitution looks values up by the String between "$" and "}", so only
     * String keys can ever be matched by a token.
     */
    protected       HashMap         m_NamedValuesMap;
    /**
     * The locator registered with HTL when this context was created, consulted for
     * "{include:...}" tokens; while it is null those tokens produce no output.
     */
    protected       IncludeFileLocator  m_IncludeFileLocator;
    
    
    public HTLAbstractContext()
    {
        super();
        // The static locator is read once here; registering a different locator in HTL afterwards
        // does not change this context, and a null here turns every "include:" token into empty
        // output.
        m_IncludeFileLocator = HTL.s_IncludeFileLocator;
    }
    
    
    public Locale getLocale()
    {
        return (m_Locale);
    }
    
    public void setLocale(Locale inLocale)
    {
        m_Locale = inLocale;
    }
    
    public Object get(Object inKey)
    {
        return ((m_NamedValuesMap != null) ? m_NamedValuesMap.get(inKey) : null);
    }
    
    public HashMap getNamedValuesMap()
    {
        return (m_NamedValuesMap);
    }
    
    public Object put(Object inKey, Object inValue)
    {
        if (m_NamedValuesMap == null)
        {
            // The map is created on first use with room for 40 entries; the other put overloads
            // repeat this check.
            m_NamedValuesMap = new HashMap(40);
        }
        
        return (m_NamedValuesMap.put(inKey, inValue));
    }
    
    public Object put(Object inKey, int inValue)
    {
        if (m_NamedValuesMap == null)
        {
            m_NamedValuesMap = new HashMap(40);
        }
        
        // int and long values are stored as decimal Strings, for example 1234 becomes "1234", so
        // at merge time they are appended as they are and skip the locale NumberFormat, which is
        // applied only to Integer or Long objects passed through put(Object, Object).
        return (m_NamedValuesMap.put(inKey, Integer.toString(inValue)));
    }
    
    public Object put(Object inKey, long inValue)
    {
        if (m_NamedValuesMap == null)
        {
            m_NamedValuesMap = new HashMap(40);
        }
        
        return (m_NamedValuesMap.put(inKey, Long.toString(inValue)));
    }
    
    public Object put(Object inKey, double inValue)
    {
        if (m_NamedValuesMap == null)
        {
            m_NamedValuesMap = new HashMap(40);
        }
        
        // The double is boxed to a Double and kept as it is; at merge time a Double takes the
        // generic append path, so 0.5 prints as "0.5" and 1e7 as "1.0E7", with no locale
        // formatting.
        return (m_NamedValuesMap.put(inKey, inValue));
    }
    
    public Object remove(Object inKey)
    {
        return ((m_NamedValuesMap != null) ? m_NamedValuesMap.remove(inKey) : null);
    }
    
    public void clear()
    {
        if (m_NamedValuesMap != null)
        {
            m_NamedValuesMap.clear();
        }
    }
    
    /**
     * inName is not used: the Mappable's entries are merged straight into the value map. The
     * method returns that map, or null when the thing or its map is null, and in that case nothing
     * is added.
     */
    public Object put(Object inName, Mappable inMappableThing)
    {
        if (inMappableThing != null)
        {
            Map theMap = inMappableThing.toMap();
            
            if (theMap != null)
            {
                putValues(theMap);
                
                return (theMap);
            }
        }
        
        return (null);
    }
    
    
    public void putValues(Map inNewMap)
    {
        if (m_NamedValuesMap == null)
        {
            // On the first call the given map is copied into a new HashMap; later calls use
            // putAll, so a duplicate key replaces the earlier value.
            m_NamedValuesMap = new HashMap(inNewMap);
        }
        else
        {
            m_NamedValuesMap.putAll(inNewMap);
        }
    }
    
    public boolean contains(Object inKey)
    {
        // A key that is mapped to null counts as absent, the same way substitution treats it.
        return (get(inKey) != null);
    }
    
    
    
    public void join(String inKeyName, String inTemplateKey)
    {
        // The template is merged with the values present at this moment, so every value it uses
        // must be put before join is called. The resulting StringBuffer is then stored as a value
        // and appended through its toString when "{$inKeyName}" is expanded later.
        put(inKeyName, HTL.mergeTemplate(inTemplateKey, this));
    }
    
    public void join(String inKeyName, HTLTemplate inTemplate)
    {
        put(inKeyName, HTL.mergeTemplate(inTemplate, this));
    }
    
    public void joinWithPrefix(String inKeyName, String inTemplateKey, String inPrefixStr)
    {
        StringBuffer    theBuf;
        
        theBuf = HTL.mergeTemplate(inTemplateKey, this);
        // The prefix is inserted at index 0 of the merged buffer, so the stored value is the
        // prefix followed by the merged text.
        put(inKeyName, theBuf.insert(0, inPrefixStr));
    }
    
    public void joinWithPrefix(String inKeyName, HTLTemplate inTemplate, String inPrefixStr)
    {
        StringBuffer    theBuf;
        
        theBuf = HTL.mergeTemplate(inTemplate, this);
        put(inKeyName, theBuf.insert(0, inPrefixStr));
    }
    
    
    
    
    
    
    /**
     * Replaces the "{...}" tokens of the source with named values and
     * processing directive results.
     */
    protected StringBuffer replaceStringMatches(Locale inLocale, StringBuffer inSource, HashMap inNamedValuesMap)
    {
        StringBuffer    theResultBuf;
        int             theBufSize;
        int             theCurrIndex;
        int             the1stContentPos;
        int             theStartPos;
        int             theEndPos;
        String          theSourceStr;
        String          theExtraStr;
        Object          theCurrentDate;
        Format          theDateFormat;
        NumberFormat    theIntLongFormat;
        
        // A null source gives a new empty buffer, while an empty source is handed back as the same
        // object.
        if (inSource == null)
        {
            return (new StringBuffer());
        }
        
        if (inSource.length() < 1)
        {
            return (inSource);
        }
        
        // The result buffer and both formatters are created lazily, and each formatter is created
        // at most once per call, so every token of one kind shares it.
        theResultBuf        = null;
        theCurrentDate      = null;
        theDateFormat       = null;
        theIntLongFormat    = null;
        theSourceStr        = inSource.toString();
        theCurrIndex        = 0;
        // The capacity is a guess meant to avoid regrowth: for example, a 1000-character source
        // with 10 named values gives 1000 + 200 + 160 = 1360.
        theBufSize          = theSourceStr.length() + 200;
        
        if (inNamedValuesMap != null)
        {
            //  To possibly avoid a need to reallocate the StringBuffer during run time...
            theBufSize += (inNamedValuesMap.size() * 16);
        }
        //  We'll buzz through looking for the "{" characters, the start of a possible replacement name...
        while ((theStartPos = theSourceStr.indexOf('{', theCurrIndex)) >= theCurrIndex)
        {
            //  Check if the next char is white space...
            the1stContentPos = theStartPos + 1;
            // A "{" followed by whitespace is treated as literal text: "a { b}" copies "a {" and
            // resumes scanning just after the brace, so braces in inline script or style blocks
            // survive. A "{" at the very end of the source fails the length test and is handled as
            // an unclosed token.
            if ((the1stContentPos < theSourceStr.length()) && Character.isWhitespace(theSourceStr.charAt(the1stContentPos)))
            {
                //  True--so not this one...
                //  Copy the characters up to and including the "{"...
                if (theResultBuf == null)
                {
                    theResultBuf = new StringBuffer(theBufSize);
                }
                // The copy runs up to and including the "{", and theCurrIndex then moves past it,
                // so that brace is never examined again.
                theResultBuf.append(theSourceStr.substring(theCurrIndex, the1stContentPos));
                
                //  Set up to resume the search just after the "{"...
                theCurrIndex = the1stContentPos;
            }
            else    //  Not white space...
            {
                //  ...has to have an "}"...
                if ((theEndPos = theSourceStr.indexOf('}', the1stContentPos)) >= the1stContentPos)
                {
                    if (theResultBuf == null)
                    {
                        theResultBuf = new StringBuffer(theBufSize);
                    }
                    
                    //  Append anything before the string to be substituted...
                    if (theStartPos > theCurrIndex)
                    {
                        // Text between the previous token and this "{" is copied through
                        // unchanged.
                        theResultBuf.append(theSourceStr.substring(theCurrIndex, theStartPos));
                    }
                    
                    //  ...and not an empty "{}" substitution...
                    if (theEndPos > the1stContentPos)
                    {
                        // An empty "{}" skips this block and simply disappears from the output.
                        // Any exception raised while expanding one token is caught below, so that
                        // token produces no output (or only what it appended before failing), and
                        // scanning goes on after its "}".
                        try
                        {
                            //  ...the replacement can either be a named value ("$" prefix)
                            //  or a processing directive (e.g. "st:", "date:", "include:")
                            if (theSourceStr.charAt(the1stContentPos) == '$')
                            {
                                //  Simple value substitution...
                                if (inNamedValuesMap != null)
                                {
                                    Object  theValue;
                                    
                                    // The key is the text between "$" and the first "}", for
                                    // example "{$name}" looks up "name". A missing key, a null
                                    // value or a null map removes the token entirely.
                                    theValue = inNamedValuesMap.get(theSourceStr.substring(the1stContentPos + 1, theEndPos));
                                    
                                    if (theValue != null)
                                    {
                                        if ((theValue instanceof Integer) || (theValue instanceof Long))
                                        {
                                            if (theIntLongFormat == null)
                                            {
                                                // Grouping is switched off so that 12345 prints as
                                                // "12345" rather than "12,345", while other locale
                                                // rules of the NumberFormat still apply.
                                                theIntLongFormat = NumberFormat.getInstance(inLocale);
                                                theIntLongFormat.setGroupingUsed(false);
                                            }
                                            
                                            theResultBuf.append(theIntLongFormat.format(theValue));
                                        }
                                        else
                                        {
                                            if ((theValue instanceof Date) || (theValue instanceof Timestamp))
                                            {
                                                if (theDateFormat == null)
                                                {
                                                    TimeZone    theZone;
                                                    
                                                    // Dates use the locale's LONG date style in the time
                                                    // zone that ULocale2 picks for the locale. The
                                                    // format is built once and reused for later date
                                                    // values in the same call.
                                                    theZone         = ULocale2.getBestTimeZone(inLocale);
                                                    theDateFormat   = DateFormat.getDateInstance(DateFormat.LONG, inLocale);
                                                    ((DateFormat)theDateFormat).setTimeZone(theZone);
                                                }
                                                
                                                theResultBuf.append(theDateFormat.format(theValue));
                                            }
                                            else //  Anything else...String, etc...
                                            {
                                                // Any other object, including a StringBuffer stored
                                                // by join, is appended through String.valueOf.
                                                theResultBuf.append(theValue);
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                //  Processing feature...
                                theExtraStr = handleExtraParsingFeatures(theSourceStr, the1stContentPos, theEndPos);
                                
                                // The subclass hook is consulted before the built-in prefixes, so
                                // it can take over "st:", "date:" or "include:" by returning
                                // non-null.
                                if (theExtraStr != null) //  Already dealt with...
                                {
                                    theResultBuf.append(theExtraStr);
                                }
                                else
                                {
                                    if (theSourceStr.regionMatches(the1stContentPos, "st:", 0, 3) == true)
                                    {
                                        // "st:" copies the rest of the token literally, for
                                        // example "{st:abc}" gives "abc". That text cannot contain
                                        // "}", because the token ends at the first "}".
                                        theResultBuf.append(theSourceStr.substring(the1stContentPos + 3, theEndPos));
                                    }
                                    else
                                    {
                                        if (theSourceStr.regionMatches(the1stContentPos, "date:", 0, 5) == true)
                                        {
                                            String  theDateFldStr;
                                            
                                            // The year, month and day are written with the same
                                            // ungrouped NumberFormat used for Integer and Long
                                            // values.
                                            if (theIntLongFormat == null)
                                            {
                                                theIntLongFormat = NumberFormat.getInstance(inLocale);
                                                theIntLongFormat.setGroupingUsed(false);
                                            }
                                            
                                            // Only "year", "month" and "day" are recognised; any
                                            // other field name after "date:" produces nothing.
                                            theDateFldStr = theSourceStr.substring(the1stContentPos + 5, theEndPos);
                                            if (theCurrentDate == null)
                                            {
                                                // The calendar is fetched once per call, so every
                                                // date token in one pass reads the same moment.
                                                theCurrentDate = ULocale2.getGregorianCalendar(inLocale);
                                            }
                                            
                                            if (theDateFldStr.equals("year"))
                                            {
                                                theResultBuf.append(theIntLongFormat.format(((GregorianCalendar)theCurrentDate).get(Calendar.YEAR)));
                                            }
                                            else
                                            {
                                                if (theDateFldStr.equals("month"))
                                                {
                                                    // Calendar months are zero-based, so one is added:
                                                    // March comes back as 2 and prints as "3".
                                                    theResultBuf.append(theIntLongFormat.format(((GregorianCalendar)theCurrentDate).get(Calendar.MONTH) + 1));
                                                }
                                                else
                                                {
                                                    if (theDateFldStr.equals("day"))
                                                    {
                                                        theResultBuf.append(theIntLongFormat.format(((GregorianCalendar)theCurrentDate).get(Calendar.DAY_OF_MONTH)));
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // When there is no locator or the prefix is not
                                            // recognised, the token falls through every branch and
                                            // produces no output.
                                            if ((m_IncludeFileLocator != null) && theSourceStr.regionMatches(the1stContentPos, "include:", 0, 8) == true)
                                            {
                                                String          theInclFileStr;
                                                StringBuffer    theNewBuf;
                                                
                                                theInclFileStr = theSourceStr.substring(the1stContentPos + 8, theEndPos);
                                                if (theInclFileStr != null)
                                                {
                                                    // Included text is read through UFile.SpoolOutFile
                                                    // directly, not through HTLCache, and is expanded
                                                    // recursively with the same locale and map, so "$"
                                                    // values and nested includes inside it are resolved
                                                    // before it is appended.
                                                    theNewBuf = UFile.SpoolOutFile(m_IncludeFileLocator.getIncludeFileObject(inLocale, theInclFileStr));
                                                    
                                                    if (UText.isValidString(theNewBuf))
                                                    {
                                                        theResultBuf.append(replaceStringMatches(inLocale, theNewBuf, inNamedValuesMap));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            
                        }
                        catch (Exception err)
                        {
                            // The error is logged to the "Main" logger and the rest of the source
                            // is still processed.
                            Logger.getLogger("Main").error("???", err);
                        }
                    }
                    
                    //  Set up to resume the search from where we left off...
                    theCurrIndex = theEndPos + 1;
                }
                else
                {
                    //  Append anything before the "{"...
                    if (theStartPos > theCurrIndex)
                    {
                        // No later "}" exists, so only the text before this "{" is copied here;
                        // the "{" and everything after it are added by the tail copy below,
                        // unchanged.
                        if (theResultBuf == null)
                        {
                            theResultBuf = new StringBuffer(theBufSize);
                        }
                        theResultBuf.append(theSourceStr.substring(theCurrIndex, theStartPos));
                    }
                    
                    //  Set up to resume the search from where we left off...
                    theCurrIndex = theStartPos;
                    // Scanning stops at the first '{' that has no later '}'; the rest is copied as it is.
                    break;
                }
            }
        }
        
        // When nothing was ever copied, the caller gets back the same source buffer object rather
        // than a copy, so changing the result also changes the source.
        if (theResultBuf == null)   //  No "{" found, so no substitution...
        {
            return (inSource);
        }
        
        // Whatever follows the last handled token, or an unclosed "{" and everything after it, is
        // copied to the end.
        if (theCurrIndex < theSourceStr.length())
        {
            return (theResultBuf.append(theSourceStr.substring(theCurrIndex)));
        }
        else
        {
            return (theResultBuf);
        }
    }
    
    
    
    /**
     * Gives concrete classes the opportunity to deal with a "{...}" processing directive. 
     * Should return a string to be substituted for this match, null otherwise.
     * 
     * @param inSourceStr
     * @param inStartPos    The index of the first character that follows the "{" delimiter.
     * @param inEndPos      The index of the "}" delimiter.
     * 
     * @return              The replacement string, or null if not handled.
     */
    public abstract String handleExtraParsingFeatures(String inSourceStr, int inStartPos, int inEndPos);
    
    
    
    
    
    public final String toString()
    {
        // The text is wrapped in brackets; subclasses add their own fields by overriding
        // getStringBufferVersion, not this final method.
        return ("[" + getStringBufferVersion() + "]");
    }
    
    protected StringBuffer getStringBufferVersion()
    {
        StringBuffer    theBuf;
        
        theBuf = new StringBuffer(1000);
        
        theBuf.append("Locale: ").append(m_Locale).append(", ");
        theBuf.append("Values: ").append(m_NamedValuesMap);
        
        return (theBuf);
    }
}
