/*
 * Covers what happens when a mail cannot be processed. Normally it moves to the error folder with
 * an admin mail, an error log file and a fetching-log row. When the error threshold is reached,
 * fetching stops altogether instead. Connection failures and failures while setting the delete
 * flag are fed straight into handleMailException and handleScheduleException. The test then checks
 * which of these throw a skip-this-schedule exception and which stop the schedule, as read back
 * through running.
 */
package com.calvodex.servicedesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.mail.core.util.ErrorMailUtil;
import com.calvodex.servicedesk.mailutils.FetcherException;

import java.util.List;

import javax.mail.MessagingException;

import org.junit.jupiter.api.Test;

/**
 * Job 3: a failing mail goes to the error folder; threshold, connectivity, skip and delete-flag branches.
 */
public class MailErrorTest extends MailTestBase
{
    /**
     * Declares a multipart body with boundary B but never contains a boundary line, so parsing
     * fails; the EWS test reuses it.
     */
    static final String BROKEN = "Subject: Broken\nContent-Type: multipart/mixed; boundary=B\n\nno boundary line\n";

    static boolean running()
    {
        return MailUtilities.getInstance().isMailFetchingScheduleRunning();
    }

    @Test
    public void failingMailMovesToErrorFolder() throws Exception
    {
        deliver("bob@example.com", "<err-1@example.com>", BROKEN);
        fetch();
        assertEquals(List.of("Broken"), subjects("ErrorFolder"));
        assertTrue(subjects("INBOX").isEmpty());
        assertEquals(List.of("Exception - Mail moved from Inbox to Error folder"), adminMails());
        // The error log file is looked up by the failing mail's Message-ID.
        assertTrue(ErrorMailUtil.getInstance().getErrorLogFile("<err-1@example.com>").exists());
        assertTrue(DBUtilities.getInstance().getResultVector("MailFetchingLog", new Criteria(Column.getColumn("MailFetchingLog", "MESSAGE"), "*moved to error folder*", 2), "MAILDETAILS").toString().contains("bob@example.com"));
        // One failed mail leaves the fetching schedule running.
        assertTrue(running());
    }

    @Test
    public void thresholdStopsFetching() throws Exception
    {
        // With threshold 0 the first failure stops fetching instead of moving the mail, so the
        // mail stays in INBOX.
        update("MailErrorFolder", "SERVERID", 1L, "THRESHOLD", 0L);
        deliver("bob@example.com", "<err-2@example.com>", BROKEN);
        fetch();
        assertEquals(List.of("Broken"), subjects("INBOX"));
        assertEquals(List.of("ERROR : Mail fetching process stopped"), adminMails());
        assertFalse(running());
    }

    @Test
    public void connectivityErrorSkipsSchedule() throws Exception
    {
        update("MailServerSettings", "SERVERID", 1L, "PORT", 3999);
        // Two failing runs send only one admin mail and leave the schedule running.
        fetch();
        fetch();
        assertEquals(List.of("ERROR : Unable to connect to the incoming mail server"), adminMails());
        assertTrue(running());
        update("MailServerSettings", "SERVERID", 1L, "PORT", 3143);
        fetch();
        // A successful run after the port is restored resets the connectivity retry counter to 0.
        assertEquals(0L, MailFetcher.getConnectivityRetryValue());
    }

    @Test
    public void connectivityStopAndSkipBranches() throws Exception
    {
        MailFetcher fetcher = MailFetcher.getFetcherClass();
        MailScheduleBean bean = new MailScheduleBean();
        bean.setIncomingMail(new IncomingMail(null));
        // A "Connection reset" cause is rethrown as a skip-this-schedule exception, which
        // handleScheduleException lets pass without stopping the schedule.
        FetcherException lost = assertThrows(FetcherException.class, () -> fetcher.handleMailException(bean, new FetcherException("x", new MessagingException("Connection reset"))));
        assertTrue(lost.isSkipThisSchedule());
        fetcher.handleScheduleException(bean, lost);
        assertTrue(running());
        // An exception for a single mail is handled without being rethrown.
        fetcher.handleMailException(bean, new FetcherException("one mail only", null, false, true));
        // A delete-flag failure on an already expunged message only skips this schedule.
        FetcherException expunged = new FetcherException("x", new MessagingException("Message has been expunged"));
        expunged.setDeleteFlagException(true);
        assertTrue(assertThrows(FetcherException.class, () -> fetcher.handleMailException(bean, expunged)).isSkipThisSchedule());
        // Any other delete-flag failure is rethrown without skip; handling it stops the schedule
        // and sends an admin mail about the delete flag.
        FetcherException deleteFailed = new FetcherException("x", new MessagingException("NO flags refused"));
        deleteFailed.setDeleteFlagException(true);
        FetcherException stop = assertThrows(FetcherException.class, () -> fetcher.handleMailException(bean, deleteFailed));
        assertFalse(stop.isSkipThisSchedule());
        fetcher.handleScheduleException(bean, stop);
        assertFalse(running());
        assertTrue(adminMails(true).get(0).contains("setting the delete flag"));
    }
}
