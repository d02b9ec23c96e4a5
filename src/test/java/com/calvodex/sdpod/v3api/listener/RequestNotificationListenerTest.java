/*
 * Tests what posting request notifications sets off. Each test creates a request through
 * APIRequestProcessor, posts replies, conversations or drafts as some user, then checks the
 * request, stored rows, history, and the records in RequestWorkFlowRuleUtil.CALLS, AIUtil.CALLS
 * and NotificationServlet page messages. A NotificationTransientObject rides in the per-call
 * values map, carrying flags in and the queue id out. Shared CALLS lists are measured before
 * posting, so entries from other tests do not count.
 */
package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.handler.APIRequestProcessor;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Request notifications through the v3 API as the servlet runs it (APIRequestProcessor). */
class RequestNotificationListenerTest
{
    private static final long SYSTEM = 1, ADMIN = 2, TECH = 3, REQUESTER = 4;

    private static Long newRequest(long requester, long technician, String status)
    {
        // Always created by the technician, in group 1, with the status given by name.
        JSONObject request = new JSONObject().put("subject", "Printer jams").put("requester", new JSONObject().put("id", requester))
                .put("technician", new JSONObject().put("id", technician)).put("group", new JSONObject().put("id", 1)).put("status", new JSONObject().put("name", status));
        JSONObject response = APIRequestProcessor.process("POST", "/requests", new JSONObject().put("request", request), TECH, null);
        return Long.valueOf(response.getJSONObject("request").getString("id"));
    }

    private static JSONObject post(Long wo, String child, JSONObject notification, long user, NotificationTransientObject trans)
    {
        Map<String, Object> values = new HashMap<>();
        // The transient object goes in only when given; otherwise an empty map is passed.
        if (trans != null)
        {
            values.put("NOTIFICATION_TRANSIENT_OBJECT", trans);
        }
        String entity = "drafts".equals(child) ? "request_draft" : "request_notification";
        JSONObject response = APIRequestProcessor.process("POST", "/requests/" + wo + "/" + child, new JSONObject().put(entity, notification), user, values);
        // Every post must succeed, and the whole response becomes the failure message.
        assertEquals(2000, response.getJSONObject("response_status").getInt("status_code"), response.toString());
        return response;
    }

    private static JSONObject notification(String type, String text)
    {
        return new JSONObject().put("type", type).put("subject", text).put("description", text);
    }

    private static Long id(JSONObject response, String entity)
    {
        return Long.valueOf(response.getJSONObject(entity).getString("id"));
    }

    private static JSONObject request(Long wo)
    {
        return APIRequestProcessor.process("GET", "/requests/" + wo, null, TECH, null).getJSONObject("request");
    }

    private static JSONArray drafts(Long wo)
    {
        return APIRequestProcessor.process("GET", "/requests/" + wo + "/drafts", null, TECH, null).getJSONArray("drafts");
    }

    private static Row row(String table, String column, Object value, String column2, Object value2)
    {
        Criteria criteria = new Criteria(Column.getColumn(table, column), value, 0);
        if (column2 != null)
        {
            criteria = criteria.and(new Criteria(Column.getColumn(table, column2), value2, 0));
        }
        // Callers read a null result as "no such row", as the deletion checks do.
        return DataAccessUtil.getInstance().get(table, criteria).getFirstRow(table);
    }

    private static Long attachment(Long wo, Long notificationId) throws Exception
    {
        Row row = new Row("RequestAttachment");
        row.set("WORKORDERID", wo);
        row.set("NOTIFICATIONID", notificationId);
        row.set("FILENAME", "screen.png");
        DataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        // Inserts the attachment row directly and returns its generated ATTACHMENTID. A null
        // notificationId ties the attachment to the request alone.
        return DataAccessUtil.getInstance().add(dobj).getFirstRow("RequestAttachment").getLong("ATTACHMENTID");
    }

