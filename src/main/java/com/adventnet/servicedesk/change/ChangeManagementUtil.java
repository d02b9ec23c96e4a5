/*
 * A process-wide singleton exposing one public static ThreadLocal slot, so each thread keeps its
 * own untyped value that any code may set or clear.
 */
package com.adventnet.servicedesk.change;

/**
 * Holds the per-thread change state; the mail fetcher clears it at the start of each schedule.
 */
public class ChangeManagementUtil
{
    public static ThreadLocal<Object> thLocalRef = new ThreadLocal<Object>();
    private static ChangeManagementUtil instance = new ChangeManagementUtil();

    public static ChangeManagementUtil getInstance()
    {
        return instance;
    }
}
