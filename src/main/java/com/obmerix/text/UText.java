package com.obmerix.text;

public class UText
{
    /**
     * True when the text is not null and not empty.
     */
    public static boolean isValidString(CharSequence inText)
    {
        return ((inText != null) && (inText.length() > 0));
    }
}
