/*
 * Processes one fetched mail from start to end. It resolves or creates the sender's account, then
 * looks for an earlier request through the In-Reply-To header and then the References header. It
 * either adds a conversation to that request or creates a new request, both through the v3 API as
 * the sender. Every mail with a Message-ID is then recorded in MailMessageIds against its request,
 * which is what later replies are matched on. Any failure leaves as a FetcherException.
 */
package com.adventnet.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handler.APIRequestProcessor;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailPropertyLoader;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.FetcherException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Turns a fetched mail into service-desk work: a reply to a stored Message-ID becomes a conversation
 * on that request, any other mail a new request whose requester is the sender (an unknown sender
 * gets a requester account).
 */
public class MailProcessor
{
    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());
    private static MailProcessor instance = new MailProcessor();
    /**
     * Pulls each angle-bracketed id from a header, e.g. "<a@x> <b@y>" yields "<a@x>" and then
     * "<b@y>"; the brackets stay part of the id compared with MESSAGEID.
     */
    private static final Pattern MESSAGE_ID = Pattern.compile("<[^>]+>");

    public static MailProcessor getInstance()
    {
        return instance;
    }

    public void processEMail(MailScheduleBean scheduleBean) throws FetcherException
    {
        IncomingMail mail = scheduleBean.getIncomingMail();
        try
        {
            MailPropertyLoader.getInstance().loadProperties(scheduleBean);
            // mail.userId must be set before either branch below, because call() sends every v3
            // request as this user and addConversation compares it with the request's requester.
            mail.userId = getRequester(mail);
            // A bounce (from a mailer-daemon or postmaster, or a delivery-status report) is stored but never reopens a request.
            String contentType = String.valueOf(mail.getAllHeaders().get("content-type")).toLowerCase();
            mail.isBouncedMail = String.valueOf(mail.getFromAddress()).matches("(mailer-daemon|postmaster)(@.*)?") || contentType.contains("multipart/report");
            Long woId = findRequest(mail.getInReplyTo());
            // References are tried only when In-Reply-To names no stored id and the mail allows
            // the check.
            if (woId == null && mail.canCheckReferencesAgainstNotification)
            {
                woId = findRequest(mail.getReferencesHeader());
            }
            Long notificationId = null;
            if (woId != null)
            {
                notificationId = addConversation(woId, mail);
            }
            else
            {
                woId = addRequest(mail);
            }
            // A new request records a null NOTIFICATIONID and a reply records its conversation's
            // id, so a later reply to either mail finds the same request.
            if (mail.getMessageId() != null)
            {
                Row row = new Row("MailMessageIds");
                row.set("MESSAGEID", mail.getMessageId());
                row.set("WORKORDERID", woId);
                row.set("NOTIFICATIONID", notificationId);
                add(row);
            }
            logger.log(Level.INFO, "Mail {0} stored on request {1} (conversation {2})", new Object[]{mail.getMessageId(), woId, notificationId});
        }
        catch (FetcherException ex)
        {
            // A FetcherException passes through unchanged; any other exception is wrapped, so
            // callers only ever see this one type.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new FetcherException("Failed to process the mail: " + ex.getMessage(), ex);
        }
    }

    private Long getRequester(IncomingMail mail) throws Exception
    {
        String email = mail.getFromAddress();
        Long userId = (Long) DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "EMAILID"), email, 2), "ACCOUNT_ID");
        if (userId == null)
        {
            Row account = new Row("AaaAccount");
            account.set("LOGINNAME", email);
            account.set("FIRSTNAME", mail.getSenderName() != null ? mail.getSenderName() : email.replaceAll("@.*", ""));
            account.set("EMAILID", email);
            account.set("USERTYPE", "Requester");
            // The new ACCOUNT_ID is read from the DataObject the store returns, which carries the
            // generated value.
            userId = add(account).getFirstRow("AaaAccount").getLong("ACCOUNT_ID");
            mail.processMailFromNewUser = true;
            logger.log(Level.INFO, "Requester account {0} created for {1}", new Object[]{userId, email});
        }
        return userId;
    }

    /**
     * The request of the first Message-ID in the header that is stored in MailMessageIds.
     */
    private Long findRequest(String header)
    {
        // A null header is treated as empty, so it yields null without a query; after that, one
        // query runs per id until one matches.
        Matcher matcher = MESSAGE_ID.matcher(header == null ? "" : header);
        while (matcher.find())
        {
            Object woId = DBUtilities.getInstance().getResultObject("MailMessageIds", new Criteria(Column.getColumn("MailMessageIds", "MESSAGEID"), matcher.group(), 0), "WORKORDERID");
            if (woId != null)
            {
                return (Long) woId;
            }
        }
        return null;
    }

    private Long addRequest(IncomingMail mail) throws Exception
    {
        // A null or empty subject is stored as "(no subject)"; the description is the mail's HTML
        // content.
        JSONObject request = new JSONObject().put("subject", mail.subject == null || mail.subject.isEmpty() ? "(no subject)" : mail.subject)
                .put("description", mail.htmlContent).put("requester", new JSONObject().put("id", mail.userId));
        Long woId = call("POST", "/requests", new JSONObject().put("request", request), mail, new HashMap<String, Object>(), "request");
        // Attachments are added only once the request exists, because they need its id.
        WorkOrderUtil.getInstance().addAttachments(woId, null, mail);
        return woId;
    }

    private Long addConversation(Long woId, IncomingMail mail) throws Exception
    {
        NotificationTransientObject transientObject = new NotificationTransientObject();
        transientObject.setIsFromConversationMail(true);
        // The listener leaves conversation mail to this caller: as for API calls, the requester's conversation reopens the
        // request, and the request's group is the queue. The request is handed on so the listener does not load it again.
        WorkOrder woBean = (WorkOrder) WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(woId);
        transientObject.setParentBean(woBean);
        // Only the request's own requester reopens it; a reply from anyone else is added without
        // the reopen flag.
        transientObject.setReOpenFlag(mail.userId.equals(woBean.getRequesterID()));
        transientObject.setQueueId(woBean.getGroupID());
        HashMap<String, Object> mailProperties = new HashMap<String, Object>();
        mailProperties.put("incomingMail", mail);
        transientObject.setRequestMailProperties(mailProperties);
        HashMap<String, Object> transientValues = new HashMap<String, Object>();
        transientValues.put("NOTIFICATION_TRANSIENT_OBJECT", transientObject);
        JSONObject notification = new JSONObject().put("type", "conversation").put("subject", mail.subject).put("description", mail.htmlContent);
        return call("POST", "/requests/" + woId + "/notifications", new JSONObject().put("request_notification", notification), mail, transientValues, "request_notification");
    }

    /**
     * One v3 call as the sender, past the authorization check (the mail is the system's input); the id of the added entity.
     */
    private Long call(String method, String path, JSONObject input, IncomingMail mail, HashMap<String, Object> transientValues, String key) throws Exception
    {
        // The flag goes into the caller's map, so this call changes transientValues.
        transientValues.put("SKIP_AUTHORIZATION", Boolean.TRUE);
        JSONObject response = APIRequestProcessor.process(method, path, input, mail.userId, transientValues);
        // Any status other than "success" in response_status, including an absent status field,
        // becomes a FetcherException that carries the status object.
        if (!"success".equals(response.getJSONObject("response_status").optString("status")))
        {
            throw new FetcherException(method + " " + path + " failed: " + response.get("response_status"), null);
        }
        // The id is read as text first, so a numeric id and a string id both convert, e.g.
        // {"request":{"id":123}} gives 123L.
        return Long.valueOf(String.valueOf(response.getJSONObject(key).get("id")));
    }

    /**
     * Wraps one row in a new DataObject and adds it; callers read generated columns from the
     * DataObject that comes back.
     */
    private DataObject add(Row row) throws Exception
    {
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        return DataAccessUtil.getInstance().add(dataObject);
    }
}
