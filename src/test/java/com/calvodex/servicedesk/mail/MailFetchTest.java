/*
 * Runs whole fetches over IMAP and POP3, then checks the work orders, requester accounts,
 * attachments, conversations and history rows they leave. value and request are also used by the
 * EWS and Graph tests to find the work order a Message-ID was recorded under. The IMAP test builds
 * on one request across three runs. The first run creates it, the second adds replies matched by
 * In-Reply-To and References plus a duplicate, and the third adds a delivery report.
 */
package com.calvodex.servicedesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * Job 1: one fetch run over IMAP and over POP3.
 */
public class MailFetchTest extends MailTestBase
{
    /**
     * Reads one column of the row whose key column equals key.
     */
    static Object value(String table, String column, Object key, String result)
    {
        return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, column), key, 0), result);
    }

    static Row request(String messageId) throws Exception
    {
        // Maps the Message-ID to its WORKORDERID through MailMessageIds, then loads that WorkOrder
        // row, so the mail must already have been recorded.
        return DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), value("MailMessageIds", "MESSAGEID", messageId, "WORKORDERID"), 0)).getFirstRow("WorkOrder");
    }

    @Test
    public void imapFetchMakesRequestsAndConversations() throws Exception
    {
        deliver("\"Nina New\" <Nina.New@Example.com>", "<f-1@x>", "Subject: Printer\nContent-Type: multipart/mixed; boundary=B\n\n--B\nContent-Type: text/html\n\n"
                + "<p>Broken <img src=\"cid:i1@x\"></p>\n--B\nContent-Type: image/png\nContent-ID: <i1@x>\nContent-Transfer-Encoding: base64\n\niVBORw0K\n"
                + "--B\nContent-Type: text/plain\nContent-Disposition: attachment; filename=\"log.txt\"\n\nerror 42\n--B--\n");
        fetch();
        Row request = request("<f-1@x>");
        assertEquals("Printer", request.get("TITLE"));
        // The new requester's account email is stored lowercased.
        assertEquals("nina.new@example.com", value("AaaAccount", "ACCOUNT_ID", request.get("REQUESTERID"), "EMAILID"));
        // The inline image and log.txt both become attachments.
        assertEquals(2, DataAccessUtil.getInstance().get("RequestAttachment", new Criteria(Column.getColumn("RequestAttachment", "WORKORDERID"), request.get("WORKORDERID"), 0)).size("RequestAttachment"));
        assertTrue(subjects("INBOX").isEmpty());
        // Assigned and set to status 3 so that the next reply can show reopening.
        update("WorkOrder", "WORKORDERID", request.get("WORKORDERID"), "QUEUEID", 1L, "OWNERID", 3L, "STATUSID", 3L);

        // A folded In-Reply-To header.
        deliver("nina.new@example.com", "<f-2@x>", "Subject: Re: Printer\nIn-Reply-To:\n <f-1@x>\n\nStill broken\n");
        // Only the second References entry is known, and it is itself a reply, so matching goes
        // through the earlier conversation's Message-ID.
        deliver("nina.new@example.com", "<f-3@x>", "Subject: Re: Re: Printer\nReferences: <zz@x>,\n <f-2@x>\n\nAnd now?\n");
        // A duplicate Message-ID, which must not add a second MailMessageIds row.
        deliver("nina.new@example.com", "<f-1@x>", "Subject: Printer\n\nsame mail again\n");
        // The outgoing server address is changed for this run so that the From check below can
        // tell the group's address from the server's.
        update("MailServerSettings", "SERVERID", 2L, "EMAILADDRESS", "outgoing@servicedesk.local");
        fetch();
        // Restored straight away so that other tests see the usual setting.
        update("MailServerSettings", "SERVERID", 2L, "EMAILADDRESS", "support@servicedesk.local");
        for (String id : new String[]{"<f-2@x>", "<f-3@x>"})
        {
            assertEquals(request.get("WORKORDERID"), request(id).get("WORKORDERID"));
            Object notificationId = value("MailMessageIds", "MESSAGEID", id, "NOTIFICATIONID");
            assertEquals("conversation", value("RequestNotification", "NOTIFICATIONID", notificationId, "NOTIFICATIONTYPE"));
        }
        // The repeated first Message-ID was recorded only once.
        assertEquals(1, DataAccessUtil.getInstance().get("MailMessageIds", new Criteria(Column.getColumn("MailMessageIds", "MESSAGEID"), "<f-1@x>", 0)).size("MailMessageIds"));
        assertTrue(subjects("INBOX").isEmpty());
        // The requester's reply reopened the Resolved request and was mailed to the technician from the group's address.
        assertEquals(1L, request("<f-1@x>").get("STATUSID"));
        Criteria reopens = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), request.get("WORKORDERID"), 0).and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "REOPEN", 0));
        assertEquals(1, DataAccessUtil.getInstance().get("WorkOrderHistory", reopens).size("WorkOrderHistory"));
        MimeMessage toTechnician = greenMail.getReceivedMessagesForDomain("technician@servicedesk.local")[0];
        assertEquals("support@servicedesk.local", toTechnician.getFrom()[0].toString());

        // Back to status 3 so that the delivery report can show it does not reopen the request.
        update("WorkOrder", "WORKORDERID", request.get("WORKORDERID"), "STATUSID", 3L);
        // A multipart/report delivery-status mail replying to the request.
        deliver("nina.new@example.com", "<f-4@x>", "Subject: Undelivered\nIn-Reply-To: <f-1@x>\nContent-Type: multipart/report; report-type=delivery-status; boundary=R\n\n"
                + "--R\nContent-Type: text/plain\n\nDelivery failed\n--R\nContent-Type: message/delivery-status\n\nStatus: 5.0.0\n--R--\n");
        fetch();
        assertEquals("conversation", value("RequestNotification", "NOTIFICATIONID", value("MailMessageIds", "MESSAGEID", "<f-4@x>", "NOTIFICATIONID"), "NOTIFICATIONTYPE"));
        // The report is stored as a conversation but leaves the status at 3 and adds no second
        // reopen.
        assertEquals(3L, request("<f-1@x>").get("STATUSID"));
        assertEquals(1, DataAccessUtil.getInstance().get("WorkOrderHistory", reopens).size("WorkOrderHistory"));
    }

    @Test
    public void referencesIgnoredWhenSettingOff() throws Exception
    {
        deliver("ann@example.com", "<r-1@x>", "Subject: First\n\nhello\n");
        fetch();
        // Setting CHECK_REFERENCES to false in GlobalConfig turns off matching by References.
        Row setting = new Row("GlobalConfig");
        setting.set("CATEGORY", "EMAIL_PROCESSING");
        setting.set("PARAMETER", "CHECK_REFERENCES");
        setting.set("PARAMVALUE", "false");
        WritableDataObject dobj = new WritableDataObject();
        dobj.addRow(setting);
        DataAccessUtil.getInstance().add(dobj);
        // Only References links this mail, so with the setting off it opens its own request.
        deliver("ann@example.com", "<r-2@x>", "Subject: Re: First\nReferences: <r-1@x>\n\nagain\n");
        fetch();
        // Removed before the assertion so that a failing assertion cannot leave the setting behind
        // for other tests.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CHECK_REFERENCES", 0));
        assertNotEquals(request("<r-1@x>").get("WORKORDERID"), request("<r-2@x>").get("WORKORDERID"));
    }

    @Test
    public void pop3Fetch() throws Exception
    {
        // Switches server 1 to POP3 on its own port.
        update("MailServerSettings", "SERVERID", 1L, "PROTOCOL", "pop3", "PORT", 3110);
        deliver("requester@servicedesk.local", "<p-1@x>", "Subject: Over POP3\n\nhello\n");
        fetch();
        // The sender maps to the existing requester id 4.
        assertEquals(4L, request("<p-1@x>").get("REQUESTERID"));
        assertTrue(subjects("INBOX").isEmpty());
    }
}
