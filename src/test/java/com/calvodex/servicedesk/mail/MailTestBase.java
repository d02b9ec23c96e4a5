/*
 * Shared setup for the mail tests: one GreenMail server and one IMAP Store logged in as the
 * support user live for the whole test class, and an ErrorFolder is created up front. Before each
 * test the portal and user thread-locals are set to 1, the server, error-folder and schedule rows
 * are rewritten to a known state, and all mailboxes are purged. Tests then deliver raw mails, call
 * fetch, and inspect folders through subjects or outgoing mail through adminMails.
 */
package com.calvodex.servicedesk.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * GreenMail on 127.0.0.1 (IMAP 3143, POP3 3110, SMTP 3025) with the support mailbox, and the settings each test starts from.
 */
public abstract class MailTestBase
{
    static GreenMail greenMail;
    static GreenMailUser support;
    /**
     * Kept open between tests so subjects can read any folder, ErrorFolder included, without
     * logging in again.
     */
    static Store store;

    @BeforeAll
    static void startMail() throws Exception
    {
        greenMail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
        greenMail.start();
        support = greenMail.setUser("support@servicedesk.local", "support", "support");
        store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", 3143, "support", "support");
        // The folder must exist before a fetch that moves failing mails there; the MailErrorFolder
        // row written in reset names it.
        store.getFolder("ErrorFolder").create(Folder.HOLDS_MESSAGES);
    }

    @AfterAll
    static void stopMail() throws Exception
    {
        store.close();
        greenMail.stop();
    }

    @BeforeEach
    void reset() throws Exception
    {
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(1L);
        // Rewritten before every test so that a test changing protocol, port or error-folder
        // settings does not carry them into the next.
        update("MailServerSettings", "SERVERID", 1L, "PROTOCOL", "imap", "PORT", 3143);
        update("MailErrorFolder", "SERVERID", 1L, "ISENABLED", true, "THRESHOLD", 50L, "FOLDERNAME", "ErrorFolder", "STOPFETCHING", true);
        update("MailFetchingSchedule", "SCHEDULEID", 1L, "ISRUNNING", true);
        greenMail.purgeEmailFromAllMailboxes();
    }

    /**
     * columnValues holds column name and value pairs, so update("MailFetchingSchedule",
     * "SCHEDULEID", 1L, "ISRUNNING", true) sets ISRUNNING to true on the row whose SCHEDULEID is
     * 1; an odd count fails when the missing value is read.
     */
    static void update(String table, String keyColumn, Object key, Object... columnValues) throws Exception
    {
        UpdateQuery query = new UpdateQueryImpl(table);
        for (int i = 0; i < columnValues.length; i += 2)
        {
            query.setUpdateColumn((String) columnValues[i], columnValues[i + 1]);
        }
        query.setCriteria(new Criteria(Column.getColumn(table, keyColumn), key, 0));
        DataAccessUtil.getInstance().update(query);
    }

    static void deliver(String from, String messageId, String headersAndBody) throws Exception
    {
        // Unlike MailParsingTest, the raw text is encoded as UTF-8, so non-Latin characters in
        // headersAndBody arrive as UTF-8 bytes.
        String raw = "From: " + from + "\nTo: support@servicedesk.local\nMessage-ID: " + messageId + "\nMIME-Version: 1.0\n" + headersAndBody;
        support.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8))));
    }

    static void fetch() throws Exception
    {
        MailFetcher.getFetcherClass().startFetching();
        // The portal id is set to 1 again after the fetch, so the test's own database calls run
        // for portal 1 whatever the fetch left in the thread-local.
        MDHThreadLocal.setHelpdeskId(1L);
    }

    static List<String> subjects(String folderName) throws Exception
    {
        Folder folder = store.getFolder(folderName);
        folder.open(Folder.READ_ONLY);
        List<String> subjects = new ArrayList<String>();
        for (Message m : folder.getMessages())
        {
            subjects.add(m.getSubject());
        }
        // Closing with false leaves the folder's messages unexpunged.
        folder.close(false);
        return subjects;
    }

    /**
     * Subject and body of the mail-fetching mails (their subjects name mail) sent to the administrator
     * since the last purge.
     */
    static List<String> adminMails(boolean withBody) throws Exception
    {
        List<String> mails = new ArrayList<String>();
        for (MimeMessage m : greenMail.getReceivedMessagesForDomain("administrator@servicedesk.local"))
        {
            if (m.getSubject().toLowerCase().contains("mail"))
            {
                // With withBody the content object's string form is appended right after the
                // subject, with no separator.
                mails.add(m.getSubject() + (withBody ? m.getContent() : ""));
            }
        }
        return mails;
    }

    static List<String> adminMails() throws Exception
    {
        return adminMails(false);
    }
}
