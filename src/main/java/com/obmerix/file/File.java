package com.obmerix.file;

/**
 * The file an {@link com.obmerix.htl.IncludeFileLocator} returns for a template or include name.
 */
public class File extends java.io.File
{
    public File(String inPathName)
    {
        super(inPathName);
    }
}
