/*
 * Runs one scheduled mail-fetching pass: it asks MailFetcher whether this run may start, binds the
 * helpdesk to the current thread, then gets the fetcher and starts it.
 */
package com.adventnet.servicedesk.mailutils;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.mailutils.MailException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled mail fetching of one portal: one run at a time, none for a retired or unlicensed
 * portal.
 */
public class MailFetchingTask implements Task
{
    private static Logger logger = Logger.getLogger(MailFetchingTask.class.getName());

    @Override
    public void executeTask(TaskContext context) throws Exception
    {
        // A null id means this run must not fetch, and nothing has been set on the thread yet.
        Long helpdeskId = MailFetcher.canStartMailFetching(context);
        if (helpdeskId == null)
        {
            return;
        }
        // The helpdesk id and its details must be on the thread before getFetcherClass, which
        // takes no helpdesk argument.
        MDHThreadLocal.setHelpdeskId(helpdeskId);
        MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
        MailFetcher fetcher;
        try
        {
            fetcher = MailFetcher.getFetcherClass();
        }
        catch (MailException ex)
        {
            logger.log(Level.SEVERE, "Cannot get the mail fetcher (code " + ex.getErrorCode() + ")", ex);
            // On failure both the schedule start entry and the thread's helpdesk id are cleared
            // before returning, so neither outlives the failed run.
            MailFetcher.removeScheduleStartEntry(helpdeskId);
            MDHThreadLocal.setHelpdeskId(null);
            return;
        }
        fetcher.startFetching();
    }
}
