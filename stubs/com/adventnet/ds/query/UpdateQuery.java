// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.ds.query;

/** Sets columns of the rows of one table that match a criteria. */
public interface UpdateQuery
{
    void setUpdateColumn(String column, Object value);

    void setCriteria(Criteria criteria);
}
