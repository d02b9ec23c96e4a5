package com.calvodex.sdpod.v3api.workflow;

/**
 * Per-call state of a workflow run, held on the API request as transient value
 * "WORKFLOW_TRANSIENT_OBJECT".
 */
public class WorkFlowTransientObject
{
}
