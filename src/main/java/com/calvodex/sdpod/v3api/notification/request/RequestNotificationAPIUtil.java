/*
 * Carries out the request-side steps around a request notification. These are finding and deleting
 * the user's old draft, reopening a completed request, stamping its update time, writing history
 * entries, storing mail attachments and mailing the other party. State passes between steps
 * through the call's NotificationTransientObject, such as the draft id found by
 * getOldDraftForDeletion. Only the conversation mail catches and logs its failures; the other
 * methods let them reach the caller.
 */
package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request side of request notifications: drafts, reopening, request data, history and mails.
 */
public class RequestNotificationAPIUtil
{
    private static Logger logger = Logger.getLogger(RequestNotificationAPIUtil.class.getName());
    private static RequestNotificationAPIUtil instance = new RequestNotificationAPIUtil();

    public static RequestNotificationAPIUtil getInstance()
    {
        return instance;
    }

    /** Finds the user's draft on the request and keeps its id in the call's transient object. */
    public Long getOldDraftForDeletion(Long userId, Long woId, APIRequest apiRequest)
    {
        JSONArray drafts = NotificationV3APIUtil.getInstance().getUserDrafts("request_draft", "/requests/" + woId + "/drafts", userId);
        // Only the first draft listed is taken, and its string id is parsed, so a non-numeric id
        // throws NumberFormatException. With no draft, null is stored, replacing any id kept
        // earlier in the call.
        Long draftId = drafts.isEmpty() ? null : Long.valueOf(drafts.getJSONObject(0).getString("id"));
        NotificationV3APIUtil.getNotificationTransientObject(apiRequest).setOldDraftId(draftId);
        return draftId;
    }

