// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.ds.query;

import java.util.List;

/** A query over a base table and its joined tables; results hold every column. */
public interface SelectQuery
{
    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    void addSortColumn(SortColumn sortColumn);

    void setRange(int startIndex, int count);

    List<String> getTableList();

    String getBaseTable();
}
