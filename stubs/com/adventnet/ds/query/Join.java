// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.ds.query;

/** A join of two tables on pairs of columns, inner or left. */
public class Join
{
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String refTable;
    private final String[] baseCols;
    private final String[] refCols;
    private final int type;

    public Join(String baseTable, String refTable, String[] baseCols, String[] refCols, int type)
    {
        this.baseTable = baseTable;
        this.refTable = refTable;
        this.baseCols = baseCols;
        this.refCols = refCols;
        this.type = type;
    }

    public String getBaseTableName()
    {
        return baseTable;
    }

    public String getReferencedTableName()
    {
        return refTable;
    }

    public String[] getBaseTableColumns()
    {
        return baseCols;
    }

    public String[] getReferencedTableColumns()
    {
        return refCols;
    }

    public int getJoinType()
    {
        return type;
    }
}
