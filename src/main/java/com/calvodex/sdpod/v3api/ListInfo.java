/*
 * Wraps the list_info JSON of a list call and supplies a default for anything missing, so paging,
 * sorting and search settings can be read without null checks.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The list_info of a list request: row_count, start_index (1-based), sort_field, sort_order, get_total_count,
 * search_criteria and filter_by.
 */
public class ListInfo
{
    private JSONObject json;

    public ListInfo(JSONObject json)
    {
        // A null list_info becomes an empty object, so every getter falls back to its default.
        this.json = json != null ? json : new JSONObject();
    }

    public Object getFilterBy()
    {
        return json.opt("filter_by");
    }

    public String getSortField()
    {
        return json.optString("sort_field", null);
    }

    public boolean isAscending()
    {
        // Any sort_order other than "desc" in any case, including none at all, counts as
        // ascending.
        return !"desc".equalsIgnoreCase(json.optString("sort_order"));
    }

    public int getRowCount()
    {
        return json.optInt("row_count", 10);
    }

    public int getStartIndex()
    {
        // Values below 1, such as 0 or -5, are raised to 1.
        return Math.max(1, json.optInt("start_index", 1));
    }

    public boolean getTotalCount()
    {
        return json.optBoolean("get_total_count");
    }

    public Object getSearchCriteria()
    {
        return json.opt("search_criteria");
    }
}
