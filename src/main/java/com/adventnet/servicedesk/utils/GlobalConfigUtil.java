/*
 * Reads one setting by matching both PARAMETER and CATEGORY in GlobalConfig, and takes PARAMVALUE
 * from the first matching row.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * Settings kept in table GlobalConfig, one PARAMVALUE per (CATEGORY, PARAMETER).
 */
public class GlobalConfigUtil
{
    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * The setting's value, or null when it is not set.
     */
    public String getGlobalConfigValue(String param, String category)
    {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), param, 0)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0));
        // PARAMVALUE is cast to String, so the column has to hold text.
        return (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
    }

    public String getGlobalConfigValue(String param, String category, String defaultValue)
    {
        String value = getGlobalConfigValue(param, category);
        // Only a missing setting falls back to defaultValue; a stored value is returned as it is.
        return value == null ? defaultValue : value;
    }
}
