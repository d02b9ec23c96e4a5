/*
 * Passes query reads, update queries and deletes straight to DataAccessUtil, adding nothing of its
 * own.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;

/**
 * The store calls the older screens use; they go through DataAccessUtil.
 */
public class ResourcesUtil
{
    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance()
    {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query)
    {
        return DataAccessUtil.getInstance().get(query);
    }

    public int update(UpdateQuery query)
    {
        // The int is DataAccessUtil's result passed back unchanged, and the same holds for delete
        // below.
        return DataAccessUtil.getInstance().update(query);
    }

    public int delete(Criteria criteria)
    {
        return DataAccessUtil.getInstance().delete(criteria);
    }
}
