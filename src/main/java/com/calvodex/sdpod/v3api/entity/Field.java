/*
 * Parses one field's metadata, splitting its "column" or "multi" value into a table and a column
 * once, at construction. The handler uses these to map JSON values onto rows, to pick value types
 * and to describe the field in metainfo.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * One field of an entity's metadata: "column" "Table.COLUMN" (or "multi" "MapTable.COLUMN", rows keyed by the
 * entity's id column), "type" string/html/long/boolean/datetime, "refer" entity, "read_only", "mandatory",
 * "auto" user/time (set on add), "default" (input-only fields without a column).
 */
public class Field
{
    private String name;
    private Entity entity;
    private JSONObject json;
    private String table;
    private String column;

    public Field(String name, Entity entity, JSONObject json)
    {
        this.name = name;
        this.entity = entity;
        this.json = json;
        // "column" wins when both are present; a field with neither keeps a null table and column,
        // and reads and writes skip it.
        String tableColumn = json.optString("column", json.optString("multi", null));
        if (tableColumn != null)
        {
            // Splits at the first dot, so "A.B" gives table A and column B; a value with no dot
            // makes substring throw.
            table = tableColumn.substring(0, tableColumn.indexOf('.'));
            column = tableColumn.substring(tableColumn.indexOf('.') + 1);
        }
    }

    public String getName()
    {
        return name;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public String getTableName()
    {
        return table;
    }

    public String getColumnName()
    {
        return column;
    }

    public String getType()
    {
        // Refer fields always report "long" because their column holds the referred id; an absent
        // type means "string".
        return getRefEntityName() != null ? "long" : json.optString("type", "string");
    }

    public String getRefEntityName()
    {
        return json.optString("refer", null);
    }

    public boolean isMulti()
    {
        return json.has("multi");
    }

    public boolean isReadOnly()
    {
        return json.optBoolean("read_only");
    }

    public boolean isMandatory()
    {
        return json.optBoolean("mandatory");
    }

    public String getAuto()
    {
        return json.optString("auto", null);
    }

    public Object getDefaultValue()
    {
        return json.opt("default");
    }

    public JSONObject getMetaInfo()
    {
        // Refer fields show type "refer" here, not the "long" that getType reports, and putOpt
        // leaves refer_entity out for every other field.
        JSONObject meta = new JSONObject().put("name", name).put("type", getRefEntityName() != null ? "refer" : json.optString("type", "string")).put("multi_valued", isMulti());
        return meta.put("read_only", isReadOnly()).put("mandatory", isMandatory()).putOpt("refer_entity", getRefEntityName());
    }

    /** The stored value of a JSON input value (refer objects give their id; dates their value). */
    public Object toColumnValue(Object value)
    {
        // A refer field takes the object's "id" and any other field its "value", so {"value": 5}
        // on a long field gives 5.
        if (value instanceof JSONObject)
        {
            value = ((JSONObject) value).opt(getRefEntityName() != null ? "id" : "value");
        }
        // An absent value and JSON null both map to a null column value.
        if (value == null || JSONObject.NULL.equals(value))
        {
            return null;
        }
        switch (getType())
        {
            case "long":
            case "datetime":
                // Parsing the text accepts both numbers and numeric strings, so "12" and 12 give
                // 12L; text that is not a number throws NumberFormatException.
                return Long.valueOf(value.toString());
            case "boolean":
                // Boolean.valueOf is true only for "true" in any case; every other text becomes
                // false.
                return Boolean.valueOf(value.toString());
            default:
                return value.toString();
        }
    }
}
