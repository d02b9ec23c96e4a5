// Stands in for the workflow engine: records each invocation (and logs it) instead of running workflows.
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class RequestWorkFlowRuleUtil
{
    private static Logger logger = Logger.getLogger(RequestWorkFlowRuleUtil.class.getName());
    private static RequestWorkFlowRuleUtil instance = new RequestWorkFlowRuleUtil();
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static RequestWorkFlowRuleUtil getInstance()
    {
        return instance;
    }

    public void invokeWorkFlow(WorkFlowConfig.WorkFlowType type, WorkFlowConfig.WorkFlowInvocationType invocation, EntityBeanObject bean, EntityBeanObject oldBean, EntityOperation operation, WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOperation)
    {
        String call = type + " " + invocation + " " + operation + " " + internalOperation + " request " + bean.getId();
        logger.info("Workflow invoked: " + call);
        CALLS.add(call);
    }
}
