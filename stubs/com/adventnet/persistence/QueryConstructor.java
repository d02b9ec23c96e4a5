// Replacement for the maker's persistence framework (no registry serves it): in-memory store.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import java.util.List;
import java.util.Map;

/** Builds a select over tables inner-joined by their foreign keys. */
public class QueryConstructor
{
    public static SelectQuery get(List<String> tables, Criteria criteria)
    {
        SelectQuery query = new SelectQueryImpl(tables.get(0));
        for (int i = 1; i < tables.size(); i++)
        {
            Join join = null;
            for (int k = 0; join == null && k < i; k++)
            {
                join = fkJoin(tables.get(k), tables.get(i));
            }
            if (join == null)
            {
                throw new IllegalArgumentException("No foreign key joins " + tables.get(i) + " to " + tables.subList(0, i));
            }
            query.addJoin(join);
        }
        query.setCriteria(criteria);
        return query;
    }

    private static Join fkJoin(String known, String added)
    {
        for (Map.Entry<String, String[]> fk : DataAccess.table(added).foreignKeys.entrySet())
        {
            if (fk.getValue()[0].equals(known))
            {
                return new Join(known, added, new String[] {fk.getValue()[1]}, new String[] {fk.getKey()}, Join.INNER_JOIN);
            }
        }
        for (Map.Entry<String, String[]> fk : DataAccess.table(known).foreignKeys.entrySet())
        {
            if (fk.getValue()[0].equals(added))
            {
                return new Join(known, added, new String[] {fk.getKey()}, new String[] {fk.getValue()[1]}, Join.INNER_JOIN);
            }
        }
        return null;
    }
}
