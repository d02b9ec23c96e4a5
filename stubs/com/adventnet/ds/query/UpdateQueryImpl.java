// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/** The update query the store runs. */
public class UpdateQueryImpl implements UpdateQuery
{
    private final String table;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String table)
    {
        this.table = table;
    }

    public void setUpdateColumn(String column, Object value)
    {
        values.put(column, value);
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public String getTableName()
    {
        return table;
    }

    public Map<String, Object> getUpdateColumns()
    {
        return values;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }
}
