/*
 * Forwards each read, add, update and delete unchanged to the static DataAccess calls, so every
 * store access in the product passes through one place.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * The product's door to the store: every read and write goes through here.
 */
public class DataAccessUtil
{
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance()
    {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query)
    {
        return DataAccess.get(query);
    }

    /**
     * Rows of the table matching the criteria (all rows when it is null).
     */
    public DataObject get(String table, Criteria criteria)
    {
        return DataAccess.get(table, criteria);
    }

    /**
     * The returned DataObject is where callers read generated ids from, as MailProcessor and
     * WOTemplateUtil do.
     */
    public DataObject add(DataObject dataObject)
    {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject)
    {
        return DataAccess.update(dataObject);
    }

    /**
     * WOTemplateUtil.updateRuleScript treats a result of zero as meaning there is no such rule.
     */
    public int update(UpdateQuery query)
    {
        return DataAccess.update(query);
    }

    /**
     * Deletes the rows of the criteria's table that match it, with the rows referring to them.
     */
    public int delete(Criteria criteria)
    {
        return DataAccess.delete(criteria);
    }
}
