/*
 * Describes one changed column with its old and new values and, when one maps to it, the entity
 * field.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Field;

/**
 * One changed column; field is the entity field mapped to it, or null.
 */
public class FieldDiff
{
    private String column;
    private Field field;
    private Object oldValue;
    private Object newValue;

    public FieldDiff(String column, Field field, Object oldValue, Object newValue)
    {
        this.column = column;
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldOrColName()
    {
        // Always returns the column name, even when a field is set.
        return column;
    }

    public Field getField()
    {
        return field;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }
}
