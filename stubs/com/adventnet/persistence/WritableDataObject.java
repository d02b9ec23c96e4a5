// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The data object: rows stay live, changes are tracked for DataAccess.update. */
public class WritableDataObject implements DataObject
{
    final Map<String, List<Row>> rows = new LinkedHashMap<>();
    final List<Row> deleted = new ArrayList<>();

    private List<Row> list(String table)
    {
        return rows.computeIfAbsent(table, t -> new ArrayList<>());
    }

    public Row getRow(String table)
    {
        return getRow(table, null);
    }

    public Row getRow(String table, Criteria criteria)
    {
        Iterator<Row> it = getRows(table, criteria);
        return it.hasNext() ? it.next() : null;
    }

    public Row getFirstRow(String table)
    {
        return getRow(table, null);
    }

    public Iterator<Row> getRows(String table)
    {
        return getRows(table, null);
    }

    public Iterator<Row> getRows(String table, Criteria criteria)
    {
        List<Row> found = new ArrayList<>();
        for (Row r : rows.getOrDefault(table, List.of()))
        {
            if (criteria == null || criteria.matches(Map.of(table, r)))
            {
                found.add(r);
            }
        }
        return found.iterator();
    }

    public int size(String table)
    {
        return rows.getOrDefault(table, List.of()).size();
    }

    public boolean containsTable(String table)
    {
        return size(table) > 0;
    }

    public boolean isEmpty()
    {
        return getTableNames().isEmpty();
    }

    public List<String> getTableNames()
    {
        List<String> names = new ArrayList<>();
        rows.forEach((t, l) ->
        {
            if (!l.isEmpty())
            {
                names.add(t);
            }
        });
        return names;
    }

    public void set(String table, String column, Object value)
    {
        getRow(table).set(column, value);
    }

    public void set(String table, int columnIndex, Object value)
    {
        getRow(table).set(columnIndex, value);
    }

    public Object getFirstValue(String table, String column)
    {
        Row r = getRow(table);
        return r == null ? null : r.get(column);
    }

    public void addRow(Row row)
    {
        list(row.getTableName()).add(row);
    }

    // A row not held here is written by its stored id, or by primary key when it has none.
    public void updateRow(Row row)
    {
        List<Row> l = list(row.getTableName());
        if (!l.contains(row))
        {
            if (row.rid == 0)
            {
                row.rid = -1;
            }
            l.removeIf(r -> r.rid > 0 && r.rid == row.rid);
            l.add(row);
        }
    }

    public void deleteRow(Row row)
    {
        list(row.getTableName()).removeIf(r -> r == row || r.rid > 0 && r.rid == row.rid);
        if (row.rid != 0)
        {
            deleted.add(row);
        }
    }

    public void merge(DataObject other)
    {
        WritableDataObject o = (WritableDataObject) other;
        o.rows.forEach((t, l) ->
        {
            for (Row r : l)
            {
                if (r.rid <= 0 || list(t).stream().noneMatch(x -> x.rid == r.rid))
                {
                    addRow(r);
                }
            }
        });
        deleted.addAll(o.deleted);
    }
}
