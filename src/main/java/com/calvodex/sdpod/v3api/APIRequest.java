/*
 * Carries the state of one API call: target entity and id, operation, parsed input, the response
 * being built, navigation and authorization data. It also holds a per-call map of transient values
 * that is never shared between requests.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One API call: filled by APIRequestProcessor from the URL, the method and input_data.
 */
public class APIRequest
{
    public Long userId;
    public Long entityId;
    public EntityOperation operation;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public Entity entity;
    public InputData inputData;
    public EntityOrRelationshipResponse er;
    public NavigationInfo navigationInfo;
    public AuthInfo authInfo;
    public boolean skipAuthorization;
    private Map<String, Object> transientValues = new HashMap<>();

    public boolean isBulkOperation()
    {
        // Counts as bulk only with more than one id under "ids"; a single id or a missing array
        // does not. Note that getEntityIDs parses the array again on every call.
        return inputData != null && inputData.getEntityIDs() != null && inputData.getEntityIDs().size() > 1;
    }

    public void setTransientValue(String key, Object value)
    {
        transientValues.put(key, value);
    }

    public Object getTransientValue(String key)
    {
        return transientValues.get(key);
    }
}
