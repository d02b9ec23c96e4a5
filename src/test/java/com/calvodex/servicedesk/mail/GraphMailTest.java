/*
 * Drives fetch runs, error handling, moving mails back from the error folder and the sample mail
 * over Microsoft Graph through the real client. The GraphReplacementServer behind it starts per
 * test on a free port and records every request line it receives. Tests check both the database
 * rows and those recorded requests, which count tallies by prefix. The last two tests bypass the
 * scheduler: load lists the inbox through the fetcher's Graph client and runs MailPropertyLoader
 * on one message. They show which fields depend on the expand and select the listing used. After
 * each test server 1 goes back to IMAP.
 */
package com.calvodex.servicedesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.replacement.graph.GraphReplacementServer;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailPropertyLoader;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.microsoft.graph.models.Message;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Mail over Microsoft Graph through the real client against the Graph replacement: a fetch run, a failing
 * mail, moving the error folder back, the sample mail; then the Graph loader's branches.
 */
public class GraphMailTest extends MailTestBase
{
    /**
     * The expand clause the fetcher is expected to send: attachments plus two single-value
     * extended properties. fetchRun checks that the listing URL carries it verbatim, and the
     * loader tests either use it or leave the properties out.
     */
    static final String EXPAND = "attachments,singleValueExtendedProperties($filter=id eq 'String 0x007D' or id eq 'LONG 0x0E08')";
    /**
     * Per instance, and JUnit's default lifecycle gives each test method a fresh instance and
     * server.
     */
    GraphReplacementServer graph;
    /**
     * Byte length of the last raw mail passed to add, compared later against the loaded mail size.
     */
    int lastSize;

    @BeforeEach
    void startGraph() throws Exception
    {
        graph = GraphReplacementServer.start(0);
        graph.addFolder("ErrorFolder");
        update("MailServerSettings", "SERVERID", 1L, "PROTOCOL", "graph", "URL", "http://127.0.0.1:" + graph.getPort() + "/v1.0", "TOKEN", "t0ken");
    }

    @AfterEach
    void stopGraph() throws Exception
    {
        graph.stop();
        update("MailServerSettings", "SERVERID", 1L, "PROTOCOL", "imap");
    }

    String add(String folder, String messageId, String headersAndBody) throws Exception
    {
        // CRLF line ends, and a mixed-case sender so tests can tell where the address is
        // lowercased and where it is kept.
        String raw = "From: \"Ann\" <Ann@Example.com>\r\nTo: support@servicedesk.local\r\nMessage-ID: " + messageId + "\r\nMIME-Version: 1.0\r\n" + headersAndBody;
        lastSize = raw.getBytes(StandardCharsets.UTF_8).length;
        // Returns the message id the server assigned, which the tests need to build expected
        // request paths.
        return graph.addMail(folder, raw.getBytes(StandardCharsets.UTF_8));
    }

    static FetcherConnectionMap connect() throws Exception
    {
        return MailUtilities.getInstance().getIncomingConnectionMap(true, "graph");
    }

    long count(String request)
    {
        // Counts recorded request lines, such as "DELETE /v1.0/me/messages/", that start with the
        // given prefix.
        return graph.getRequests().stream().filter(r -> r.startsWith(request)).count();
    }

    @Test
    public void fetchRun() throws Exception
    {
        add("Inbox", "<g-1@x>", "Subject: Graph printer\r\n\r\nIt jams\r\n");
        add("Inbox", "<g-2@x>", "Subject: Re: Graph printer\r\nIn-Reply-To: <g-1@x>\r\n\r\nStill jams\r\n");
        // Only this mail asks for a read receipt, so it is the only one expected to be patched to
        // read.
        String receipt = add("Inbox", "<g-3@x>", "Subject: Receipt\r\nDisposition-Notification-To: ann@example.com\r\n\r\nRead me\r\n");
        fetch();
        Object requestId = MailFetchTest.request("<g-1@x>").get("WORKORDERID");
        assertEquals("Graph printer", MailFetchTest.request("<g-1@x>").get("TITLE"));
        assertEquals(requestId, MailFetchTest.request("<g-2@x>").get("WORKORDERID"));
        Object conversation = MailFetchTest.value("MailMessageIds", "MESSAGEID", "<g-2@x>", "NOTIFICATIONID");
        assertEquals("conversation", MailFetchTest.value("RequestNotification", "NOTIFICATIONID", conversation, "NOTIFICATIONTYPE"));
        // The receipt mail has its own subject and no reply headers, so it opens a separate
        // request.
        assertNotEquals(requestId, MailFetchTest.request("<g-3@x>").get("WORKORDERID"));
        assertEquals(0L, connect().getPendingCount());
        // Exactly one PATCH: the other two mails are deleted without first being marked read.
        assertEquals(List.of("PATCH /v1.0/me/messages/" + receipt + " {\"isRead\":true}"), graph.getRequests().stream().filter(r -> r.startsWith("PATCH")).toList());
        // All three processed mails are deleted, one DELETE each.
        assertEquals(3, count("DELETE /v1.0/me/messages/"));
        // The listing asks for the top 3 messages, here the same as the number waiting, ordered by
        // creation time.
        assertTrue(graph.getRequests().contains("GET /v1.0/me/mailFolders/Inbox/messages?$top=3&$expand=" + EXPAND + "&$orderby=createdDateTime&$select=" + GraphUtil.getAllSelect()));
    }

