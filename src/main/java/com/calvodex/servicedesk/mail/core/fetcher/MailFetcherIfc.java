/*
 * Contract for a mail fetcher: init can fail with a FetcherException before startFetching runs.
 * Failures during a schedule go to the two handlers, and only handleMailException may rethrow.
 * onComplete receives the finished schedule.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.FetcherException;

public interface MailFetcherIfc
{
    void init() throws FetcherException;

    void startFetching();

    void handleScheduleException(MailScheduleBean scheduleBean, FetcherException me);

    void handleMailException(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException;

    void onComplete(MailScheduleBean scheduleBean);
}
