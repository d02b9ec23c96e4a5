/*
 * Two permission checks for solution API calls: whether the logged-in user may forward a given
 * solution, and whether an expire call carries a reason.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.Arrays;

/**
 * Who may do what with a solution.
 */
public class SolutionPermissionUtil
{
    private static final SolutionPermissionUtil INSTANCE = new SolutionPermissionUtil();

    public static SolutionPermissionUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * Technicians may work on (and forward) any solution, others only on one the requester criteria let them
     * see.
     */
    public boolean isUserPermittedForSolutionForward(Long solutionId)
    {
        if (ServiceDeskUtil.getInstance().isTechnicianCheck(APIContext.getLoggedInUserId()))
        {
            return true;
        }
        // For a non-technician, the solution query is run with the requester visibility filter
        // narrowed to this id; permission holds when any Solution row comes back.
        Criteria criteria = SolutionUtil.getInstance().getCriteriaForRequester(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0));
        return DataAccessUtil.getInstance().get(SolutionUtil.getSolutionQuery(criteria)).containsTable("Solution");
    }

    /**
     * An expire call must say why, in operation_comment (4012 otherwise).
     */
    public void checkExpireCallHaveComments(APIRequest apiRequest) throws SDPAPIException
    {
        // optString gives "" for a missing key, so a missing comment and a whitespace-only one are
        // both rejected.
        if (apiRequest.inputData.getBeanObjectInInput().optString("operation_comment").trim().isEmpty())
        {
            throw new SDPAPIException(4012, Arrays.asList("operation_comment"));
        }
    }
}
