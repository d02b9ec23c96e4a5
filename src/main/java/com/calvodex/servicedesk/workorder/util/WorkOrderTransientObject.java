/*
 * Per-call holder whose template mandatory-fields skip flag starts FALSE and changes only through
 * its setter, which also accepts null.
 */
package com.calvodex.servicedesk.workorder.util;

/**
 * Per-call state of a request update, held on the API request as transient value
 * "WORKORDER_TRANSIENT_OBJECT".
 */
public class WorkOrderTransientObject
{
    private Boolean skipTemplateMandatoryFieldsCheck = Boolean.FALSE;

    public void setSkipTemplateMandatoryFieldsCheck(Boolean skip)
    {
        this.skipTemplateMandatoryFieldsCheck = skip;
    }
}
