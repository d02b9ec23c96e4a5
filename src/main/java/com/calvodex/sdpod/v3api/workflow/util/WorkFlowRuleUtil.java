/*
 * Reads the workflow transient value off the request without creating one, so the result can be
 * null.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;

public class WorkFlowRuleUtil
{
    public static Object getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest)
    {
        return apiRequest.getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
    }
}
