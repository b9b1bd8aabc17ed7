/*
 * Tests the HTL template engine through its static API. setUp reinitialises HTL with key "page"
 * mapped to page.txt, clears the shared cache and registers a locator over the test templates.
 * Each test then fills a context and either merges a key or file name through HTL.mergeTemplate or
 * merges raw text through the merge helper. The tests assert output for value tokens, directives,
 * includes, localized strings, joins, caching and locator registration. Because HTL state is
 * static, every test relies on setUp resetting it in this order.
 */
package com.obmerix.htl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmerix.Mappable;
import com.obmerix.file.File;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTLTest
{
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards; the cache test
     * writes its files there.
     */
    @Rule
    public  TemporaryFolder m_Folder = new TemporaryFolder();
    
    /**
     * Resolves names inside a folder, by default the test templates.
     */
    public static class FolderLocator implements IncludeFileLocator
    {
        private java.io.File    m_Dir;
        
        public FolderLocator()
        {
            // The relative path is resolved against the working directory, so the tests expect to
            // run from the module root.
            this(new java.io.File("src/test/resources/templates"));
        }
        
        public FolderLocator(java.io.File inDir)
        {
            m_Dir = inDir;
        }
        
        public File getIncludeFileObject(Locale inLocale, String inName)
        {
            return (new File(new java.io.File(m_Dir, inName).getPath()));
        }
    }
    
    /**
     * This class has only the one-argument constructor, which registerLocatorClass uses to make
     * registration by class fail.
     */
    public static class NoDefaultLocator extends FolderLocator
    {
        public NoDefaultLocator(java.io.File inDir)
        {
            super(inDir);
        }
    }
    
    @Before
    public void setUp()
    {
        Properties  theProps;
        
        theProps = new Properties();
        theProps.setProperty(HTL.KEY_PROPERTY_PREFIX + "page", "page.txt");
        HTL.initHTL(theProps);
        HTLCache.init();
        // The cache is a shared singleton, so clearing it here keeps templates cached by an
        // earlier test from changing later results.
        HTLCache.getInstance().clear();
        HTL.registerIncludeFileLocator(new FolderLocator());
    }
    
    private static String merge(String inText, HTLAbstractContext inContext)
    {
        // Merges literal text instead of a template found by key or file name.
        return (HTL._mergeTemplate(new StringBuffer(inText), inContext).toString());
    }
    
    @Test
    public void mergeByKey()
    {
        HTLContext  theContext;
        
        theContext = HTL.createInstance();
        theContext.put("name", "Ann");
        assertEquals("Hi Ann", HTL.mergeTemplate("page", theContext).toString());
        assertEquals("Hi Ann", HTL.mergeTemplate("page.txt", theContext).toString());
        assertEquals("", HTL.mergeTemplate("", theContext).toString());
        HTL.initHTL(null);
        // After initHTL(null) the key mapping is gone, and the test expects "page" to resolve to
        // nothing and merge to an empty string.
        assertEquals("", HTL.mergeTemplate("page", theContext).toString());
    }
    
    @Test
    public void values()
    {
        HTLContext  theContext;
        Date        theDate;
        
        theContext = HTL.createInstance();
        theContext.put("name", "Ann");
        theContext.put("i", 1234567);
        theContext.put("l", 12345678901L);
        theContext.put("I", Integer.valueOf(1234567));
        theContext.put("L", Long.valueOf(12345678901L));
        theContext.put("ignored", (Mappable) () -> Collections.singletonMap("city", "Oslo"));
        // The map entries of a Mappable value are reachable by their own names, as with {$city};
        // the test expects the name it was stored under and unknown names to render empty.
        assertEquals("Ann 1234567 12345678901 1234567 12345678901 Oslo .", merge("{$name} {$i} {$l} {$I} {$L} {$city} {$ignored}{$unknown}.", theContext));
        theContext.setLocale(Locale.GERMANY);
        // Even in a German locale the numbers are expected without grouping separators.
        assertEquals("1234567 12345678901", merge("{$I} {$L}", theContext));
        
        // 20:00 UTC is 15:00 in New York but 05:00 the next day in Tokyo, so the tz extension of
        // each locale moves the rendered date by one day.
        theDate = Date.from(java.time.Instant.parse("2024-03-09T20:00:00Z"));
        theContext.put("d", theDate);
        theContext.setLocale(Locale.forLanguageTag("en-US-u-tz-usnyc"));
        assertEquals("March 9, 2024", merge("{$d}", theContext));
        theContext.setLocale(Locale.forLanguageTag("en-US-u-tz-jptyo"));
        assertEquals("March 10, 2024", merge("{$d}", theContext));
        
        // remove returns the old value, and contains and clear also cover names exposed through
        // the Mappable.
        assertEquals("Ann", theContext.remove("name"));
        assertFalse(theContext.contains("name"));
        assertTrue(theContext.contains("city"));
        theContext.clear();
        assertFalse(theContext.contains("city"));
    }
    
    @Test
    public void directives()
    {
        HTLContext  theContext;
        Calendar    theNow;
        
        theContext = HTL.createInstance();
        theNow     = Calendar.getInstance(Locale.US);
        // The st directive outputs its text unchanged, without substituting $x.
        assertEquals("$x", merge("{st:$x}", theContext));
        // Calendar.MONTH is zero-based, hence the +1; {date:era} is expected to render empty.
        assertEquals(theNow.get(Calendar.YEAR) + "-" + (theNow.get(Calendar.MONTH) + 1) + "-" + theNow.get(Calendar.DAY_OF_MONTH) + ".",
                     merge("{date:year}-{date:month}-{date:day}{date:era}.", theContext));
        // A brace pair with spaces inside is not a token and passes through as is, while "{}"
        // renders empty.
        assertEquals("a { x } b", merge("a { x } b", theContext));
        theContext.put("name", "Ann");
        assertEquals("abcdefAnn", merge("abc{}def{$name}", theContext));
    }
    
    @Test
    public void include()
    {
        HTLContext  theContext;
        
        theContext = HTL.createInstance();
        theContext.put("name", "Ann");
        // The included file is merged with the same context, so its tokens see "name".
        assertEquals("A [Ann<Ann>] B", merge("A {include:inc.txt} B", theContext));
    }
    
    @Test
    public void localizedStrings()
    {
        HTLContext  theContext;
        
        theContext = HTL.createInstance(Locale.ENGLISH);
        // A missing localized key is expected to render empty rather than fail the merge.
        assertEquals("Hello.", merge("{ls:greeting}{ls:missing}.", theContext));
        theContext = HTL.createInstance(Locale.FRENCH);
        assertEquals("Bonjour", merge("{ls:greeting}", theContext));
        assertEquals("Bonjour", theContext.loadString("greeting"));
        // putString stores the string localized for "greeting" under the name "g".
        theContext.putString("g", "greeting");
        assertEquals("Bonjour", theContext.get("g"));
        assertTrue(theContext.toString().endsWith(", RBS: " + theContext.getBundleStore() + "]"));
    }
    
    @Test
    public void join()
    {
        HTLContext  theContext;
        HTLTemplate theTemplate;
        
        theContext  = HTL.createInstance();
        theTemplate = HTL.createTemplate("page", Locale.US);
        theContext.put("name", "Ann");
        // join stores merged template output under a name; joinWithPrefix also puts the prefix in
        // front, giving "> Hi Ann".
        theContext.join("a", "page");
        theContext.join("b", theTemplate);
        theContext.joinWithPrefix("c", "page", "> ");
        theContext.joinWithPrefix("d", theTemplate, "> ");
        assertEquals("Hi Ann|Hi Ann|> Hi Ann|> Hi Ann", merge("{$a}|{$b}|{$c}|{$d}", theContext));
    }
    
    @Test
    public void template()
    {
        HTLContext  theContext;
        
        theContext = HTL.createInstance();
        theContext.put("name", "Ann");
        assertEquals("Hi Ann", HTL.mergeTemplate(HTL.createTemplate("page", Locale.US), theContext).toString());
        // The test expects a template built directly with MISCELLANEOUS_DIR to hold no text.
        assertEquals(0, new HTLTemplate("page", Locale.US, HTL.MISCELLANEOUS_DIR).getLength());
    }
    
    @Test
    public void cache() throws Exception
    {
        HTLContext      theContext;
        java.io.File    theFile;
        java.io.File    theLate;
        
        theContext = HTL.createInstance();
        theFile    = m_Folder.newFile("c.txt");
        theLate    = new java.io.File(m_Folder.getRoot(), "late.txt");
        // Replaces the locator from setUp so names resolve inside the temporary folder.
        HTL.registerIncludeFileLocator(new FolderLocator(m_Folder.getRoot()));
        Files.writeString(theFile.toPath(), "one");
        assertEquals("one", HTL.mergeTemplate("c.txt", theContext).toString());
        Files.writeString(theFile.toPath(), "two");
        // The cached text still wins after the file changes, until the cache is cleared.
        assertEquals("one", HTL.mergeTemplate("c.txt", theContext).toString());
        HTLCache.getInstance().clear();
        assertEquals("two", HTL.mergeTemplate("c.txt", theContext).toString());
        
        // A missing file merges to an empty string and is not cached, so once the file is written
        // it is read without clearing.
        assertEquals("", HTL.mergeTemplate("late.txt", theContext).toString());
        Files.writeString(theLate.toPath(), "late");
        assertEquals("late", HTL.mergeTemplate("late.txt", theContext).toString());
    }
    
    @Test
    public void registerLocatorClass() throws Exception
    {
        IncludeFileLocator  theLocator;
        
        // Registering by class creates the locator with its no-argument constructor.
        HTL.registerIncludeFileLocator(FolderLocator.class);
        assertTrue(HTL.s_IncludeFileLocator instanceof FolderLocator);
        theLocator = HTL.s_IncludeFileLocator;
        try
        {
            HTL.registerIncludeFileLocator(NoDefaultLocator.class);
            fail();
        }
        catch (HTL.IncludeFileLocatorException ex)
        {
            // A failed registration leaves the locator that was registered before.
            assertSame(theLocator, HTL.s_IncludeFileLocator);
        }
    }
}
