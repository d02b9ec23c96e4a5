// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.util.Comparator;
import java.util.Map;

/** Orders result rows (one per table) by a column. */
public class SortColumn implements Comparator<Map<String, Row>>
{
    private final Column column;
    private final boolean ascending;
    private final boolean caseSensitive;
    private final boolean nullsFirst;

    public SortColumn(Column column, boolean ascending)
    {
        this(column, ascending, true, ascending);
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive, boolean nullsFirst)
    {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
        this.nullsFirst = nullsFirst;
    }

    public int compare(Map<String, Row> a, Map<String, Row> b)
    {
        Object x = Criteria.cell(a, column);
        Object y = Criteria.cell(b, column);
        if (x == null || y == null)
        {
            return x == y ? 0 : (x == null) == nullsFirst ? -1 : 1;
        }
        if (!caseSensitive && x instanceof String)
        {
            x = x.toString().toLowerCase();
            y = y.toString().toLowerCase();
        }
        int c = Criteria.compare(x, y);
        return ascending ? c : -c;
    }
}
