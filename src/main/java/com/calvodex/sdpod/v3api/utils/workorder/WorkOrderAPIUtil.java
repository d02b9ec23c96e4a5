/*
 * Reads a request through the v3 API as the system user into an EntityBeanObject. It also gives
 * each API request one WorkOrderTransientObject, stored as its transient value
 * "WORKORDER_TRANSIENT_OBJECT".
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIRequestProcessor;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import org.json.JSONObject;

public class WorkOrderAPIUtil
{
    private static WorkOrderAPIUtil instance = new WorkOrderAPIUtil();

    /** Request operations that run inside another call. */
    public enum INTERNAL_OPERATIONS
    {
        REPLY_TO_REQUEST
    }

    public static WorkOrderAPIUtil getInstance()
    {
        return instance;
    }

    /** The request as the system user reads it (no user scoping), or null when there is none. */
    public EntityBeanObject getWorkOrderOnSystemScope(Long woId)
    {
        Entity entity = Entity.getByName("request");
        // The GET on /requests/{id} runs as the system user. The record sits under the entity's
        // singular name, and an absent key gives null.
        JSONObject stored = APIRequestProcessor.process("GET", "/" + entity.getPluralName() + "/" + woId, null, ServiceDeskUtil.getInstance().getSystemUser(), null).optJSONObject(entity.getName());
        if (stored == null)
        {
            return null;
        }
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        // Each top-level key of the response is copied into a fresh bean of the request entity.
        stored.keySet().forEach(key -> bean.put(key, stored.get(key)));
        return bean;
    }

    public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest)
    {
        WorkOrderTransientObject woTrans = (WorkOrderTransientObject) apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT");
        // Created on first use and stored, so later steps of the same API request share it.
        if (woTrans == null)
        {
            woTrans = new WorkOrderTransientObject();
            apiRequest.setTransientValue("WORKORDER_TRANSIENT_OBJECT", woTrans);
        }
        return woTrans;
    }
}
