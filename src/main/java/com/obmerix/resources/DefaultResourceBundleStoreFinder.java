package com.obmerix.resources;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Finds the store backed by the {@link ResourceBundle} named {@link #BUNDLE_BASE_NAME} on the
 * classpath ("resources.properties", "resources_fr.properties", ...).
 */
public class DefaultResourceBundleStoreFinder
{
    public  static  final   String  BUNDLE_BASE_NAME    = "resources";
    
    public ResourceBundleStoreIF find()
    {
        return (new Store());
    }
    
    /**
     * Looks the bundle up on each call; a missing bundle or key throws MissingResourceException.
     */
    private static class Store implements ResourceBundleStoreIF
    {
        public String getString(String inKey, Locale inLocale)
        {
            return (ResourceBundle.getBundle(BUNDLE_BASE_NAME, inLocale).getString(inKey));
        }
    }
}
