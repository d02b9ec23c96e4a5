/*
 * Exercises moving mails from the error folder back to the inbox, and reading a sample mail, over
 * the JavaMail connection, using store and deliver inherited from MailTestBase. Each error code is
 * provoked by changing one settings row and is read back through code.
 */
package com.calvodex.servicedesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.mailutils.MailException;

import java.util.HashMap;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;

import org.junit.jupiter.api.Test;

/**
 * Jobs 4 and 5: moving the error folder's mails back to the inbox, and the sample mail.
 */
public class MailAdminTest extends MailTestBase
{
    /**
     * Runs the call, requires it to throw MailException, and returns that exception's error code;
     * the EWS test reuses it.
     */
    static int code(Executable call)
    {
        return assertThrows(MailException.class, call::run).getErrorCode();
    }

    /**
     * A separate functional interface so that the lambdas may throw checked exceptions.
     */
    interface Executable
    {
        void run() throws Exception;
    }

    @Test
    public void moveMailsToInbox() throws Exception
    {
        assertEquals(401, code(() -> MailFetcher.getFetcherClass().moveMailsToInbox()));
        deliver("ann@example.com", "<adm-1@x>", "Subject: Stuck\n\nbody\n");
        // Copies the delivered mail into the error folder and expunges it from INBOX on
        // close(true), so the mail exists only in the error folder.
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        inbox.copyMessages(inbox.getMessages(), store.getFolder("ErrorFolder"));
        inbox.setFlags(inbox.getMessages(), new Flags(Flags.Flag.DELETED), true);
        inbox.close(true);
        // The inbox total after the move is 1, and the error folder is left empty.
        HashMap<String, Integer> counts = MailFetcher.getFetcherClass().moveMailsToInbox();
        assertEquals(1, counts.get("inbox"));
        assertEquals(0, counts.get("errorFolder"));
        assertEquals(List.of("Stuck"), subjects("INBOX"));

        // A folder name that does not exist gives 402. A disabled error folder gives 403, and POP3
        // gives 404, checked with a JavaMail connection built for the new settings.
        update("MailErrorFolder", "SERVERID", 1L, "FOLDERNAME", "NoSuchFolder");
        assertEquals(402, code(() -> MailFetcher.getFetcherClass().moveMailsToInbox()));
        update("MailErrorFolder", "SERVERID", 1L, "ISENABLED", false);
        assertEquals(403, code(() -> MailFetcher.getFetcherClass().moveMailsToInbox()));
        update("MailServerSettings", "SERVERID", 1L, "PROTOCOL", "pop3", "PORT", 3110);
        assertEquals(404, code(() -> MailFetcher.getFetcherClass().moveMailsToInbox(MailUtilities.getInstance().getIncomingConnectionMap(true, "javamail"))));
    }

    @Test
    public void sampleMail() throws Exception
    {
        assertEquals(407, code(() -> MailFetcher.getFetcherClass("javamail", null).getSampleMail()));
        deliver("\"Ann\" <Ann@Example.com>", "<adm-2@x>", "Subject: Sample\nDate: Mon, 14 Dec 2026 10:00:00 +0000\n\nbody\n");
        MDHThreadLocal.setUserId(2L);
        HashMap<String, String> sample = MailFetcher.getFetcherClass("javamail", null).getSampleMail();
        assertEquals("Sample", sample.get("subject"));
        // fromAddress keeps the header's case and drops the display name.
        assertEquals("Ann@Example.com", sample.get("fromAddress"));
        assertEquals("14/12/2026 10:00", sample.get("sentDate"));
        // With the port changed the connection fails, giving 406 with this message.
        update("MailServerSettings", "SERVERID", 1L, "PORT", 3999);
        MailException noServer = assertThrows(MailException.class, () -> MailFetcher.getFetcherClass("javamail", null).getSampleMail());
        assertEquals(406, noServer.getErrorCode());
        assertEquals("Cannot connect to the incoming mail server", noServer.getMessage());
    }
}
