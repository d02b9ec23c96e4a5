/*
 * Wraps the request's input_data JSON for one entity. It turns that JSON into a bean once and
 * caches it, and it reads the bulk "ids" array and the list_info options on demand. A missing
 * input becomes an empty object, so no accessor needs a null check.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parsed input_data: the bean is the object wrapped in the entity's name, with refer ids as strings, whole
 * numbers as Long and the defaults of input-only fields; "ids" holds bulk ids; list_info the list options.
 */
public class InputData
{
    private JSONObject input;
    private Entity entity;
    private Long entityId;
    private EntityBeanObject bean;
    private Map params;

    public InputData(JSONObject input, Entity entity, Long entityId)
    {
        this.input = input != null ? input : new JSONObject();
        this.entity = entity;
        this.entityId = entityId;
    }

    public JSONObject getInputJSON()
    {
        return input;
    }

    public Map getParams()
    {
        return params;
    }

    public void setParams(Map params)
    {
        this.params = params;
    }

    public ListInfo getListInfo()
    {
        // A new ListInfo is built on every call; a missing list_info passes null to it.
        return new ListInfo(input.optJSONObject("list_info"));
    }

    public Object getEntityId()
    {
        return entityId;
    }

    public List<Long> getEntityIDs()
    {
        JSONArray ids = input.optJSONArray("ids");
        if (ids == null)
        {
            return null;
        }
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++)
        {
            // Accepts numbers and numeric strings alike, e.g. 7 or "7" both give 7L; any other
            // value throws NumberFormatException.
            list.add(Long.valueOf(ids.get(i).toString()));
        }
        return list;
    }

    public EntityBeanObject getBeanObjectInInput()
    {
        // The bean is built on the first call and cached, so later changes to the input JSON are
        // not reflected in it.
        if (bean == null)
        {
            bean = EntityBeanObject.getNewBeanObject(entity);
            // Only the object stored under the entity's own name is read; other top-level keys are
            // ignored.
            JSONObject wrapped = input.optJSONObject(entity.getName());
            if (wrapped != null)
            {
                for (String key : wrapped.keySet())
                {
                    Field field = entity.getField(key);
                    Object value = normalize(wrapped.get(key));
                    if (field != null && field.getRefEntityName() != null)
                    {
                        // Reference fields get their "id" converted to a string; a multi field
                        // whose value is an array has each element converted.
                        value = field.isMulti() && value instanceof JSONArray ? referIds((JSONArray) value) : referId(value);
                    }
                    bean.put(key, value);
                }
            }
            // Every field with a non-null default that the input left out receives that default;
            // keys given in the input keep their values.
            for (Field field : entity.getFields())
            {
                if (!bean.has(field.getName()) && field.getDefaultValue() != null)
                {
                    bean.put(field.getName(), field.getDefaultValue());
                }
            }
        }
        return bean;
    }

    public EntityBeanObject getCurrentBeanObject()
    {
        // Returns the same cached bean as getBeanObjectInInput.
        return getBeanObjectInInput();
    }

    private static Object normalize(Object value)
    {
        // Only Integer is widened to Long, e.g. 5 becomes 5L; larger numbers and other types pass
        // through unchanged.
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    private static Object referId(Object value)
    {
        // Changes the object in place, so {"id":5} becomes {"id":"5"} inside the original input
        // JSON as well. A missing or null id and any non-object value are left as they are.
        if (value instanceof JSONObject && ((JSONObject) value).has("id") && !((JSONObject) value).isNull("id"))
        {
            ((JSONObject) value).put("id", ((JSONObject) value).get("id").toString());
        }
        return value;
    }

    private static JSONArray referIds(JSONArray values)
    {
        // Elements are converted in place, so the returned array is the same instance that was
        // passed in.
        values.forEach(InputData::referId);
        return values;
    }
}
