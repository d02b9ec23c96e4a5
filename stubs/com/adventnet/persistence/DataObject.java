// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;
import java.util.List;

/** Rows per table, with the adds, updates and deletes a later write applies. */
public interface DataObject
{
    Row getRow(String table);

    Row getRow(String table, Criteria criteria);

    Row getFirstRow(String table);

    Iterator<Row> getRows(String table);

    Iterator<Row> getRows(String table, Criteria criteria);

    int size(String table);

    boolean containsTable(String table);

    boolean isEmpty();

    List<String> getTableNames();

    void set(String table, String column, Object value);

    void set(String table, int columnIndex, Object value);

    Object getFirstValue(String table, String column);

    void addRow(Row row);

    void updateRow(Row row);

    void deleteRow(Row row);

    void merge(DataObject other);
}
