/*
 * Holds per-thread context as static ThreadLocals: the user id, the helpdesk id and a map of extra
 * values. Each thread sees only the values it set itself. loadHelpdeskDetails makes a helpdesk
 * current only after MDHSettings confirms that its name can be read.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * What the current thread works for: the signed-in user, the helpdesk and extra values.
 */
public class MDHThreadLocal
{
    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<Long>();
    private static final ThreadLocal<Long> HELPDESK_ID = new ThreadLocal<Long>();
    /**
     * withInitial gives every thread its own empty map on first use, so the accessors below never
     * see a null map.
     */
    private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

    public static void setUserId(Long userId)
    {
        USER_ID.set(userId);
    }

    public static Long getUserId()
    {
        return USER_ID.get();
    }

    public static void setHelpdeskId(Long helpdeskId)
    {
        HELPDESK_ID.set(helpdeskId);
    }

    public static Long getHelpdesk()
    {
        return HELPDESK_ID.get();
    }

    /**
     * Makes the helpdesk current, after checking that the store knows it.
     */
    public static void loadHelpdeskDetails(Long helpdeskId)
    {
        // getHelpdeskName also returns null for a null id or a failed read, so each of those cases
        // throws here too and leaves the current helpdesk unchanged.
        if (MDHSettings.getInstance().getHelpdeskName(helpdeskId) == null)
        {
            throw new IllegalArgumentException("Unknown helpdesk " + helpdeskId);
        }
        setHelpdeskId(helpdeskId);
    }

    public static void setAdditionalInfo(String key, Object value)
    {
        ADDITIONAL_INFO.get().put(key, value);
    }

    public static Object getAdditionalInfo(String key)
    {
        return ADDITIONAL_INFO.get().get(key);
    }

    public static void removeAdditionalInfo(String key)
    {
        ADDITIONAL_INFO.get().remove(key);
    }
}