    @Test
    void technicianReplyRemovesHisDraftsAndEndsWithAPageMessage()
    {
        Long wo = newRequest(REQUESTER, TECH, "Open");
        post(wo, "drafts", notification("reply", "half written"), TECH, null);
        assertTrue(request(wo).getBoolean("has_draft"));
        // Drains earlier page messages so the later take holds only what the reply produced.
        NotificationServlet.takeUserPageMessages(String.valueOf(TECH));
        NotificationTransientObject trans = new NotificationTransientObject();

        JSONObject reply = post(wo, "notifications", notification("reply", "Fixed"), TECH, trans).getJSONObject("request_notification");

        assertEquals("reply", reply.getString("type"));
        assertEquals("3", reply.getJSONObject("sender").getString("id"));
        assertTrue(reply.getBoolean("is_public"));
        // The post filled queue id 1 into the transient object.
        assertEquals(1L, trans.getQueueId());
        assertFalse(request(wo).getBoolean("has_draft"));
        assertTrue(drafts(wo).isEmpty());
        // The reply deleted the technician's draft, and its first page message is reply-end for
        // this request.
        JSONArray messages = NotificationServlet.takeUserPageMessages(String.valueOf(TECH));
        assertEquals("reply-end", messages.getJSONObject(0).getString("event"));
        assertEquals(String.valueOf(wo), messages.getJSONObject(0).getString("entity_id"));
    }

    @Test
    void replyOfTheRequesterInTechnicianContextIsAConversationThatReopensAndTriggers()
    {
        Long wo = newRequest(TECH, ADMIN, "Resolved");
        int calls = RequestWorkFlowRuleUtil.CALLS.size();

        // With the technician as requester, the reply is stored as a public conversation, reopens
        // the resolved request and appends one workflow call.
        JSONObject stored = post(wo, "notifications", notification("reply", "Still broken"), TECH, null).getJSONObject("request_notification");

        assertEquals("conversation", stored.getString("type"));
        assertTrue(stored.getBoolean("is_public"));
        assertEquals("Open", request(wo).getJSONObject("status").getString("name"));
        assertEquals(calls + 1, RequestWorkFlowRuleUtil.CALLS.size());
        // The text has no regex metacharacters, so matches requires an exact match.
        assertTrue(RequestWorkFlowRuleUtil.CALLS.get(calls).matches("CUSTOM_TRIGGER POST_DB UPDATE REPLY_TO_REQUEST request " + wo));
    }

    @Test
    void conversationReopensOnlyOutsideTechnicianContextAndNeverForBouncedMail()
    {
        Long byRequester = newRequest(REQUESTER, TECH, "Resolved");
        post(byRequester, "notifications", notification("conversation", "Not fixed"), REQUESTER, null);
        assertEquals("Open", request(byRequester).getJSONObject("status").getString("name"));
        assertNotNull(row("WorkOrderHistory", "WORKORDERID", byRequester, "OPERATION", "REOPEN"));

        Long byTechnician = newRequest(REQUESTER, TECH, "Resolved");
        // The same conversation from the technician leaves the request resolved.
        post(byTechnician, "notifications", notification("conversation", "Note"), TECH, null);
        assertEquals("Resolved", request(byTechnician).getJSONObject("status").getString("name"));

        Long bounced = newRequest(REQUESTER, TECH, "Closed");
        IncomingMail mail = new IncomingMail((Object) null);
        mail.isBouncedMail = true;
        mail.attachmentMap.put("dsn.txt", new BufferedInputStream(new ByteArrayInputStream("undeliverable".getBytes())));
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("incomingMail", mail);
        NotificationTransientObject trans = new NotificationTransientObject();
        trans.setIsFromConversationMail(true);
        trans.setReOpenFlag(true);
        trans.setRequestMailProperties(properties);
        // Even with the conversation-mail and reopen flags set, the bounced mail leaves the
        // request closed. Its attachment is stored on the new notification with FILESIZE 13, the
        // byte length of "undeliverable".
        Long id = id(post(bounced, "notifications", notification("conversation", "Returned mail"), REQUESTER, trans), "request_notification");
        assertEquals("Closed", request(bounced).getJSONObject("status").getString("name"));
        assertEquals(13L, row("RequestAttachment", "NOTIFICATIONID", id, "FILENAME", "dsn.txt").getLong("FILESIZE"));
    }

