package com.obmerix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UFile
{
    /**
     * Reads the whole file as UTF-8 text.
     * 
     * @param inFile        The file to be read.
     * 
     * @return              The file contents, or null when the file is null or cannot be read.
     */
    public static StringBuffer SpoolOutFile(File inFile)
    {
        if (inFile == null)
        {
            return (null);
        }
        
        try
        {
            return (new StringBuffer(new String(Files.readAllBytes(inFile.toPath()), StandardCharsets.UTF_8)));
        }
        catch (IOException ex)
        {
            return (null);
        }
    }
}
