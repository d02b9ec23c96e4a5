/*
 * Typed accessors for a request record's requester, technician and group, plus the shared helper
 * that pulls the numeric id out of any refer value.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * Bean of entity request (table WorkOrder).
 */
public class WorkOrder extends EntityBeanObject
{
    public Long getRequesterID()
    {
        return getReferId(this, "requester");
    }

    public Long getTechnicianID()
    {
        return getReferId(this, "technician");
    }

    public Long getGroupID()
    {
        return getReferId(this, "group");
    }

    static Long getReferId(EntityBeanObject bean, String key)
    {
        Object refer = bean.opt(key);
        // A missing key, a non-object value or a JSON null id all give null, while {"id": "7"}
        // gives 7.
        if (refer instanceof JSONObject && !((JSONObject) refer).isNull("id"))
        {
            return Long.valueOf(((JSONObject) refer).get("id").toString());
        }
        return null;
    }
}
