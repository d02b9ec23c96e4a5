/*
 * Wraps one page notification as a JSON object built once in the constructor. toJSON returns that
 * same object rather than a copy, so a change made by one caller is seen by later readers.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * A page message for one user: which module and record an event happened on, and how long
 * (ms) the page should show it.
 */
public class Message
{
    private final JSONObject json = new JSONObject();

    public Message(String userName, long timeToLive, String userId, String module, String event, String entityId)
    {
        // org.json's put removes the key when the value is null, so a null argument leaves that
        // field out of the message.
        json.put("user_name", userName).put("time_to_live", timeToLive).put("user_id", userId)
                .put("module", module).put("event", event).put("entity_id", entityId);
    }

    public JSONObject toJSON()
    {
        return json;
    }
}
