/*
 * Keeps one map per thread: set replaces the current thread's map, and remove clears it so a
 * reused thread keeps no stale map.
 */
package com.calvodex.servicedesk.utils;

import java.util.Map;

/**
 * Per-thread values of one screen call (e.g. "locale": the HTTP request).
 */
public class SDPThreadLocal
{
    private static final ThreadLocal<Map> VALUES = new ThreadLocal<Map>();

    public static void set(Map values)
    {
        VALUES.set(values);
    }

    public static void remove()
    {
        VALUES.remove();
    }
}
