/*
 * Carries a fetch failure together with how it should be handled. With the two-argument
 * constructor, fetching stops and the system log is populated; the four-argument constructor lets
 * the thrower turn either of these off. skipThisSchedule and deleteFlagException start false and
 * can only be changed through their setters. clone copies all of this state under a new message.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * Failure while fetching or processing mails; its flags tell the fetcher whether to stop fetching,
 * skip the current schedule or only log it.
 */
public class FetcherException extends MailException
{
    /**
     * Public and writable by anyone; MailAPI.populateMailLog reads it to add the mail's basic
     * details to the log row.
     */
    public IncomingMail incomingMail;
    /**
     * Defaults to true, so a FetcherException built with the short constructor halts fetching
     * unless the thrower says otherwise.
     */
    private boolean stopMailFetching = true;
    private boolean skipThisSchedule;
    private boolean deleteFlagException;
    private boolean populateSystemLog = true;

    public FetcherException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public FetcherException(String msg, Throwable cause, boolean stopMailFetching, boolean populateSystemLog)
    {
        super(msg, cause);
        this.stopMailFetching = stopMailFetching;
        this.populateSystemLog = populateSystemLog;
    }

    public boolean isStopMailFetching()
    {
        return stopMailFetching;
    }

    public boolean isSkipThisSchedule()
    {
        return skipThisSchedule;
    }

    public void setSkipThisSchedule(boolean skipThisSchedule)
    {
        this.skipThisSchedule = skipThisSchedule;
    }

    public boolean isDeleteFlagException()
    {
        return deleteFlagException;
    }

    public void setDeleteFlagException(boolean deleteFlagException)
    {
        this.deleteFlagException = deleteFlagException;
    }

    public boolean doPopulateSystemLog()
    {
        return populateSystemLog;
    }

    /**
     * Keeps the cause, every flag, the error code and the mail, so changing the message never
     * changes how the failure is handled. The stack trace belongs to the clone itself, not to the
     * original.
     */
    public FetcherException clone(String newMessage)
    {
        FetcherException copy = new FetcherException(newMessage, getCause(), stopMailFetching, populateSystemLog);
        copy.skipThisSchedule = skipThisSchedule;
        copy.deleteFlagException = deleteFlagException;
        copy.setErrorCode(getErrorCode());
        copy.incomingMail = incomingMail;
        return copy;
    }
}
