/*
 * Implements every v3 operation for an entity from its metadata alone. Reads build a base query
 * over the entity tables, the fixed values and the parent link, narrow it by search criteria and
 * scoping, then turn the stored rows into beans through toBean. Writes validate and authorize the
 * input bean, turn it into a DataObject, let listeners adjust the bean before the database write,
 * read the record back, write history and fire the after-events. The protected methods that do
 * nothing here (scoping, history naming, refer criteria and similar) are the points where a
 * handler class named in the metadata changes behavior. Each instance serves one entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic add, edit, get, list, delete, history and _metainfo of an entity, driven by its metadata. History
 * tables hold the entity's id column, OPERATION, OPERATIONOWNER, OPERATIONTIME and DESCRIPTION; diff tables
 * HISTORYID, COLUMNNAME, PREV_VALUE and CURRENT_VALUE.
 */
public class DefaultEntityHandler
{
    private static Logger logger = Logger.getLogger(DefaultEntityHandler.class.getName());
    /**
     * Maps search_criteria condition names to the comparator numbers passed to Criteria; a name
     * not listed here is rejected with 4001, and "contains" also gets wildcards in searchCriteria.
     */
    private static final Map<String, Integer> COMPARATORS = Map.of("is", 0, "is not", 1, "contains", 2, "greater or equal", 4, "greater than", 5, "lesser or equal", 6, "lesser than", 7, "in", 8, "not in", 9);

    protected Entity entity;
    /**
     * Nothing here fills this map, so by default html fields never reach history diffs.
     */
    protected Map<String, String> historyColumns = new HashMap<>();

    public DefaultEntityHandler(Entity entity)
    {
        this.entity = entity;
    }

    /** Runs the call the processor parsed: plain CRUD by operation, or _metainfo, history and the convenience operations. */
    public APIResult execute(APIRequest apiRequest) throws Exception
    {
        // The convenience operation from the path, such as "close" for /_close, or "history"; null
        // for plain CRUD.
        String operation = apiRequest.convenienceOperationName;
        if ("metainfo".equals(operation))
        {
            // metainfo needs no record and is checked against the roles listed for "metainfo".
            authorize(apiRequest, null, null);
            return respond(apiRequest, "metainfo", getMetaInfoFor(apiRequest));
        }
        if (operation != null)
        {
            // For an operation on a record, the record is loaded first: an id that is missing or
            // out of scope gives 4007, and a found record is passed to authorization as the old
            // bean.
            EntityBeanObject stored = apiRequest.entityId == null ? null : loadStoredBean(apiRequest.entityId, apiRequest);
            if (stored != null || apiRequest.operation != EntityOperation.UPDATE)
            {
                authorize(apiRequest, stored, null);
            }
            return "history".equals(operation) ? history(apiRequest) : handleOperation(apiRequest);
        }
        switch (apiRequest.operation)
        {
            case ADD:
                return add(apiRequest);
            case UPDATE:
                edit(apiRequest);
                // edit leaves its response in apiRequest.er, which is wrapped here.
                return new APIResult(apiRequest.er);
            case DELETE:
                return delete(apiRequest);
            default:
                // GET with an id returns one record; GET without an id lists records.
                return apiRequest.entityId != null ? getEntity(apiRequest.entityId, apiRequest) : list(apiRequest);
        }
    }

