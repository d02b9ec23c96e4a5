/*
 * Holds authorization details for a call: the old bean, referring field, operation name and parent
 * navigation. isFromLinks always returns false.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class AuthInfo
{
    public EntityBeanObject oldBean;
    public Field referringField;
    public String operationName;
    public boolean isGetList;
    public NavigationInfo parentInfo;

    public boolean isFromLinks()
    {
        return false;
    }
}
