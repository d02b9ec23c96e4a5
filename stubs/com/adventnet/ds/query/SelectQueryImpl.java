// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** The select query the store runs. */
public class SelectQueryImpl implements SelectQuery
{
    private final String baseTable;
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private int startIndex = 1;
    private int count = -1;

    public SelectQueryImpl(String baseTable)
    {
        this.baseTable = baseTable;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public void addJoin(Join join)
    {
        joins.add(join);
    }

    public void addSortColumn(SortColumn sortColumn)
    {
        sortColumns.add(sortColumn);
    }

    // startIndex counts from 1; count <= 0 means up to the last row.
    public void setRange(int startIndex, int count)
    {
        this.startIndex = startIndex;
        this.count = count;
    }

    public List<String> getTableList()
    {
        List<String> tables = new ArrayList<>(List.of(baseTable));
        for (Join j : joins)
        {
            String t = tables.contains(j.getBaseTableName()) ? j.getReferencedTableName() : j.getBaseTableName();
            if (!tables.contains(t))
            {
                tables.add(t);
            }
        }
        return tables;
    }

    public String getBaseTable()
    {
        return baseTable;
    }

    public List<Join> getJoins()
    {
        return joins;
    }

    public List<SortColumn> getSortColumns()
    {
        return sortColumns;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getCount()
    {
        return count;
    }
}
