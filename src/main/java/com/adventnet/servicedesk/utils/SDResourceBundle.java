/*
 * Gives display texts from a single resource bundle that is loaded when the instance is created.
 */
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

/**
 * Display texts from SDResources.properties. There is one (English) bundle, whatever the user.
 */
public class SDResourceBundle
{
    private final ResourceBundle bundle = ResourceBundle.getBundle("SDResources");

    public SDResourceBundle(Long userId)
    {
    }

    /**
     * The text for the key; the key itself when the bundle lacks it, null for a null key.
     */
    public String getString(String key)
    {
        if (key == null)
        {
            return null;
        }
        // A missing key comes back unchanged, e.g. getString("x.y") gives "x.y", so a page shows
        // the key instead of failing.
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
