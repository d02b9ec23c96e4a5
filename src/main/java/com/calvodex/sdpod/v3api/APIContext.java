/*
 * Keeps the API request running on the current thread in a ThreadLocal. The logged-in user comes
 * from that request when there is one and otherwise from MDHThreadLocal.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;

/**
 * The API call running on this thread (internal calls nest: the processor restores the outer one).
 */
public class APIContext
{
    private static final ThreadLocal<APIRequest> CURRENT = new ThreadLocal<>();

    public static APIRequest getAPIRequest()
    {
        return CURRENT.get();
    }

    public static void setAPIRequest(APIRequest request)
    {
        CURRENT.set(request);
    }

    public static Long getLoggedInUserId()
    {
        APIRequest request = CURRENT.get();
        // Setting the request to null makes the user id fall back to the thread's MDH user id.
        return request != null ? request.userId : MDHThreadLocal.getUserId();
    }
}
