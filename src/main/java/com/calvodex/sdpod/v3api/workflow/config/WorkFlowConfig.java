/*
 * Holds enums naming a workflow type and an invocation type, with one value each.
 */
package com.calvodex.sdpod.v3api.workflow.config;

public class WorkFlowConfig
{
    public enum WorkFlowType
    {
        CUSTOM_TRIGGER
    }

    public enum WorkFlowInvocationType
    {
        POST_DB
    }
}
