// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.persistence;

import java.math.BigDecimal;
import java.util.List;
import org.json.JSONObject;

/** One row of a schema table; set converts values to the column type. */
public class Row
{
    final DataAccess.Table table;
    final Object[] values;
    final boolean[] changed;
    // 0: new row, -1: update by primary key, > 0: id of the stored row it copies
    long rid;

    public Row(String table)
    {
        this.table = DataAccess.table(table);
        values = new Object[this.table.columns.size()];
        changed = new boolean[values.length];
    }

    Row copy()
    {
        Row r = new Row(table.name);
        System.arraycopy(values, 0, r.values, 0, values.length);
        r.rid = rid;
        return r;
    }

    public Object get(String column)
    {
        return values[table.index(column)];
    }

    public void set(String column, Object value)
    {
        set(table.index(column) + 1, value);
    }

    public void set(int index, Object value)
    {
        values[index - 1] = convert(table.types.get(index - 1), value);
        changed[index - 1] = true;
    }

    public boolean getBoolean(String column)
    {
        return Boolean.TRUE.equals(get(column));
    }

    public Long getLong(String column)
    {
        Object o = get(column);
        return o == null ? null : ((Number) o).longValue();
    }

    public String getString(String column)
    {
        Object o = get(column);
        return o == null ? null : o.toString();
    }

    public String getTableName()
    {
        return table.name;
    }

    public List<String> getColumns()
    {
        return table.columns;
    }

    static Object convert(String type, Object o)
    {
        if (o == null || o == JSONObject.NULL)
        {
            return null;
        }
        if (type.equals("CHAR"))
        {
            return o.toString();
        }
        if (type.equals("BOOLEAN"))
        {
            return o instanceof Boolean ? o : o instanceof Number ? ((Number) o).intValue() != 0
                : o.toString().trim().equalsIgnoreCase("true") || o.toString().trim().equals("1");
        }
        if (o instanceof String)
        {
            String s = ((String) o).trim();
            if (s.isEmpty())
            {
                return null;
            }
            o = new BigDecimal(s);
        }
        Number n = (Number) o;
        return type.equals("BIGINT") ? (Object) n.longValue() : (Object) n.intValue();
    }
}