    /**
     * Every convenience operation other than history and metainfo arrives here; this version
     * rejects each one with 4007.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        throw new SDPAPIException(4007, "Unsupported operation " + apiRequest.convenienceOperationName);
    }

    public APIResult add(APIRequest apiRequest) throws Exception
    {
        // The mandatory check runs before authorization, so a caller with incomplete input gets
        // 4012 before any role check.
        apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
        EntityBeanObject bean = apiRequest.inputData.getBeanObjectInInput();
        List<String> missing = new ArrayList<>();
        for (Field field : entity.getFields())
        {
            // A mandatory field is missing when it is absent, JSON null or an empty string; every
            // missing name is collected so that one 4012 lists them all.
            if (field.isMandatory() && (bean.get(field.getName()) == null || "".equals(bean.get(field.getName()))))
            {
                missing.add(field.getName());
            }
        }
        if (!missing.isEmpty())
        {
            throw new SDPAPIException(4012, missing);
        }
        authorize(apiRequest, null, bean);
        DataObject dobj = convertToDO(apiRequest);
        // Listeners run once the DO is built, and beforeWrite copies any bean keys they changed
        // back into it.
        beforeWrite(EventType.ADD, apiRequest, null, bean, dobj);
        DataAccessUtil.getInstance().add(dobj);
        // The new id is read from the base table's row after the add.
        Long id = (Long) dobj.getFirstRow(entity.getTable()).get(entity.getIdColumn());
        // Stored on the request so the steps that follow, and the listeners, see the new record's
        // id.
        apiRequest.entityId = id;
        // The response bean is the input overlaid with the stored record, so auto, fixed and
        // defaulted columns appear in it as well.
        EntityBeanObject newBean = mergeStored(bean, id, apiRequest);
        // No old DO is passed, so the history row of an add carries no diffs.
        addHistoryForOperation(id, "add", getHistoryDescription("add", bean), dobj, null, apiRequest.navigationInfo, null, newBean);
        fire(false, new EntityEvent(EventType.ADD, apiRequest, null, newBean));
        return respond(apiRequest, entity.getName(), newBean);
    }

    public APIResult edit(APIRequest apiRequest) throws Exception
    {
        apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
        // A bulk edit takes its ids from the input; otherwise the single id from the path is used.
        List<Long> ids = apiRequest.inputData.getEntityIDs() != null ? apiRequest.inputData.getEntityIDs() : Collections.singletonList(apiRequest.entityId);
        JSONArray beans = new JSONArray();
        // A convenience operation such as _close is recorded in history under its own name instead
        // of "edit".
        String operation = apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName : "edit";
        for (Long id : ids)
        {
            // Set for each id so that authorization, scoping and refer lookups see the record
            // being edited.
            apiRequest.entityId = id;
            EntityBeanObject oldBean = loadStoredBean(id, apiRequest);
            EntityBeanObject bean = apiRequest.inputData.getBeanObjectInInput();
            // With several ids each record gets its own copy of the input, so the "id" written
            // below differs per record.
            if (ids.size() > 1)
            {
                bean = EntityBeanObject.getNewBeanObject(entity);
                for (String key : apiRequest.inputData.getBeanObjectInInput().keySet())
                {
                    bean.put(key, apiRequest.inputData.getBeanObjectInInput().get(key));
                }
            }
            bean.put("id", id.toString());
            authorize(apiRequest, oldBean, bean);
            // Loaded twice: olddo stays untouched as the state before the change for the history
            // diff, while dobj is changed and written.
            DataObject olddo = loadDO(id);
            DataObject dobj = loadDO(id);
            updateDOForEdit(apiRequest, dobj);
            beforeWrite(EventType.UPDATE, apiRequest, oldBean, bean, dobj);
            DataAccessUtil.getInstance().update(dobj);
            EntityBeanObject newBean = mergeStored(bean, id, apiRequest);
            addHistoryForOperation(id, operation, getHistoryDescription(operation, bean), dobj, olddo, apiRequest.navigationInfo, oldBean, newBean);
            fire(false, new EntityEvent(EventType.UPDATE, apiRequest, oldBean, newBean));
            beans.put(newBean);
        }
        // A single id returns one bean under the entity name; several return an array under the
        // plural name.
        return respond(apiRequest, ids.size() > 1 ? entity.getPluralName() : entity.getName(), ids.size() > 1 ? beans : beans.get(0));
    }

    public APIResult delete(APIRequest apiRequest) throws Exception
    {
        apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
        // Ids come from the input for a bulk delete, otherwise from the path.
        List<Long> ids = apiRequest.inputData.getEntityIDs() != null ? apiRequest.inputData.getEntityIDs() : Collections.singletonList(apiRequest.entityId);
        for (Long id : ids)
        {
            apiRequest.entityId = id;
            // Each id goes through the scoped lookup, so an id that is missing or out of scope
            // stops the loop with 4007; ids earlier in the list are already deleted by then.
            EntityBeanObject oldBean = loadStoredBean(id, apiRequest);
            authorize(apiRequest, oldBean, null);
            fire(true, new EntityEvent(EventType.DELETE, apiRequest, oldBean, null));
            DataAccessUtil.getInstance().delete(idCriteria(id));
            fire(false, new EntityEvent(EventType.DELETE, apiRequest, oldBean, null));
        }
        // The response carries no data, only the messages collected so far.
        return respond(apiRequest, entity.getName(), null);
    }

    public APIResult getEntity(Long id, APIRequest apiRequest)
    {
        apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
        // Unlike the other operations, a failure here is written into the response rather than
        // thrown, so execute still returns normally.
        try
        {
            EntityBeanObject bean = loadStoredBean(id, apiRequest);
            authorize(apiRequest, bean, null);
            apiRequest.er.setData(bean);
        }
        catch (SDPAPIException e)
        {
            apiRequest.er.setFailure(e);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Cannot get " + entity.getName() + " " + id, e);
            apiRequest.er.setFailure(new SDPAPIException(4000, e.getMessage()));
        }
        return new APIResult(apiRequest.er);
    }

    public APIResult list(APIRequest apiRequest) throws Exception
    {
        ListInfo listInfo = apiRequest.inputData.getListInfo();
        // Marks the check as a list check for isAuthorized; no record is passed.
        apiRequest.authInfo.isGetList = true;
        authorize(apiRequest, null, null);
        SelectQuery query = baseQuery(apiRequest);
        // The search conditions are ANDed onto the fixed-value and parent conditions of the base
        // query.
        query.setCriteria(and(query.getCriteria(), searchCriteria(listInfo.getSearchCriteria(), query)));
        applyScopingRulesForSelectQuery(query, apiRequest);
        if (listInfo.getSortField() != null)
        {
            handleSortField(listInfo, query);
        }
        JSONObject info = new JSONObject().put("start_index", listInfo.getStartIndex()).put("row_count", listInfo.getRowCount());
        if (listInfo.getTotalCount())
        {
            // The total runs the query without a range and counts distinct ids, so joins that
            // repeat a record do not inflate it.
            info.put("total_count", ids(DataAccessUtil.getInstance().get(query)).size());
        }
        // One extra row is fetched to detect further pages: with row_count 10, up to 11 rows are
        // read from start_index on.
        query.setRange(listInfo.getStartIndex(), listInfo.getRowCount() + 1);
        List<Long> ids = ids(DataAccessUtil.getInstance().get(query));
        JSONArray beans = new JSONArray();
        // Only row_count beans are built, and each record is loaded again by id so that its
        // multi-valued and refer fields are filled.
        for (Long id : ids.subList(0, Math.min(ids.size(), listInfo.getRowCount())))
        {
            beans.put(toBean(id, loadDO(id)));
        }
        // has_more_rows is true when the extra row came back, as with 11 ids for row_count 10.
        info.put("has_more_rows", ids.size() > listInfo.getRowCount()).putOpt("sort_field", listInfo.getSortField()).put("sort_order", listInfo.isAscending() ? "asc" : "desc");
        // respond replaces er, so list_info has to be attached after it.
        respond(apiRequest, entity.getPluralName(), beans);
        apiRequest.er.setListInfo(info);
        return new APIResult(apiRequest.er);
    }

    public APIResult history(APIRequest apiRequest) throws Exception
    {
        JSONObject config = entity.getHistory();
        if (config == null)
        {
            // An entity without "history" metadata has no history endpoint.
            throw new SDPAPIException(4007, "No history for " + entity.getName());
        }
        String table = config.getString("table");
        SelectQuery query = new SelectQueryImpl(table);
        // By default only this record's rows; list_info and the parent are passed on for handlers
        // that override the criteria.
        query.setCriteria(getHistoryFilterCriteria(apiRequest.inputData.getListInfo(), apiRequest.entityId, apiRequest.navigationInfo));
        // Rows come in ascending HISTORYID order.
        query.addSortColumn(new SortColumn(Column.getColumn(table, "HISTORYID"), true));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        JSONArray history = new JSONArray();
        for (Iterator<Row> rows = dobj.getRows(table); rows.hasNext();)
        {
            Row row = rows.next();
            JSONObject json = new JSONObject().put("id", String.valueOf(row.get("HISTORYID"))).put("operation", row.get("OPERATION"));
            json.putOpt("description", row.get("DESCRIPTION")).put("time", dateJson((Long) row.get("OPERATIONTIME")));
            json.put("by", referJson("user", row.get("OPERATIONOWNER")));
            JSONArray diffs = new JSONArray();
            // Each history row's diff rows are read with a query of their own.
            DataObject diffDO = DataAccessUtil.getInstance().get(config.getString("diff"), new Criteria(Column.getColumn(config.getString("diff"), "HISTORYID"), row.get("HISTORYID"), 0));
            for (Iterator<Row> diffRows = diffDO.getRows(config.getString("diff")); diffRows.hasNext();)
            {
                Row diff = diffRows.next();
                // COLUMNNAME holds whatever getColumnNameForHistoryDiff wrote, by default the
                // field name; when no field has that name, the field whose column matches,
                // ignoring case, is used.
                String stored = (String) diff.get("COLUMNNAME");
                Field field = entity.getField(stored);
                for (Iterator<Field> fields = entity.getFields().iterator(); field == null && fields.hasNext();)
                {
                    Field candidate = fields.next();
                    field = stored.equalsIgnoreCase(candidate.getColumnName()) ? candidate : null;
                }
                // A name that matches no field is shown as stored.
                JSONObject diffJson = new JSONObject().put("field", field != null ? field.getName() : stored);
                // Refer values are shown by the display name of the referred record, and null
                // becomes "".
                diffJson.put("previous_value", diffValue(field, diff.get("PREV_VALUE"))).put("current_value", diffValue(field, diff.get("CURRENT_VALUE")));
                diffs.put(transformHistoryDiffJson(diffJson));
            }
            history.put(transformHistoryJson(json.put("diff", diffs), row));
        }
        return respond(apiRequest, "history", history);
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // The user passes by holding any one of the listed roles; info and eob are not consulted
        // here.
        for (int i = 0; i < definedRoles.length(); i++)
        {
            if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i), apiRequest.userId))
            {
                return true;
            }
        }
        // An empty role list allows every user, while a non-empty list that none of the user's
        // roles match refuses.
        return definedRoles.isEmpty();
    }

    /**
     * No scoping by default: every record the base query finds is visible to list, get, edit and
     * delete.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
    }

    /**
     * The rows of a multi-valued field's map table for one record, keyed by the entity's id
     * column.
     */
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception
    {
        return QueryConstructor.get(Arrays.asList(field.getTableName()), new Criteria(Column.getColumn(field.getTableName(), entity.getIdColumn()), id, 0));
    }

