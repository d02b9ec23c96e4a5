/*
 * Wraps a finished response and serialises it by delegating to its toJSON.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class APIResult
{
    private EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er)
    {
        this.er = er;
    }

    public JSONObject toJSON()
    {
        return er.toJSON();
    }
}