    @Test
    public void brokenAttachedMailStillMakesRequest() throws Exception
    {
        // The attached message/rfc822 declares a multipart body that never contains a boundary
        // line.
        add("Inbox", "<g-fwd@x>", "Subject: Fwd: broken\r\nContent-Type: multipart/mixed; boundary=O\r\n\r\n--O\r\nContent-Type: text/plain\r\n\r\nsee below\r\n"
                + "--O\r\nContent-Type: message/rfc822\r\nContent-Disposition: attachment\r\n\r\nSubject: Broken\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=B\r\n\r\nno boundary line\r\n--O--\r\n");
        fetch();
        assertEquals("Fwd: broken", MailFetchTest.request("<g-fwd@x>").get("TITLE"));
        // The broken inner mail does not send the outer mail to the error folder.
        assertEquals(0L, connect().getErrorMailsCount());
    }

    @Test
    public void failingMailMovesToErrorFolder() throws Exception
    {
        // Added without the add helper so that it has no From header, which makes processing fail.
        graph.addMail("Inbox", "To: support@servicedesk.local\r\nMessage-ID: <g-err@x>\r\nSubject: No sender\r\n\r\nbody\r\n".getBytes(StandardCharsets.UTF_8));
        fetch();
        FetcherConnectionMap map = connect();
        assertEquals(0L, map.getPendingCount());
        assertEquals(1L, map.getErrorMailsCount());
        // A failed mail is moved, never deleted.
        assertEquals(0, count("DELETE"));
        assertEquals(List.of("Exception - Mail moved from Inbox to Error folder"), adminMails());
    }

    @Test
    public void moveMailsToInboxWithRecount() throws Exception
    {
        // The error folder is still empty, so the call fails with code 401.
        assertEquals(401, assertThrows(MailException.class, () -> MailFetcher.getFetcherClass().moveMailsToInbox()).getErrorCode());
        for (int i = 0; i < 12; i++)
        {
            add("ErrorFolder", "<g-stuck-" + i + "@x>", "Subject: Stuck " + i + "\r\n\r\nbody\r\n");
        }
        // The connection is taken before the new inbox mail arrives, so its pending count predates
        // that mail.
        FetcherConnectionMap map = connect();
        add("Inbox", "<g-new@x>", "Subject: Arrived meanwhile\r\n\r\nbody\r\n");
        // The result is counted after the move: 12 moved back plus 1 that arrived meanwhile gives
        // 13, not the 12 the earlier map knew of.
        HashMap<String, Integer> counts = MailFetcher.getFetcherClass().moveMailsToInbox(map);
        assertEquals(13, counts.get("inbox"));
        assertEquals(0, counts.get("errorFolder"));
        // One POST per moved message.
        assertEquals(12, count("POST /v1.0/me/messages/"));
        assertEquals(13L, connect().getPendingCount());
    }

    @Test
    public void sampleMail() throws Exception
    {
        // An empty inbox gives code 407.
        assertEquals(407, assertThrows(MailException.class, () -> MailFetcher.getFetcherClass("graph", null).getSampleMail()).getErrorCode());
        add("Inbox", "<g-s1@x>", "Subject: Sample\r\nDate: Mon, 14 Dec 2026 10:00:00 +0000\r\n\r\nbody\r\n");
        add("Inbox", "<g-s2@x>", "Subject: Later\r\n\r\nbody\r\n");
        MDHThreadLocal.setUserId(2L);
        HashMap<String, String> sample = MailFetcher.getFetcherClass("graph", null).getSampleMail();
        assertEquals("Sample", sample.get("subject"));
        // Unlike the loader, the sample keeps the sender's original case.
        assertEquals("Ann@Example.com", sample.get("fromAddress"));
        assertEquals("14/12/2026 10:00", sample.get("sentDate"));
        // Port 1 on loopback gets no answer, so connecting fails with 406.
        update("MailServerSettings", "SERVERID", 1L, "URL", "http://127.0.0.1:1/v1.0");
        MailException noServer = assertThrows(MailException.class, () -> MailFetcher.getFetcherClass("graph", null).getSampleMail());
        assertEquals(406, noServer.getErrorCode());
    }

    IncomingMail load(String id, String select, String expand) throws Exception
    {
        FetcherConnectionMap map = connect();
        // Takes the first message of the first page, so the inbox must hold only the mail under
        // test.
        Message message = map.getGraphClientObject().me().mailFolders("Inbox").messages().buildRequest().select(select).expand(expand).get().getCurrentPage().get(0);
        MailScheduleBean bean = new MailScheduleBean();
        bean.setConnectionMap(map);
        // The loader fills this IncomingMail in place, and the bean's copy is read back
        // afterwards.
        bean.setIncomingMail(new IncomingMail(message));
        MailPropertyLoader.getInstance().loadProperties(bean);
        return bean.getIncomingMail();
    }

