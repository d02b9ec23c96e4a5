/*
 * Reads notification templates, keeps the per-request NotificationTransientObject, copies
 * attachment rows onto a new notification, and lists or deletes a user's drafts. Draft listing
 * runs as a v3 GET through APIRequestProcessor. Template reads, attachment copies and draft
 * deletes go straight to the tables through DataAccessUtil. Every method works on the single
 * shared instance and keeps no state of its own.
 */
package com.calvodex.sdpod.v3api.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIRequestProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications of the v3 entities: the notification templates (table NotificationTemplate).
 */
public class NotificationV3APIUtil
{
    private static final NotificationV3APIUtil INSTANCE = new NotificationV3APIUtil();

    public static NotificationV3APIUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * The one instance, whatever the entity.
     */
    public static NotificationV3APIUtil getInstance(String entityName)
    {
        return INSTANCE;
    }

    /**
     * The templates of the module and type, each {id, name, module, type, subject, description}.
     */
    public JSONObject[] getNotificationJSON(String module, String type)
    {
        // Both module and type must match. Each matching row becomes one JSON object through
        // getTemplateJSON, and no match gives an empty array rather than null.
        Criteria criteria = new Criteria(Column.getColumn("NotificationTemplate", "MODULE"), module, 0)
                .and(new Criteria(Column.getColumn("NotificationTemplate", "TYPE"), type, 0));
        List<JSONObject> templates = new ArrayList<JSONObject>();
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get("NotificationTemplate", criteria).getRows("NotificationTemplate"); rows.hasNext();)
        {
            templates.add(getTemplateJSON(rows.next()));
        }
        return templates.toArray(new JSONObject[0]);
    }

    public static JSONObject getTemplateJSON(Row row)
    {
        // The id is turned into a string (a null TEMPLATEID gives "null"), while the other columns
        // go in as stored. org.json's put drops a key whose value is null, so an empty column
        // leaves its key out.
        JSONObject json = new JSONObject().put("id", String.valueOf(row.get("TEMPLATEID"))).put("name", row.get("NAME"));
        return json.put("module", row.get("MODULE")).put("type", row.get("TYPE")).put("subject", row.get("SUBJECT")).put("description", row.get("DESCRIPTION"));
    }

    /**
     * The notification state of the call: the transient value "NOTIFICATION_TRANSIENT_OBJECT" the
     * caller handed in, else a new one kept on the request.
     */
    public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest)
    {
        NotificationTransientObject notifyTrans = (NotificationTransientObject) apiRequest.getTransientValue("NOTIFICATION_TRANSIENT_OBJECT");
        if (notifyTrans == null)
        {
            notifyTrans = new NotificationTransientObject();
            // Storing it here lets a later step of the same request read back the flags that an
            // earlier step set.
            apiRequest.setTransientValue("NOTIFICATION_TRANSIENT_OBJECT", notifyTrans);
        }
        return notifyTrans;
    }

    /** Copies the attachment rows named in the bean's "attachments" [{id}] onto the notification. */
    public void copySystemNotificationAttachments(NotificationTransientObject notifyTrans, Long notificationId, NotificationBean notifyBean, String table, String attachmentOwnerTable) throws Exception
    {
        // A missing "attachments" array copies nothing; an element without "id" makes get throw
        // JSONException.
        JSONArray attachments = notifyBean.optJSONArray("attachments");
        DataObject copies = new WritableDataObject();
        for (int i = 0; attachments != null && i < attachments.length(); i++)
        {
            Object id = attachments.getJSONObject(i).get("id");
            // An id with no RequestAttachment row is skipped without error.
            Row row = DataAccessUtil.getInstance().get("RequestAttachment", new Criteria(Column.getColumn("RequestAttachment", "ATTACHMENTID"), id, 0)).getFirstRow("RequestAttachment");
            if (row != null)
            {
                Row copy = new Row("RequestAttachment");
                // Every column of the source is copied. ATTACHMENTID is then cleared so the copy
                // does not reuse the source's id, and NOTIFICATIONID points the copy at the new
                // notification.
                row.getColumns().forEach(column -> copy.set(column, row.get(column)));
                copy.set("ATTACHMENTID", null);
                copy.set("NOTIFICATIONID", notificationId);
                copies.addRow(copy);
            }
        }
        // All copies go in one add call, and no call is made when nothing matched.
        if (!copies.isEmpty())
        {
            DataAccessUtil.getInstance().add(copies);
        }
    }

    /** Whether the user still has a draft listed under apiURL (/requests/{id}/drafts). */
    public boolean getIsDraftAvailable(String draftEntityName, Long moduleId, String apiURL, Long userId)
    {
        return getUserDrafts(draftEntityName, apiURL, userId).length() > 0;
    }

    /** The user's drafts listed under apiURL, read through the API as that user. */
    public JSONArray getUserDrafts(String draftEntityName, String apiURL, Long userId)
    {
        // The list request filters on sender equal to the user. For user 7 that is
        // {"list_info":{"search_criteria":{"field":"sender","condition":"is","value":7}}}.
        JSONObject search = new JSONObject().put("field", "sender").put("condition", "is").put("value", userId);
        JSONObject input = new JSONObject().put("list_info", new JSONObject().put("search_criteria", search));
        JSONObject response = APIRequestProcessor.process("GET", apiURL, input, userId, null);
        // The array sits under the draft entity's plural name. An absent key gives an empty array,
        // so callers can test length without a null check.
        return response.optJSONArray(Entity.getByName(draftEntityName).getPluralName(), new JSONArray());
    }

    /** Deletes the calling user's drafts (the draft entity's fixed values) among the rows the join and criteria select. */
    public void deleteDrafts(String table, String parentPluralName, Join moduleJoin, Criteria moduleCriteria, Entity draftEntity, Long moduleId) throws Exception
    {
        // Limits the rows to drafts whose SENDERID is the user of the current API request,
        // whichever user the caller has in mind.
        Criteria criteria = moduleCriteria.and(new Criteria(Column.getColumn(table, "SENDERID"), APIContext.getAPIRequest().userId, 0));
        JSONObject fixed = draftEntity.getFixedValues();
        for (String column : fixed.keySet())
        {
            // Fixed-value keys may be qualified: "RequestNotification.TYPE" becomes column TYPE. A
            // key with no dot is used whole, because indexOf gives -1 and the substring starts at
            // 0.
            criteria = criteria.and(new Criteria(Column.getColumn(table, column.substring(column.indexOf('.') + 1)), fixed.get(column), 0));
        }
        SelectQuery query = new SelectQueryImpl(table);
        query.addJoin(moduleJoin);
        query.setCriteria(criteria);
        List<Object> ids = new ArrayList<Object>();
        // Ids are gathered first and then removed in one delete on the id column, so no delete
        // runs when the query finds nothing.
        DataAccessUtil.getInstance().get(query).getRows(table).forEachRemaining(row -> ids.add(row.get(draftEntity.getIdColumn())));
        if (!ids.isEmpty())
        {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, draftEntity.getIdColumn()), ids.toArray(), 8));
        }
    }
}
