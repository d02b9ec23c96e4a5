/*
 * Reads one column of one table through DataAccessUtil, either from the first matching row or from
 * every matching row.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Vector;

/**
 * Single-column reads from one table.
 */
public class DBUtilities
{
    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance()
    {
        return INSTANCE;
    }

    /**
     * The column's value in the first matching row (a BIGINT as Long), or null when no row matches.
     */
    public Object getResultObject(String table, Criteria criteria, String column)
    {
        Row row = DataAccessUtil.getInstance().get(table, criteria).getFirstRow(table);
        // Only the first row is read when several match, so callers need criteria that pick a
        // single row.
        return row == null ? null : row.get(column);
    }

    /**
     * The column's values in every matching row, in store order.
     */
    public Vector getResultVector(String table, Criteria criteria, String column)
    {
        Vector<Object> values = new Vector<Object>();
        Iterator<Row> rows = DataAccessUtil.getInstance().get(table, criteria).getRows(table);
        while (rows.hasNext())
        {
            // A row whose column is null adds a null element; an empty Vector means no row
            // matched.
            values.add(rows.next().get(column));
        }
        return values;
    }
}