    public void deleteExistingDraftForUser(Long oldDraftId, Long woId) throws Exception
    {
        // A null id, as stored when the user had no draft, makes this a no-op.
        if (oldDraftId != null)
        {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), oldDraftId, 0));
        }
    }

    /** A reply from the request's requester (who is not its technician) is part of the conversation. */
    public boolean checkForPossiblityOfConvType(Long fromUserId, Long requesterId, Long technicianId)
    {
        // Example: sender 5, requester 5, technician 7 gives true. With technician 5 it gives
        // false, and a null sender always gives false.
        return fromUserId != null && fromUserId.equals(requesterId) && !fromUserId.equals(technicianId);
    }

    /** Replies are public by default; other types are private unless the input says otherwise. */
    public Boolean getVisibilityMode(NotificationBean notifyBean)
    {
        // Only the type "reply" gives true; any other type, null included, gives false.
        return "reply".equals(notifyBean.getNotificationType());
    }

    /** Stores the conversation mail's attachments and inline images with the notification. */
    public void handleAttachments(NotificationTransientObject notifyTrans, NotificationBean notifyBean) throws Exception
    {
        // Needs the transient object's parent bean and its mail properties holding "incomingMail";
        // if either is unset, this throws NullPointerException.
        IncomingMail mail = (IncomingMail) notifyTrans.getRequestMailProperties().get("incomingMail");
        WorkOrderUtil.getInstance().addAttachments(notifyTrans.getParentBean().getId(), notifyBean.getNotificationID(), mail);
    }

    public void handleRequestData(NotificationBean notifyBean, Long woId, WorkOrder woBean) throws Exception
    {
        // Only the request's LASTUPDATEDTIME changes, stamped with the current time in
        // milliseconds.
        WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("LASTUPDATEDTIME", System.currentTimeMillis(), woId);
    }

    /**
     * Mails the notification to the other side of the conversation: the requester's words to the
     * technician, everyone else's to the requester. It is sent from the queue's address when the queue has one.
     */
    public void handleConversationRelatedNotifications(NotificationBean notifyBean, Long woId, WorkOrder woBean, NotificationTransientObject notifyTrans)
    {
        // With no request bean, or with the skip flag set earlier in the call, nothing is sent.
        if (woBean == null || notifyTrans.getSkipSendNotification())
        {
            return;
        }
        // Example: requester 5 sending gives technician 7 as the recipient, and technician 7
        // sending gives requester 5. A request with no requester mails nobody, since the recipient
        // is then null.
        Long recipient = woBean.getRequesterID() != null && woBean.getRequesterID().equals(notifyBean.getSenderID()) ? woBean.getTechnicianID() : woBean.getRequesterID();
        try
        {
            Object email = recipient == null ? null : DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), recipient, 0), "EMAILID");
            if (email != null)
            {
                // The request id is tagged into the subject, e.g. "Printer down [Request ##42##]".
                // The request's subject is used when the notification has none.
                String subject = notifyBean.optString("subject", woBean.optString("subject")) + " [Request ##" + woId + "##]";
                // The sender is the queue's address when a queue is set and has one; otherwise
                // null is passed as the from address.
                Object queueEmail = notifyTrans.getQueueId() == null ? null : DBUtilities.getInstance().getResultObject("SupportGroup", new Criteria(Column.getColumn("SupportGroup", "QUEUEID"), notifyTrans.getQueueId(), 0), "EMAILID");
                MailUtilities.getInstance().sendMail((String) queueEmail, email.toString(), subject, notifyBean.optString("description"));
            }
        }
        catch (Exception e)
        {
            // Failures are logged and not rethrown, so a mail that cannot be sent does not fail
            // the notification call.
            logger.log(Level.WARNING, "Cannot mail notification {0} of request {1}: {2}", new Object[] { notifyBean.getNotificationID(), woId, e });
        }
    }

    /** Reopens a completed request (status not pending) and records it in the request's history. */
    public void setParentRequestPropertiesOnBean(WorkOrder woBean, String description, APIRequest apiRequest, Boolean reopen, NotificationTransientObject notifyTrans) throws Exception
    {
        JSONObject status = woBean == null ? null : woBean.optJSONObject("status");
        // Leaves the request alone unless reopening was asked for, the bean carries a status, and
        // that status is not marked pending.
        if (!Boolean.TRUE.equals(reopen) || status == null || Boolean.TRUE.equals(statusValue("STATUSID", status.get("id"), "ISPENDING")))
        {
            return;
        }
        // The Open status id is looked up by name and written to the database. It is also mirrored
        // into the bean, so later steps see the new status without reloading.
        Long openId = (Long) statusValue("STATUSNAME", "Open", "STATUSID");
        WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("STATUSID", openId, woBean.getId());
        woBean.put("status", new JSONObject().put("id", String.valueOf(openId)).put("name", "Open"));
        WorkOrderUtil.getInstance().addWOHistory(apiRequest.userId, woBean.getId(), "REOPEN", description);
    }

    private Object statusValue(String column, Object value, String resultColumn) throws Exception
    {
        return DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", column), value, 0), resultColumn);
    }

    public void populateMergeInNotificationHistory(Long notificationId, Long mergedWoId, Long userId) throws Exception
    {
        // The request is found through the notification's Notify_WorkOrder row, so the history
        // lands on the request that now holds the notification. For example, notification 11 from
        // request 7 gives "Notification 11 merged from request 7".
        Object woId = DBUtilities.getInstance().getResultObject("Notify_WorkOrder", new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), notificationId, 0), "WORKORDERID");
        WorkOrderUtil.getInstance().addWOHistory(userId, (Long) woId, "MERGE", "Notification " + notificationId + " merged from request " + mergedWoId);
    }

    /** Removes the deleted notification's attachment rows and records the delete in the request's history. */
    public void postDeleteActions(Long woId, NotificationBean oldBean) throws Exception
    {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RequestAttachment", "NOTIFICATIONID"), oldBean.getNotificationID(), 0));
        // The history entry is written as the user that ServiceDeskUtil reports, with the old
        // subject, or null when the bean had none.
        WorkOrderUtil.getInstance().addWOHistory(ServiceDeskUtil.getInstance().getUserId(), woId, "DELETE_NOTIFICATION", oldBean.optString("subject", null));
    }
}
