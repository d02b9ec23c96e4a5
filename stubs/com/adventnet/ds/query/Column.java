// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.ds.query;

/** A column of a table, named by table and column name. */
public class Column
{
    private final String table;
    private final String column;

    public Column(String table, String column)
    {
        this.table = table;
        this.column = column;
    }

    public static Column getColumn(String table, String column)
    {
        return new Column(table, column);
    }

    public String getTableAlias()
    {
        return table;
    }

    public String getColumnName()
    {
        return column;
    }
}