    /** The rows of every entity table (and link row to the parent), filled from the input bean. */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        for (String table : entity.getTables())
        {
            // One empty row per entity table, so every table gets a row on add even when no input
            // field maps to it.
            dobj.addRow(new Row(table));
        }
        EntityBeanObject bean = apiRequest.inputData.getBeanObjectInInput();
        applyToDO(bean.keySet(), bean, dobj, apiRequest);
        for (Field field : entity.getFields())
        {
            if (field.getAuto() != null)
            {
                // An "auto" of "user" stores the caller's id and any other auto value the current
                // time in milliseconds; either one replaces what the input gave for that column.
                dobj.set(field.getTableName(), field.getColumnName(), "user".equals(field.getAuto()) ? apiRequest.userId : (Object) System.currentTimeMillis());
            }
        }
        for (String column : entity.getFixedValues().keySet())
        {
            // Fixed values are written after the input and the auto values, so they win for the
            // same column.
            dobj.set(column.substring(0, column.indexOf('.')), column.substring(column.indexOf('.') + 1), entity.getFixedValues().get(column));
        }
        if (apiRequest.navigationInfo != null)
        {
            String[] parent = entity.getParentColumn().split("\\.");
            // A parent column in a table outside "tables" belongs to a link table, which gets a
            // row of its own here.
            if (!entity.getTables().contains(parent[0]))
            {
                dobj.addRow(new Row(parent[0]));
            }
            dobj.set(parent[0], parent[1], apiRequest.navigationInfo.getParentId());
        }
        return dobj;
    }

    /** Copies the input bean's writable fields onto the stored rows. */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        EntityBeanObject bean = apiRequest.inputData.getBeanObjectInInput();
        applyToDO(bean.keySet(), bean, dobj, apiRequest);
    }

    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
    {
        // The operation name is used unchanged by default.
        return operation;
    }

    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
    {
        // The entity's id column in the history table links the row to its record.
        historyRow.set(entity.getIdColumn(), entityIDMap.get(entity.getName()));
        historyRow.set("OPERATION", operation);
        historyRow.set("OPERATIONOWNER", userId);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("DESCRIPTION", desc);
    }

    protected String getHistoryDescription(String operation, EntityBeanObject entityJson)
    {
        // No description by default, so DESCRIPTION is stored as null.
        return null;
    }

    public String getColumnNameForHistoryDiff(Field field)
    {
        // Field names are stored by default, and history maps them back through getField.
        return field.getName();
    }

    /** Changed columns of the entity's own rows. */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
    {
        List<FieldDiff> diffs = new ArrayList<>();
        for (String table : entity.getTables())
        {
            Row oldRow = olddo.getFirstRow(table);
            Row newRow = newdo.getFirstRow(table);
            // A table without a row on either side is skipped, and only the columns of the new row
            // are compared.
            for (int i = 0; oldRow != null && newRow != null && i < newRow.getColumns().size(); i++)
            {
                String column = newRow.getColumns().get(i);
                if (!Objects.equals(oldRow.get(column), newRow.get(column)))
                {
                    Field field = null;
                    for (Field candidate : entity.getFields())
                    {
                        // The last matching single-valued field wins; a column without a field
                        // gets a null field, and addHistoryForOperation then drops that diff.
                        field = !candidate.isMulti() && table.equals(candidate.getTableName()) && column.equals(candidate.getColumnName()) ? candidate : field;
                    }
                    diffs.add(new FieldDiff(column, field, oldRow.get(column), newRow.get(column)));
                }
            }
        }
        return diffs;
    }

    /** Writes a history row (with the diffs of the writable fields when olddo is given); returns those diffs. */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        // Without history metadata nothing is written and null is returned.
        if (entity.getHistory() == null)
        {
            return null;
        }
        List<FieldDiff> diffs = null;
        if (olddo != null)
        {
            diffs = new ArrayList<>();
            for (FieldDiff diff : getDiff(olddo, newdo))
            {
                Field field = diff.getField();
                // A diff is kept only for a mapped, writable field, and for an html field only
                // when its column is a value in historyColumns.
                if (field != null && !field.isReadOnly() && (!"html".equals(field.getType()) || historyColumns.containsValue(field.getColumnName())))
                {
                    diffs.add(diff);
                }
            }
        }
        Map<String, Long> ids = new HashMap<>();
        ids.put(entity.getName(), (Long) id);
        writeHistory(getOperationNameForHistory(entity, operation, ids), desc, newdo, newBean, ids, diffs, olddo);
        return diffs;
    }

    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        dobj.addRow(historyRow);
        // A null list writes the history row alone; all rows go to the database in one add.
        for (int i = 0; historyDiffValues != null && i < historyDiffValues.size(); i++)
        {
            FieldDiff diff = historyDiffValues.get(i);
            Row row = new Row(hisDiff);
            row.set("COLUMNNAME", getColumnNameForHistoryDiff(diff.getField()));
            row.set("PREV_VALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
            row.set("CURRENT_VALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
            dobj.addRow(row);
        }
        DataAccessUtil.getInstance().add(dobj);
    }

    /** The values of a child's fields, for the parent's history when a child is added or removed. */
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception
    {
        List<FieldDiff> diffs = new ArrayList<>();
        for (Field field : entityObj.getFields())
        {
            // Only fields that have a value, a column and a single value count; each becomes a
            // diff from null to its stored form, so a refer {"id": "3"} becomes 3.
            if (partialObj != null && partialObj.get(field.getName()) != null && field.getTableName() != null && !field.isMulti())
            {
                diffs.add(new FieldDiff(field.getColumnName(), field, null, field.toColumnValue(partialObj.get(field.getName()))));
            }
        }
        return diffs;
    }

    public Criteria getHistoryFilterCriteria(ListInfo listInfo, Long entityId, NavigationInfo navigationInfo) throws Exception
    {
        return new Criteria(Column.getColumn(entity.getHistory().getString("table"), entity.getIdColumn()), entityId, 0);
    }

    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception
    {
        return historyJson;
    }

    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
    {
        String name = histDiff.getString("field");
        // The plain field name becomes an object whose name and display_name both hold it.
        return histDiff.put("field", new JSONObject().put("name", name).put("display_name", name));
    }

    protected Object getNameForReferEntity(Object value, Field field) throws Exception
    {
        // The display-field value of the referred record, or null when there is no such record.
        return referName(field.getRefEntityName(), value);
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        // Refer lookups are not restricted by default; the joins list lets an override add tables
        // to the query.
        return cri;
    }

    protected Criteria getAddtionalCriteria(Criteria c, Field field)
    {
        return c;
    }

    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    {
        JSONObject fields = new JSONObject();
        entity.getFields().forEach(field -> fields.put(field.getName(), field.getMetaInfo()));
        // The fields are keyed by name, in metadata order.
        return new JSONObject().put("name", entity.getName()).put("plural", entity.getPluralName()).put("fields", fields);
    }

    protected void handleSortField(ListInfo listInfo, SelectQuery query) throws Exception
    {
        Field field = entity.getField(listInfo.getSortField());
        // Sorting needs a single-valued field with a column, otherwise 4001; a refer field sorts
        // by its stored id.
        if (field == null || field.getTableName() == null || field.isMulti())
        {
            throw new SDPAPIException(4001, "Cannot sort by " + listInfo.getSortField());
        }
        query.addSortColumn(new SortColumn(Column.getColumn(field.getTableName(), field.getColumnName()), listInfo.isAscending()));
    }

    private void authorize(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject eob) throws Exception
    {
        // The old bean is kept on authInfo for isAuthorized; eob is the incoming bean, null for
        // reads and deletes.
        apiRequest.authInfo.oldBean = oldBean;
        // Roles are looked up by the convenience name, such as "history", or by the lowercase CRUD
        // name: "add", "update", "delete" or "get".
        String operation = apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName : apiRequest.operation.name().toLowerCase();
        if (!apiRequest.skipAuthorization && !isAuthorized(apiRequest.authInfo, entity.getRoles(operation), eob, apiRequest))
        {
            throw new SDPAPIException(4002, "Not permitted");
        }
    }

    /** The response, keeping the messages listeners added to apiRequest.er. */
    private APIResult respond(APIRequest apiRequest, String name, Object data)
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
        // Messages added to the previous er, for example by listeners, carry over into the new
        // response.
        er.addMessages(apiRequest.er != null ? apiRequest.er.getMessages() : null);
        apiRequest.er = er;
        apiRequest.er.setData(data);
        return new APIResult(apiRequest.er);
    }

    private void fire(boolean before, EntityEvent event) throws Exception
    {
        // Listeners run in "listeners" order, and an exception from any of them stops the rest and
        // the whole operation.
        for (EntityListener listener : entity.getListeners())
        {
            if (before)
            {
                listener.beforeDBEvent(event);
            }
            else
            {
                listener.afterDBEvent(event);
            }
        }
    }

    /** Runs beforeDBEvent, then writes again into the DO the bean keys the listeners changed. */
    private void beforeWrite(EventType type, APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject bean, DataObject dobj) throws Exception
    {
        // The snapshot is a deep copy made through text, so changes that listeners make inside
        // nested objects are detected too.
        JSONObject snapshot = new JSONObject(bean.toString());
        fire(true, new EntityEvent(type, apiRequest, oldBean, bean));
        Set<String> changed = new LinkedHashSet<>();
        for (String key : bean.keySet())
        {
            // Values are compared as text; only keys present after the listeners ran are checked,
            // so a key they removed is not written back.
            if (!String.valueOf(bean.opt(key)).equals(String.valueOf(snapshot.opt(key))))
            {
                changed.add(key);
            }
        }
        applyToDO(changed, bean, dobj, apiRequest);
    }

    private void applyToDO(Collection<String> keys, EntityBeanObject bean, DataObject dobj, APIRequest apiRequest) throws Exception
    {
        for (String key : keys)
        {
            Field field = entity.getField(key);
            // Unknown keys, fields without a column and read-only fields are silently ignored.
            if (field == null || field.getTableName() == null || field.isReadOnly())
            {
                continue;
            }
            Object value = bean.get(key);
            if (field.isMulti())
            {
                // A multi-valued field replaces all of its rows: the old ones are copied out first
                // so they are not deleted during iteration, then one row is added per array
                // element, and a value that is not an array just clears them.
                List<Row> old = new ArrayList<>();
                dobj.getRows(field.getTableName()).forEachRemaining(old::add);
                old.forEach(dobj::deleteRow);
                for (int i = 0; value instanceof JSONArray && i < ((JSONArray) value).length(); i++)
                {
                    Row row = new Row(field.getTableName());
                    row.set(entity.getIdColumn(), apiRequest.entityId);
                    row.set(field.getColumnName(), referId(field, ((JSONArray) value).get(i), apiRequest));
                    dobj.addRow(row);
                }
            }
            else
            {
                // A refer value is resolved to an allowed id, while a null refer clears the
                // column.
                dobj.set(field.getTableName(), field.getColumnName(), field.getRefEntityName() != null && value != null ? referId(field, value, apiRequest) : columnValue(field, value));
            }
        }
    }

    private Object columnValue(Field field, Object value) throws SDPAPIException
    {
        try
        {
            return field.toColumnValue(value);
        }
        catch (NumberFormatException e)
        {
            // A value that cannot be parsed becomes 4001 naming the field.
            throw new SDPAPIException(4001, Arrays.asList(field.getName()));
        }
    }

    /** The id of a refer value ({id} or {name}) among the field's allowed values; 4001 when there is none. */
    private Long referId(Field field, Object value, APIRequest apiRequest) throws Exception
    {
        Entity referEntity = Entity.getByName(field.getRefEntityName());
        // A bare value such as 7 or "7" is treated as {"id": 7}.
        JSONObject json = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value);
        // With "id" the lookup is by id; otherwise it is by the display field, so {"name":
        // "Network"} matches the row whose display column equals "Network".
        Criteria criteria = json.has("id") ? new Criteria(Column.getColumn(referEntity.getTable(), referEntity.getIdColumn()), columnValue(field, json), 0)
            : new Criteria(Column.getColumn(referEntity.getTable(), referEntity.getDisplayField().getColumnName()), json.optString("name"), 0);
        ArrayList<Join> joins = new ArrayList<>();
        criteria = modifyCriteriaForReferEntityAllowedValues(criteria, referEntity, apiRequest.entityId, field, value, null, joins, apiRequest);
        SelectQuery query = new SelectQueryImpl(referEntity.getTable());
        joins.forEach(query::addJoin);
        query.setCriteria(criteria);
        // When several rows match, only the first is used.
        Row row = DataAccessUtil.getInstance().get(query).getFirstRow(referEntity.getTable());
        if (row == null)
        {
            throw new SDPAPIException(4001, Arrays.asList(field.getName()));
        }
        return (Long) row.get(referEntity.getIdColumn());
    }

    private void writeHistory(String operation, String desc, DataObject currentDO, EntityBeanObject bean, Map<String, Long> ids, List<FieldDiff> diffs, DataObject olddo) throws Exception
    {
        Row historyRow = new Row(entity.getHistory().getString("table"));
        fillHistoryRow(historyRow, operation, APIContext.getLoggedInUserId(), desc, currentDO, bean, ids, null);
        fillHistoryDiffRow(entity, diffs, entity.getHistory().getString("diff"), currentDO, olddo, historyRow);
    }

    private EntityBeanObject loadStoredBean(Long id, APIRequest apiRequest) throws Exception
    {
        SelectQuery query = baseQuery(apiRequest);
        // The id goes through the base query and scoping, so a record under another parent, with
        // other fixed values or out of scope gives 4007 just like a missing one.
        query.setCriteria(and(query.getCriteria(), idCriteria(id)));
        applyScopingRulesForSelectQuery(query, apiRequest);
        if (DataAccessUtil.getInstance().get(query).getFirstRow(entity.getTable()) == null)
        {
            throw new SDPAPIException(4007, "No " + entity.getName() + " " + id);
        }
        // Once found, the record is loaded again without those filters to build the full bean.
        return toBean(id, loadDO(id));
    }

    /** The input bean with the stored record (read again after the write) put over it. */
    private EntityBeanObject mergeStored(EntityBeanObject bean, Long id, APIRequest apiRequest) throws Exception
    {
        EntityBeanObject stored = toBean(id, loadDO(id));
        bean.put("id", id.toString());
        // Stored values win for every key the record has; input keys with no stored counterpart,
        // such as input-only fields, remain.
        stored.keySet().forEach(key -> bean.put(key, stored.get(key)));
        return bean;
    }

    /** The stored rows of the record: its entity tables and the rows of its multi-valued fields. */
    private DataObject loadDO(Long id) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(entity.getTable());
        for (String table : entity.getTables().subList(1, entity.getTables().size()))
        {
            // The other tables are left-joined on the id column, so a missing row in one of them
            // does not hide the record.
            query.addJoin(new Join(entity.getTable(), table, new String[] { entity.getIdColumn() }, new String[] { entity.getIdColumn() }, Join.LEFT_JOIN));
        }
        query.setCriteria(idCriteria(id));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        for (Field field : entity.getFields())
        {
            if (field.isMulti())
            {
                // The rows of multi-valued fields are fetched separately and merged in.
                dobj.merge(DataAccessUtil.getInstance().get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), entity.getIdColumn()), id, 0)));
            }
        }
        return dobj;
    }

    private EntityBeanObject toBean(Long id, DataObject dobj) throws Exception
    {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        for (Field field : entity.getFields())
        {
            if (field.isMulti())
            {
                JSONArray values = new JSONArray();
                // Multi-valued fields are read through getSelectQueryForCollectionField rather
                // than from the DO passed in, and each value becomes a refer object.
                DataObject rows = DataAccessUtil.getInstance().get(getSelectQueryForCollectionField(field, id));
                rows.getRows(field.getTableName()).forEachRemaining(row -> values.put(referJson(field.getRefEntityName(), row.get(field.getColumnName()))));
                bean.put(field.getName(), values);
            }
            else if (field.getTableName() != null && dobj.getFirstRow(field.getTableName()) != null)
            {
                Object value = dobj.getFirstRow(field.getTableName()).get(field.getColumnName());
                // The id is given as a string, refer values as {id, name}, datetimes as {value,
                // display_value} and all others raw; putOpt skips nulls, so an unset value leaves
                // the key out.
                bean.putOpt(field.getName(), "id".equals(field.getName()) ? value.toString() : field.getRefEntityName() != null ? referJson(field.getRefEntityName(), value)
                    : "datetime".equals(field.getType()) ? dateJson((Long) value) : value);
            }
        }
        return bean;
    }

    /** The base query: the entity tables, the link to the parent and the fixed values. */
    private SelectQuery baseQuery(APIRequest apiRequest)
    {
        SelectQuery query = new SelectQueryImpl(entity.getTable());
        for (String table : entity.getTables().subList(1, entity.getTables().size()))
        {
            query.addJoin(new Join(entity.getTable(), table, new String[] { entity.getIdColumn() }, new String[] { entity.getIdColumn() }, Join.LEFT_JOIN));
        }
        Criteria criteria = null;
        for (String column : entity.getFixedValues().keySet())
        {
            String[] parts = column.split("\\.");
            // Each fixed value becomes an equality condition, and the conditions are ANDed
            // together.
            criteria = and(criteria, new Criteria(Column.getColumn(parts[0], parts[1]), entity.getFixedValues().get(column), 0));
        }
        if (apiRequest.navigationInfo != null)
        {
            String[] parent = entity.getParentColumn().split("\\.");
            if (!entity.getTables().contains(parent[0]))
            {
                // A link table is inner-joined, so only records linked to the parent remain.
                query.addJoin(new Join(entity.getTable(), parent[0], new String[] { entity.getIdColumn() }, new String[] { entity.getIdColumn() }, Join.INNER_JOIN));
            }
            criteria = and(criteria, new Criteria(Column.getColumn(parent[0], parent[1]), apiRequest.navigationInfo.getParentId(), 0));
        }
        query.setCriteria(criteria);
        return query;
    }

    /** search_criteria: one or a list of {field ("topic" or "topic.name"), condition, value or values, logical_operator}. */
    private Criteria searchCriteria(Object search, SelectQuery query) throws Exception
    {
        // A single object is wrapped as a list of one; any other value, including null, gives no
        // conditions and a null result.
        JSONArray list = search instanceof JSONArray ? (JSONArray) search : search instanceof JSONObject ? new JSONArray().put(search) : new JSONArray();
        Criteria result = null;
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject item = list.getJSONObject(i);
            // "topic.name" searches the referred entity's "name" field, while a plain "topic"
            // compares the referred id.
            String[] path = item.optString("field").split("\\.");
            Field field = entity.getField(path[0]);
            // A missing condition means "is".
            Integer comparator = COMPARATORS.get(item.optString("condition", "is"));
            if (field == null || field.getTableName() == null || field.isMulti() || comparator == null)
            {
                throw new SDPAPIException(4001, Arrays.asList("search_criteria"));
            }
            if (field.getRefEntityName() != null)
            {
                Entity referEntity = Entity.getByName(field.getRefEntityName());
                if (!query.getTableList().contains(referEntity.getTable()))
                {
                    // The referred table is left-joined once, from the field's column to the
                    // referred id.
                    query.addJoin(new Join(field.getTableName(), referEntity.getTable(), new String[] { field.getColumnName() }, new String[] { referEntity.getIdColumn() }, Join.LEFT_JOIN));
                }
                field = referEntity.getField(path.length > 1 ? path[1] : "id");
            }
            Object value;
            if (item.has("values"))
            {
                List<Object> values = new ArrayList<>();
                for (Object one : item.getJSONArray("values"))
                {
                    values.add(columnValue(field, one));
                }
                value = values.toArray();
            }
            else
            {
                // "contains" wraps the raw value in asterisks as wildcards, so "net" becomes
                // "*net*".
                value = comparator == 2 ? "*" + item.opt("value") + "*" : columnValue(field, item.opt("value"));
            }
            Criteria criteria = getAddtionalCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, comparator), field);
            // Conditions combine from left to right with no grouping: A, then B with or, then C
            // with and gives ((A or B) and C); the first item's operator is ignored, and any value
            // other than "or" means and.
            result = result == null ? criteria : "or".equalsIgnoreCase(item.optString("logical_operator")) ? result.or(criteria) : result.and(criteria);
        }
        return result;
    }

    private Criteria idCriteria(Long id)
    {
        return new Criteria(Column.getColumn(entity.getTable(), entity.getIdColumn()), id, 0);
    }

    private static Criteria and(Criteria first, Criteria second)
    {
        return first == null ? second : first.and(second);
    }

    private List<Long> ids(DataObject dobj)
    {
        // The LinkedHashSet drops ids that joins repeat while keeping the query's order.
        Set<Long> ids = new LinkedHashSet<>();
        dobj.getRows(entity.getTable()).forEachRemaining(row -> ids.add((Long) row.get(entity.getIdColumn())));
        return new ArrayList<>(ids);
    }

    private Object diffValue(Field field, Object value) throws Exception
    {
        if (value != null && field != null && field.getRefEntityName() != null)
        {
            value = getNameForReferEntity(Long.valueOf(value.toString()), field);
        }
        // A null value is shown as "".
        return value == null ? "" : value.toString();
    }

    private static JSONObject dateJson(Long millis)
    {
        // A null, zero or negative time gives null, so an unset date is left out of the bean.
        return millis == null || millis < 1 ? null : new JSONObject().put("value", millis).put("display_value", ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), millis, ""));
    }

    private static Object referName(String referEntityName, Object id)
    {
        Entity referEntity = Entity.getByName(referEntityName);
        try
        {
            Row row = DataAccessUtil.getInstance().get(referEntity.getTable(), new Criteria(Column.getColumn(referEntity.getTable(), referEntity.getIdColumn()), id, 0)).getFirstRow(referEntity.getTable());
            return row == null ? null : row.get(referEntity.getDisplayField().getColumnName());
        }
        catch (Exception e)
        {
            // A lookup failure is logged and treated as having no name.
            logger.log(Level.WARNING, "Cannot read " + referEntityName + " " + id, e);
            return null;
        }
    }

    private static JSONObject referJson(String referEntityName, Object id)
    {
        // The name is left out when the referred record is not found.
        return id == null ? null : new JSONObject().put("id", id.toString()).putOpt("name", referName(referEntityName, id));
    }
}
