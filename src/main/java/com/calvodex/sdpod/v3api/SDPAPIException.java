/*
 * Carries a numeric v3 status code, with an optional message or a list of offending field names,
 * up to APIRequestProcessor, which turns it into an error response.
 */
package com.calvodex.sdpod.v3api;

import java.util.List;

/**
 * Codes: 4001 invalid value, 4002 not permitted, 4007 no such resource or operation, 4012 mandatory fields missing.
 */
public class SDPAPIException extends Exception
{
    private int code;
    private List<String> fields;

    public SDPAPIException(int code)
    {
        this(code, (String) null);
    }

    public SDPAPIException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    /**
     * The message is null here, so the field names alone describe the failure.
     */
    public SDPAPIException(int code, List<String> fields)
    {
        this(code, (String) null);
        this.fields = fields;
    }

    public int getCode()
    {
        return code;
    }

    public List<String> getFields()
    {
        return fields;
    }
}
