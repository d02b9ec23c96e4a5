/*
 * Carries one entity write to its listeners: the event type, the request that caused it, and the
 * bean before and after the write. The entity and navigation info are read from the request each
 * time they are asked for.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class EntityEvent
{
    public APIRequest request;
    public EntityBeanObject new_beanobj;
    public EntityBeanObject old_ro_beanobj;
    private EventType type;

    public EntityEvent(EventType type, APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean)
    {
        this.type = type;
        this.request = request;
        this.old_ro_beanobj = oldBean;
        this.new_beanobj = newBean;
    }

    public EventType getType()
    {
        return type;
    }

    /**
     * Both getters read the request's fields on each call, so a null request makes them throw
     * NullPointerException.
     */
    public Entity getEntity()
    {
        return request.entity;
    }

    public NavigationInfo getNavigationInfo()
    {
        return request.navigationInfo;
    }
}
