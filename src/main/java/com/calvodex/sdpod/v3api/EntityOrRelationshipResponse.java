/*
 * Builds the JSON body of an API response. Success data goes under the name given to the
 * constructor, then optional list_info, then response_status with the code, status and any
 * messages. Calling setFailure switches the code to 4000 and records the error as a message.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response being built: data under the response key, list_info, messages and the status code (2000 = success).
 */
public class EntityOrRelationshipResponse
{
    private String name;
    private Object data;
    private JSONObject listInfo;
    private EntityMessages messages = new EntityMessages();
    private int statusCode = 2000;

    public EntityOrRelationshipResponse(String name)
    {
        this.name = name;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    public void setData(JSONObject[] data)
    {
        // Wraps the array in a JSONArray, so a list response is serialised as an array under the
        // response name.
        this.data = new JSONArray(data);
    }

    public void setListInfo(JSONObject listInfo)
    {
        this.listInfo = listInfo;
    }

    public void addMessages(EntityMessages msgs)
    {
        messages.addAll(msgs);
    }

    public EntityMessages getMessages()
    {
        return messages;
    }

    public void setFailure(SDPAPIException e)
    {
        // After this call isSuccess is false, so toJSON leaves out the data and reports status
        // "failed".
        statusCode = 4000;
        messages.addMessage(e.getCode(), "failed", e.getMessage(), e.getFields());
    }

    public boolean isSuccess()
    {
        return statusCode == 2000;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        // Data is written only on success. For example, name "request" with data {..} gives
        // {"request":{..},"response_status":{"status_code":2000,"status":"success"}}.
        if (data != null && isSuccess())
        {
            json.put(name, data);
        }
        json.putOpt("list_info", listInfo);
        JSONObject status = new JSONObject().put("status_code", statusCode).put("status", isSuccess() ? "success" : "failed");
        // The messages key is added only when at least one message exists.
        if (!messages.toJSON().isEmpty())
        {
            status.put("messages", messages.toJSON());
        }
        return json.put("response_status", status);
    }
}
