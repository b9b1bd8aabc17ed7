package com.obmerix.htl;

import com.obmerix.file.File;

import java.io.Serializable;
import java.util.Locale;

/**
 * Finds template and include files by name; implemented by the library's caller and registered
 * with {@link HTL#registerIncludeFileLocator}.
 */
public interface IncludeFileLocator extends Serializable
{
    /**
     * @param inLocale      The locale of the context being merged.
     * @param inName        The template file name or the name of an "{include:...}" token.
     * 
     * @return              The file, or null when none is found.
     */
    public File getIncludeFileObject(Locale inLocale, String inName);
}
