/*
 * Loads all entity metadata from class-path JSON on the first lookup and serves it by singular or
 * plural name. Each Entity wraps its JSON and builds one Field per "fields" entry, in declaration
 * order. Most accessors read the JSON again on every call. Listeners are instantiated once and
 * cached, while a new handler is built on every getHandler call. The static maps are assigned only
 * after every file has parsed, so a failed load leaves byName null and the next lookup tries
 * again.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity metadata, from v3api/entities/NAME.json (listed as plural=name in v3api/entities.properties):
 * "name", "plural", "tables" (first = base table; the others share its id column, one row each), "display"
 * (the field shown as a refer value's name), "handler", "listeners", "bean" (class names), "parent"
 * {"entity", "column": "Table.COLUMN" holding the parent id; a table outside "tables" is a link table keyed by
 * the id column}, "fixed" {"Table.COLUMN": value} (set on add, required on read), "history" {"table", "diff"},
 * "roles" {operation: [role names, any one suffices]} and "fields" {name: Field}; the "id" field is the key.
 */
public class Entity
{
    /**
     * Entities keyed by singular name; null until a load has succeeded.
     */
    private static Map<String, Entity> byName;
    /**
     * The entities.properties mapping from plural name to singular name.
     */
    private static Properties plurals;

    private JSONObject json;
    /**
     * A LinkedHashMap keeps the JSON order of the fields, and getFields, metainfo and toBean
     * follow that order.
     */
    private Map<String, Field> fields = new LinkedHashMap<>();
    private List<EntityListener> listeners;

    private Entity(JSONObject json) throws Exception
    {
        this.json = json;
        JSONObject fieldsJson = json.getJSONObject("fields");
        for (String name : fieldsJson.keySet())
        {
            fields.put(name, new Field(name, this, fieldsJson.getJSONObject(name)));
        }
    }

    /**
     * Synchronized so that concurrent first callers load only once; callers that come later find
     * byName already set and return.
     */
    private static synchronized void load()
    {
        if (byName != null)
        {
            return;
        }
        try (InputStream in = Entity.class.getResourceAsStream("/v3api/entities.properties"))
        {
            Properties props = new Properties();
            props.load(in);
            Map<String, Entity> map = new HashMap<>();
            for (String name : props.stringPropertyNames())
            {
                // Each property key is a plural name and its value the singular name of the JSON
                // file, so requests=request loads /v3api/entities/request.json.
                String entityName = props.getProperty(name);
                try (InputStream entityIn = Entity.class.getResourceAsStream("/v3api/entities/" + entityName + ".json"))
                {
                    map.put(entityName, new Entity(new JSONObject(new String(entityIn.readAllBytes(), StandardCharsets.UTF_8))));
                }
            }
            // Both are assigned only after every file has parsed, so a partial load is never
            // visible.
            plurals = props;
            byName = map;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot load the v3 entity metadata", e);
        }
    }

    public static Entity getByName(String name)
    {
        load();
        return byName.get(name);
    }

    public static Entity getByPlural(String plural)
    {
        load();
        // An unknown plural gives null.
        return plurals.containsKey(plural) ? byName.get(plurals.getProperty(plural)) : null;
    }

    public String getName()
    {
        return json.getString("name");
    }

    public String getPluralName()
    {
        return json.getString("plural");
    }

    public List<String> getTables()
    {
        List<String> tables = new ArrayList<>();
        // A new list is built on each call, so callers can change it without touching the
        // metadata.
        json.getJSONArray("tables").forEach(t -> tables.add((String) t));
        return tables;
    }

    public String getTable()
    {
        // The first listed table is the base table: every query starts from it, and its id column
        // joins the other tables.
        return getTables().get(0);
    }

    public String getIdColumn()
    {
        // Relies on the entity defining an "id" field with a column.
        return getField("id").getColumnName();
    }

    public Field getDisplayField()
    {
        // Falls back to the field called "name" when "display" is absent.
        return getField(json.optString("display", "name"));
    }

    public Field getField(String name)
    {
        return fields.get(name);
    }

    public Collection<Field> getFields()
    {
        return fields.values();
    }

    public String getBeanClass()
    {
        return json.optString("bean", null);
    }

    public DefaultEntityHandler getHandler() throws Exception
    {
        // Without "handler" the DefaultEntityHandler is used; a configured class must extend it
        // and offer a constructor that takes an Entity.
        return (DefaultEntityHandler) Class.forName(json.optString("handler", DefaultEntityHandler.class.getName())).getConstructor(Entity.class).newInstance(this);
    }

    /**
     * Listener classes are instantiated once per entity on first use and shared afterwards; if a
     * class cannot be created the exception propagates, the cache stays null and the next call
     * tries again.
     */
    public synchronized List<EntityListener> getListeners() throws Exception
    {
        if (listeners == null)
        {
            List<EntityListener> list = new ArrayList<>();
            JSONArray names = json.optJSONArray("listeners", new JSONArray());
            for (int i = 0; i < names.length(); i++)
            {
                list.add((EntityListener) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance());
            }
            listeners = list;
        }
        return listeners;
    }

    public Entity getParentEntity()
    {
        JSONObject parent = json.optJSONObject("parent");
        // Top-level entities have no "parent"; APIRequestProcessor reaches an entity that has one
        // only through its parent's URL.
        return parent == null ? null : getByName(parent.getString("entity"));
    }

    public String getParentColumn()
    {
        // Call this only when getParentEntity is non-null, because getJSONObject throws when
        // "parent" is absent.
        return json.getJSONObject("parent").getString("column");
    }

    public JSONObject getFixedValues()
    {
        // Gives a fresh empty object when "fixed" is absent, so callers can iterate its keys
        // without a null check.
        return json.optJSONObject("fixed", new JSONObject());
    }

    public JSONObject getHistory()
    {
        return json.optJSONObject("history");
    }

    public JSONArray getRoles(String operation)
    {
        // An absent "roles" object or operation gives an empty array, which isAuthorized treats as
        // open to every user.
        return json.optJSONObject("roles", new JSONObject()).optJSONArray(operation, new JSONArray());
    }
}
