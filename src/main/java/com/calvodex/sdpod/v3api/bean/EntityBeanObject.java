/*
 * A JSONObject holding one entity record whose get answers null instead of throwing;
 * getNewBeanObject creates the subclass named by the entity's "bean" metadata, or this class when
 * there is none.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * A record as JSON: refer values are {id (string), name}, dates {value, display_value}; get answers null for an
 * absent or null key.
 */
public class EntityBeanObject extends JSONObject
{
    public static EntityBeanObject getNewBeanObject(Entity entity)
    {
        try
        {
            // The configured class needs an accessible no-argument constructor; any reflection
            // failure becomes an IllegalStateException.
            return entity.getBeanClass() == null ? new EntityBeanObject() : (EntityBeanObject) Class.forName(entity.getBeanClass()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object get(String key)
    {
        Object value = opt(key);
        return JSONObject.NULL.equals(value) ? null : value;
    }

    public Long getId()
    {
        Object id = get("id");
        // The id is stored as a string, such as "42", so it is parsed back into a Long.
        return id == null ? null : Long.valueOf(id.toString());
    }
}
