/*
 * Merges a template named on the command line with name=value pairs and prints the result. The
 * first argument is the template folder: htl.properties is loaded from it and a locator resolving
 * names inside it is registered. Initialising HTL and its cache comes before creating the context
 * and merging. Arguments from the third on fill the context, and the second argument is merged as
 * the template key.
 */
import com.obmerix.file.File;
import com.obmerix.htl.HTL;
import com.obmerix.htl.HTLCache;
import com.obmerix.htl.HTLContext;
import com.obmerix.htl.IncludeFileLocator;

import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Does a caller's part: Example template-folder template-key [name=value ...]
 */
public class Example
{
    /**
     * Resolves names inside the template folder.
     */
    static class FolderLocator implements IncludeFileLocator
    {
        private String  m_Folder;
        
        FolderLocator(String inFolder)
        {
            m_Folder = inFolder;
        }
        
        public File getIncludeFileObject(Locale inLocale, String inName)
        {
            return (new File(new java.io.File(m_Folder, inName).getPath()));
        }
    }
    
    public static void main(String[] inArgs) throws Exception
    {
        Properties  theProps;
        HTLContext  theContext;
        int         theEqualsPos;
        
        theProps = new Properties();
        // The properties file must exist in the template folder, or FileInputStream throws and
        // nothing is merged.
        try (FileInputStream theIn = new FileInputStream(new java.io.File(inArgs[0], "htl.properties")))
        {
            theProps.load(theIn);
        }
        HTL.initHTL(theProps);
        HTLCache.init();
        HTL.registerIncludeFileLocator(new FolderLocator(inArgs[0]));
        
        theContext = HTL.createInstance();
        for (int i = 2; i < inArgs.length; i++)
        {
            // The first '=' splits the pair, so "a=b=c" puts key "a" with value "b=c"; an argument
            // without '=' gives -1 and substring throws.
            theEqualsPos = inArgs[i].indexOf('=');
            theContext.put(inArgs[i].substring(0, theEqualsPos), inArgs[i].substring(theEqualsPos + 1));
        }
        
        System.out.println(HTL.mergeTemplate(inArgs[1], theContext));
    }
}
