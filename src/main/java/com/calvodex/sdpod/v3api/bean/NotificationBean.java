/*
 * Typed accessors over a notification record's JSON. Refer fields such as sender,
 * recommend_template and merged_request are read through WorkOrder.getReferId, which gives null
 * when the refer object or its id is absent.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * Bean of entities request_notification and request_draft (table RequestNotification).
 */
public class NotificationBean extends EntityBeanObject
{
    public boolean getIsDraft()
    {
        // optBoolean gives false when is_draft is absent or not a boolean.
        return optBoolean("is_draft");
    }

    public String getNotificationType()
    {
        return optString("type", null);
    }

    public void setNotificationType(String type)
    {
        put("type", type);
    }

    public Long getSenderID()
    {
        return WorkOrder.getReferId(this, "sender");
    }

    public void setSenderID(Long senderId)
    {
        // Writes the refer form with the id as a string, the form that getReferId parses back.
        put("sender", new JSONObject().put("id", String.valueOf(senderId)));
    }

    public void setIsSystemNotification(Boolean isSystemNotification)
    {
        // JSONObject.put with a null value removes the key instead of storing null.
        put("is_system_notification", isSystemNotification);
    }

    public void setIsPublic(Boolean isPublic)
    {
        put("is_public", isPublic);
    }

    public Long getNotificationID()
    {
        // The same value as getId: the "id" string parsed into a Long.
        return getId();
    }

    public String getDescription()
    {
        return optString("description", null);
    }

    public Long getRecommendTemplateId()
    {
        return WorkOrder.getReferId(this, "recommend_template");
    }

    public Long getZiaRecommendTemplateId()
    {
        return WorkOrder.getReferId(this, "ai_recommend_template");
    }

    public Long getMergedWOID()
    {
        return WorkOrder.getReferId(this, "merged_request");
    }
}
