/*
 * Stores a Helpdesk row and its MailFetchingSchedule row under id 77, checks that only one run can
 * hold the start entry for a schedule, then lets the Scheduler run MailFetchingTask for that
 * schedule and reads the row back. The run is expected to end with ISRUNNING false, a stop reason
 * naming an expired licence, and no start entry left in MailFetcher.
 */
package com.calvodex.servicedesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.mailutils.MailFetchingTask;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;

import org.junit.jupiter.api.Test;

/**
 * Job 6: the scheduler runs the mail task; one run per portal; no licence stops the portal's schedule.
 */
public class MailScheduleTest
{
    @Test
    public void scheduledTaskStopsUnlicensedPortal() throws Exception
    {
        Row schedule = new Row("MailFetchingSchedule");
        schedule.set("SCHEDULEID", 77L);
        schedule.set("HELPDESKID", 77L);
        Row helpdesk = new Row("Helpdesk");
        helpdesk.set("HELPDESKID", 77L);
        helpdesk.set("NAME", "Portal 77");
        WritableDataObject dobj = new WritableDataObject();
        dobj.addRow(helpdesk);
        dobj.addRow(schedule);
        DataAccessUtil.getInstance().add(dobj);
        Criteria criteria = new Criteria(Column.getColumn("MailFetchingSchedule", "SCHEDULEID"), 77L, 0);

        // The first start entry for a schedule succeeds and a second is refused while the first is
        // held; removing it frees the schedule for the scheduled run below.
        assertTrue(MailFetcher.putScheduleStartEntry(77L, "other-run"));
        assertFalse(MailFetcher.putScheduleStartEntry(77L, "second-run"));
        MailFetcher.removeScheduleStartEntry(77L);

        Scheduler scheduler = new Scheduler();
        scheduler.schedule(77L, MailFetchingTask.class.getName(), 1);
        // Polls every 100 ms while ISRUNNING reads TRUE, for at most 50 rounds, so about 5
        // seconds, before the scheduler is shut down and the row checked.
        for (int i = 0; i < 50 && Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("MailFetchingSchedule", criteria, "ISRUNNING")); i++)
        {
            Thread.sleep(100);
        }
        scheduler.contextDestroyed(null);
        assertEquals(false, DBUtilities.getInstance().getResultObject("MailFetchingSchedule", criteria, "ISRUNNING"));
        assertTrue(((String) DBUtilities.getInstance().getResultObject("MailFetchingSchedule", criteria, "STOPREASON")).contains("retired / license expired"));
        assertFalse(MailFetcher.isScheduleRunning(77L));
    }
}