    @Test
    public void loaderHeadersBodyAndAttachments() throws Exception
    {
        // Covers an encoded-word subject, named and bare Cc addresses, folded In-Reply-To and
        // References, custom headers, an HTML part with an inline image, a text attachment and a
        // forwarded mail.
        String id = add("Inbox", "<g-l1@x>", "Subject: =?UTF-8?B?w6l0w6k=?=\r\nCc: Bob <Bob@x.org>, c@x.org\r\nReply-To: help@x.org\r\n"
                + "In-Reply-To:\r\n <g-0@x>\r\nReferences: <r1@x>,\r\n <g-0@x>\r\nX-Mailer: Mailer 9\r\nX-Priority: 2\r\nDate: Mon, 14 Dec 2026 10:00:00 +0000\r\n"
                + "Content-Type: multipart/mixed; boundary=B\r\n\r\n"
                + "--B\r\nContent-Type: multipart/related; boundary=R\r\n\r\n"
                + "--R\r\nContent-Type: text/html\r\n\r\n<p>Hi <img src=\"cid:img1@x\"></p>\r\n"
                + "--R\r\nContent-Type: image/png\r\nContent-ID: <img1@x>\r\nContent-Transfer-Encoding: base64\r\n\r\niVBORw0K\r\n--R--\r\n"
                + "--B\r\nContent-Type: text/plain; name=log.txt\r\nContent-Disposition: attachment; filename=log.txt\r\n\r\nline one\r\n"
                + "--B\r\nContent-Type: message/rfc822\r\nContent-Disposition: attachment\r\n\r\nFrom: old@x\r\nSubject: Old issue\r\n"
                + "Date: Sun, 13 Dec 2026 10:00:00 +0000\r\n\r\nold body\r\n--B--\r\n");
        IncomingMail mail = load(id, GraphUtil.getAllSelect(), EXPAND);
        // The loaded sender address is lowercased, and the display name is split off into the
        // sender name.
        assertEquals("ann@example.com", mail.getFromAddress());
        assertEquals("Ann", mail.getSenderName());
        assertEquals("support@servicedesk.local", mail.getToAddress());
        // Cc display names are dropped, and the addresses are lowercased and comma-joined.
        assertEquals("bob@x.org,c@x.org", mail.getCcAddress());
        assertEquals("help@x.org", mail.getReplyAddress());
        assertEquals("été", mail.subject);
        assertEquals("<g-l1@x>", mail.getMessageId());
        // The folded header keeps its leading whitespace, hence the trim.
        assertEquals("<g-0@x>", mail.getInReplyTo().trim());
        // References entries come back space-separated, with the comma and the fold gone.
        assertEquals("<r1@x> <g-0@x>", mail.getReferencesHeader());
        // Header names are looked up in lower case.
        assertEquals("Mailer 9", mail.getAllHeaders().get("x-mailer"));
        assertEquals("2", mail.xPriority);
        // The Date header's instant in epoch milliseconds.
        assertEquals(1797242400000L, mail.getSentDate());
        assertEquals(lastSize, mail.getMailSize());
        assertTrue(mail.htmlContent.startsWith("<p>Hi <img src=\"cid:img1@x\"></p>"));
        // The attached mail's body is merged into both the HTML, under a "Forwarded Mail" marker,
        // and the plain text.
        assertTrue(mail.htmlContent.contains("Forwarded Mail") && mail.plainTextContent.contains("old body"));
        // The inline image is saved under a generated .png file name, keyed by its cid reference.
        assertTrue(mail.inlineCidVsFileNameMap.get("cid:img1@x").endsWith(".png"));
        // The attached mail becomes a file named after its subject plus .eml.
        assertEquals(List.of("log.txt", "Old issue.eml"), mail.attachmentList);
        assertTrue(mail.hasAttachments && mail.hasInline && mail.hasHtml);
    }

    @Test
    public void loaderPlainTextAndMissingProperties() throws Exception
    {
        String id = add("Inbox", "<g-l2@x>", "Subject: plain\r\nIn-Reply-To: <g-0@x>\r\n\r\nline <1>\r\nline 2\r\n");
        // Expanding only attachments leaves out the extended properties, so the loader gets
        // neither the header block nor the size.
        IncomingMail mail = load(id, GraphUtil.getAllSelect(), "attachments");
        assertTrue(mail.hasTxt && !mail.hasHtml);
        assertTrue(mail.plainTextContent.startsWith("line <1>"));
        // Plain text is turned into HTML by escaping angle brackets and adding a br at each line
        // end.
        assertTrue(mail.htmlContent.contains("line &lt;1&gt;<br>"));
        // Null even though the raw mail has In-Reply-To, because the header block was not loaded.
        assertNull(mail.getInReplyTo());
        assertNull(mail.getCcAddress());
        assertEquals(0, mail.getMailSize());
        assertTrue(mail.getAllHeaders().isEmpty() && mail.attachmentList.isEmpty());
    }
}
