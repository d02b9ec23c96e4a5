/*
 * Looks up the SolutionStatus table in both directions, name to id and id to name, each by a
 * single-column query through DBUtilities; the singleton keeps no state.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Solution statuses (table SolutionStatus): id and name.
 */
public class SolutionDetailsUtil
{
    private static final SolutionDetailsUtil INSTANCE = new SolutionDetailsUtil();

    public static SolutionDetailsUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * The id of the status with this name, or null when there is none.
     */
    public Long getSolutionStatusId(String name)
    {
        return (Long) DBUtilities.getInstance().getResultObject("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "STATUSNAME"), name, 0), "STATUSID");
    }

    public String getSolutionStatusName(Long id)
    {
        // Null when no status has this id; SolutionUtil uses it to turn a stored STATUSID into the
        // name that notifications and summaries work with.
        return (String) DBUtilities.getInstance().getResultObject("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "STATUSID"), id, 0), "STATUSNAME");
    }
}
