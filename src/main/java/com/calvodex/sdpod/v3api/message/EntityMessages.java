/*
 * Collects the messages of one entity response as a JSON array of {status_code, type, message,
 * fields} objects, in the order they are added. toJSON returns that live array, not a copy.
 */
package com.calvodex.sdpod.v3api.message;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMessages
{
    private JSONArray messages = new JSONArray();

    public void addLocalizedSuccessMessage(String i18nKey)
    {
        addMessage(2000, "success", new SDResourceBundle(APIContext.getLoggedInUserId()).getString(i18nKey), null);
    }

    public void addMessage(int code, String type, String message, Object fields)
    {
        JSONObject msg = new JSONObject().put("status_code", code).put("type", type);
        // putOpt skips null values, so a message with no text or fields carries only status_code
        // and type.
        msg.putOpt("message", message);
        msg.putOpt("fields", fields);
        messages.put(msg);
    }

    public void addAll(EntityMessages other)
    {
        if (other != null)
        {
            other.messages.forEach(messages::put);
        }
    }

    public JSONArray toJSON()
    {
        return messages;
    }
}
