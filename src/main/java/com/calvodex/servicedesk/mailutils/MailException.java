/*
 * Checked exception for mail operations that carries an integer error code. The code is 0 when a
 * constructor without one is used, and it can be set later.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * Failure of a mail operation, with an optional error code for the admin calls (401-407, 419).
 */
public class MailException extends Exception
{
    private int errorCode;

    public MailException(String msg)
    {
        super(msg);
    }

    public MailException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public MailException(String msg, Throwable cause, int errorCode)
    {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * FetcherException.clone uses this setter to copy the code onto its copy.
     */
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }
}
