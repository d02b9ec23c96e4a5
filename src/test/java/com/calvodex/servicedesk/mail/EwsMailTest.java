/*
 * Runs the mail-fetch, error-folder, recount and sample-mail jobs over EWS against an
 * EwsReplacementServer. A new server starts on a free port before every test and is stopped after
 * it. Each start re-points server 1's MailServerSettings row at that port, so no test sees another
 * test's URL. add builds raw RFC 822 text and places it straight into a named server folder, and
 * the assertions read the same static ews field. After all tests the row goes back to IMAP with
 * MIME processing off, so later classes see the base setup.
 */
package com.calvodex.servicedesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.replacement.ews.EwsReplacementServer;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The EWS jobs through the real ews-java-api client against a fresh EWS replacement server per test.
 */
public class EwsMailTest extends MailTestBase
{
    /**
     * Static so the static helper add can reach it; it is reassigned before each test.
     */
    static EwsReplacementServer ews;

    @BeforeEach
    void startEws() throws Exception
    {
        // Port 0 lets the server pick a free port, which getPort then reads back for the URL.
        ews = EwsReplacementServer.start(0);
        // The error-folder test and moveMailsToInbox need this folder to exist on the server.
        ews.addFolder("ErrorFolder");
        update("MailServerSettings", "SERVERID", 1L, "PROTOCOL", "ews", "URL", "http://127.0.0.1:" + ews.getPort() + "/EWS/Exchange.asmx");
    }

    @AfterEach
    void stopEws()
    {
        ews.stop();
    }

    @AfterAll
    static void backToImap() throws Exception
    {
        update("MailServerSettings", "SERVERID", 1L, "PROTOCOL", "imap");
        useMime(false);
    }

    static void useMime(boolean on) throws Exception
    {
        // Toggles the GlobalConfig switch that decides whether EWS mails are processed from their
        // MIME content; the fetch test runs once each way.
        update("GlobalConfig", "PARAMETER", "PROCESS_EWS_USING_MIME", "PARAMVALUE", String.valueOf(on));
    }

    static void add(String folder, String messageId, String headersAndBody) throws Exception
    {
        // Every mail gets the same sender, recipient and Date header, so headersAndBody supplies
        // only the Subject, any extra headers and the body, and must itself end the headers with a
        // blank line.
        String raw = "From: \"Ann\" <ann@example.com>\nTo: support@servicedesk.local\nMessage-ID: " + messageId
                + "\nDate: Mon, 14 Dec 2026 10:00:00 +0000\nMIME-Version: 1.0\n" + headersAndBody;
        ews.addMail(folder, raw.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void fetchMakesRequestsAndConversationsMarksReadAndSoftDeletes() throws Exception
    {
        // Each pass uses its own Message-IDs, so the second pass makes a fresh request rather than
        // matching the first.
        for (boolean mime : new boolean[]{true, false})
        {
            useMime(mime);
            String id = "<ews-" + mime + "@x>";
            // The HTML part references an inline image by Content-ID, and a separate text file is
            // attached; both become request attachments, hence the count of 2 below.
            add("Inbox", id, "Subject: Printer broken\nContent-Type: multipart/mixed; boundary=B\n\n--B\nContent-Type: text/html\n\n"
                    + "<p>Broken <img src=\"cid:i1@x\"></p>\n--B\nContent-Type: image/png\nContent-ID: <i1@x>\nContent-Transfer-Encoding: base64\n\niVBORw0K\n"
                    + "--B\nContent-Type: text/plain\nContent-Disposition: attachment; filename=\"log.txt\"\n\nerror 42\n--B--\n");
            // In-Reply-To points at the first mail, so this one must join that request rather than
            // open a new one.
            add("Inbox", "<ews-re-" + mime + "@x>", "Subject: Re: Printer broken\nIn-Reply-To: " + id + "\n\nStill.\n");
            fetch();
            Row request = MailFetchTest.request(id);
            assertEquals("Printer broken", request.get("TITLE"));
            assertEquals(2, DataAccessUtil.getInstance().get("RequestAttachment", new Criteria(Column.getColumn("RequestAttachment", "WORKORDERID"), request.get("WORKORDERID"), 0)).size("RequestAttachment"));
            assertEquals(request.get("WORKORDERID"), MailFetchTest.request("<ews-re-" + mime + "@x>").get("WORKORDERID"));
            // Processed mails leave the inbox on each pass.
            assertEquals(0, ews.count("Inbox"));
        }
        // Two mails per pass over two passes gives four, all soft-deleted into the recoverable
        // deletions folder rather than purged.
        assertEquals(4, ews.count("Deletions"));
        // Binds through the fetcher's own EWS connection to check that the deleted mails had been
        // marked read before deletion.
        Folder deleted = Folder.bind(MailUtilities.getInstance().getIncomingConnectionMap(true, "ews").getExchangeServiceObject(),
                WellKnownFolderName.RecoverableItemsDeletions, PropertySet.FirstClassProperties);
        assertEquals(0, deleted.getUnreadCount());
    }

    @Test
    public void failingMailMovesToErrorFolder() throws Exception
    {
        useMime(true);
        add("Inbox", "<ews-err@x>", MailErrorTest.BROKEN);
        fetch();
        assertEquals(1, ews.count("ErrorFolder"));
        assertEquals(0, ews.count("Inbox") + ews.count("Deletions"));
        assertTrue(adminMails().contains("Exception - Mail moved from Inbox to Error folder"));
    }

    @Test
    public void moveMailsToInboxRecounts() throws Exception
    {
        // While the error folder is still empty the call fails with code 401.
        assertEquals(401, MailAdminTest.code(() -> MailFetcher.getFetcherClass().moveMailsToInbox()));
        add("ErrorFolder", "<ews-stuck-1@x>", "Subject: Stuck 1\n\nbody\n");
        add("ErrorFolder", "<ews-stuck-2@x>", "Subject: Stuck 2\n\nbody\n");
        add("Inbox", "<ews-waiting@x>", "Subject: Waiting\n\nbody\n");
        // The inbox figure is the total after the move, so the mail already waiting is counted
        // with the two moved back: 2 + 1 = 3.
        HashMap<String, Integer> counts = MailFetcher.getFetcherClass().moveMailsToInbox();
        assertEquals(3, counts.get("inbox"));
        assertEquals(0, counts.get("errorFolder"));
        assertEquals(3, ews.count("Inbox"));
    }

    @Test
    public void sampleMail() throws Exception
    {
        // An empty inbox gives code 407.
        assertEquals(407, MailAdminTest.code(() -> MailFetcher.getFetcherClass("ews", null).getSampleMail()));
        add("Inbox", "<ews-s1@x>", "Subject: Oldest\n\nbody\n");
        add("Inbox", "<ews-s2@x>", "Subject: Newer\n\nbody\n");
        // The sample call runs with user 2 set on the current thread.
        MDHThreadLocal.setUserId(2L);
        HashMap<String, String> sample = MailFetcher.getFetcherClass("ews", null).getSampleMail();
        // The first mail added is returned, not the newer one, and the sent date comes back as
        // day/month/year hours:minutes.
        assertEquals("Oldest", sample.get("subject"));
        assertEquals("ann@example.com", sample.get("fromAddress"));
        assertEquals("14/12/2026 10:00", sample.get("sentDate"));
    }
}
