// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** A condition on columns: a comparison, or two conditions joined by and/or. */
public class Criteria
{
    private Column column;
    private Object value;
    private int comparator;
    private Object typed;
    private Criteria left;
    private Criteria right;
    private boolean and;

    public Criteria(Column column, Object value, int comparator)
    {
        if (comparator < 0 || comparator > 9 || comparator == 3)
        {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        Row scratch = new Row(column.getTableAlias());
        scratch.get(column.getColumnName());
        if (comparator == 8 || comparator == 9)
        {
            Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : Arrays.asList(value);
            List<Object> list = new ArrayList<>();
            for (Object o : items)
            {
                list.add(convert(scratch, o));
            }
            typed = list;
        }
        else if (comparator == 2)
        {
            typed = value == null ? null : Pattern.compile(Arrays.stream(value.toString().split("\\*", -1))
                .map(Pattern::quote).collect(Collectors.joining(".*")), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        }
        else
        {
            typed = convert(scratch, value);
        }
    }

    private Criteria(Criteria left, Criteria right, boolean and)
    {
        this.left = left;
        this.right = right;
        this.and = and;
    }

    private Object convert(Row scratch, Object o)
    {
        try
        {
            scratch.set(column.getColumnName(), o);
            return scratch.get(column.getColumnName());
        }
        catch (NumberFormatException | ClassCastException e)
        {
            return o;
        }
    }

    public Criteria and(Criteria criteria)
    {
        return criteria == null ? this : new Criteria(this, criteria, true);
    }

    public Criteria or(Criteria criteria)
    {
        return criteria == null ? this : new Criteria(this, criteria, false);
    }

    public Column getColumn()
    {
        return left == null ? column : left.getColumn();
    }

    public Object getValue()
    {
        return left == null ? value : left.getValue();
    }

    public String getTableName()
    {
        return getColumn().getTableAlias();
    }

    // True when the rows (one per table; a missing table reads as nulls) satisfy this criteria.
    public boolean matches(Map<String, Row> rows)
    {
        if (left != null)
        {
            return and ? left.matches(rows) && right.matches(rows) : left.matches(rows) || right.matches(rows);
        }
        Object cell = cell(rows, column);
        switch (comparator)
        {
            case 0:
                return same(cell, typed);
            case 1:
                return !same(cell, typed);
            case 2:
                return cell != null && typed != null && ((Pattern) typed).matcher(cell.toString()).matches();
            case 8:
            case 9:
                boolean in = false;
                for (Object o : (List<?>) typed)
                {
                    in |= same(cell, o);
                }
                return in == (comparator == 8);
            default:
                if (cell == null || typed == null)
                {
                    return false;
                }
                int c = compare(cell, typed);
                return comparator == 4 ? c >= 0 : comparator == 5 ? c > 0 : comparator == 6 ? c <= 0 : c < 0;
        }
    }

    static Object cell(Map<String, Row> rows, Column column)
    {
        Row row = rows.get(column.getTableAlias());
        return row == null ? null : row.get(column.getColumnName());
    }

    private static boolean same(Object a, Object b)
    {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b)
    {
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b)
            : a.toString().compareTo(b.toString());
    }
}