    @Test
    void aNewDraftReplacesTheUsersEarlierOneAndDeletingTheLastClearsHasDraft()
    {
        Long wo = newRequest(REQUESTER, TECH, "Open");
        Long first = id(post(wo, "drafts", notification("reply", "one"), TECH, null), "request_draft");
        JSONObject second = post(wo, "drafts", notification("reply", "two"), TECH, null).getJSONObject("request_draft");
        assertTrue(second.getBoolean("is_draft"));
        // The second draft from the same user deleted the first one's row, leaving one draft with
        // has_draft still true.
        assertNull(row("RequestNotification", "NOTIFICATIONID", first, null, null));
        assertTrue(request(wo).getBoolean("has_draft"));
        assertEquals(1, drafts(wo).length());

        JSONObject deleted = APIRequestProcessor.process("DELETE", "/requests/" + wo + "/drafts/" + second.getString("id"), null, TECH, null);

        assertEquals(2000, deleted.getJSONObject("response_status").getInt("status_code"));
        // Deleting the last draft clears has_draft.
        assertFalse(request(wo).getBoolean("has_draft"));
    }

    @Test
    void deletingANotificationRemovesItsAttachmentsAndRecordsIt() throws Exception
    {
        Long wo = newRequest(REQUESTER, TECH, "Open");
        Long id = id(post(wo, "notifications", notification("reply", "Obsolete"), TECH, null), "request_notification");
        Long attachmentId = attachment(wo, id);

        JSONObject deleted = APIRequestProcessor.process("DELETE", "/requests/" + wo + "/notifications/" + id, null, TECH, null);

        assertEquals(2000, deleted.getJSONObject("response_status").getInt("status_code"));
        // The delete removes the attachment tied to the notification and logs the subject as
        // DELETE_NOTIFICATION history.
        assertNull(row("RequestAttachment", "ATTACHMENTID", attachmentId, null, null));
        assertEquals("Obsolete", row("WorkOrderHistory", "WORKORDERID", wo, "OPERATION", "DELETE_NOTIFICATION").getString("DESCRIPTION"));
    }

    @Test
    void recommendedTemplateIsRecordedReportedAndSetThroughTheInternalUpdate()
    {
        Long wo = newRequest(REQUESTER, TECH, "Open");
        JSONObject reply = notification("reply", "Use this template").put("recommend_template", new JSONObject().put("id", 5)).put("ai_recommend_template", new JSONObject().put("id", 5));

        JSONObject response = post(wo, "notifications", reply, TECH, null);

        Row history = row("WorkOrderHistory", "WORKORDERID", wo, "OPERATION", "RECOMMEND_TEMPLATE");
        assertEquals("5", history.getString("DESCRIPTION"));
        // The post logs RECOMMEND_TEMPLATE with description 5, reports it to AIUtil with that
        // history id, and sets recommend_template on the request. The internal update adds a 2000
        // message to the response.
        assertTrue(AIUtil.CALLS.contains("request " + wo + " template 5 history " + history.get("HISTORYID")));
        assertEquals("5", request(wo).getJSONObject("recommend_template").getString("id"));
        assertEquals(2000, response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
    }

    @Test
    void systemNotificationsAreFlaggedWithAttachmentsCopiedAndMergesWriteHistory() throws Exception
    {
        Long wo = newRequest(REQUESTER, TECH, "Open");
        Long attachmentId = attachment(wo, null);
        JSONObject ack = notification("reply", "Received").put("attachments", new JSONArray().put(new JSONObject().put("id", attachmentId)));

        // Posted as the system user, so it is flagged is_system_notification with sender 1. The
        // listed attachment's file now has a row on the new notification.
        JSONObject stored = post(wo, "notifications", ack, SYSTEM, null).getJSONObject("request_notification");

        assertTrue(stored.getBoolean("is_system_notification"));
        assertEquals("1", stored.getJSONObject("sender").getString("id"));
        assertEquals("screen.png", row("RequestAttachment", "NOTIFICATIONID", Long.valueOf(stored.getString("id")), null, null).getString("FILENAME"));

        Long merged = newRequest(REQUESTER, TECH, "Open");
        NotificationTransientObject trans = new NotificationTransientObject();
        trans.setIsFromMergeRequest(true);
        post(wo, "notifications", notification("reply", "From the merged request").put("merged_request", new JSONObject().put("id", merged)), TECH, trans);
        // With isFromMergeRequest set and merged_request given, MERGE history ends with the merged
        // request's id.
        assertTrue(row("WorkOrderHistory", "WORKORDERID", wo, "OPERATION", "MERGE").getString("DESCRIPTION").endsWith("merged from request " + merged));
    }
}
