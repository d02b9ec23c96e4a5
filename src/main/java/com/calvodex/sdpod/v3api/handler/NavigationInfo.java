/*
 * Immutable pair of parent entity and parent id, recorded by APIRequestProcessor for a child URL
 * and used by handlers to filter, link and authorize child records.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The parent resource of a child URL (/requests/5/notifications: request 5).
 */
public class NavigationInfo
{
    private Entity parentEntity;
    private Long parentId;

    public NavigationInfo(Entity parentEntity, Long parentId)
    {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
    }

    public Entity getParentEntity()
    {
        return parentEntity;
    }

    public Long getParentId()
    {
        return parentId;
    }
}
