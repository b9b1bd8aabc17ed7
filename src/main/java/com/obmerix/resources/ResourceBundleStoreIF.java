/*
 * Gives the localized string for a key in a locale.
 */
package com.obmerix.resources;

import java.util.Locale;

public interface ResourceBundleStoreIF
{
    public String getString(String inKey, Locale inLocale);
}
