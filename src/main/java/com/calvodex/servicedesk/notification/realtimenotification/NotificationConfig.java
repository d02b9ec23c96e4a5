/*
 * Singleton that reads from the global configuration on every call whether page notifications are
 * on, so a changed setting takes effect on the next check.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Real-time notification settings: GlobalConfig parameter PAGE_NOTIFICATIONS in category
 * REALTIME_NOTIFICATION ("true" unless set otherwise).
 */
public class NotificationConfig
{
    private static NotificationConfig instance = new NotificationConfig();

    public static NotificationConfig getInstance()
    {
        return instance;
    }

    public boolean isPageNotificationsEnabled() throws Exception
    {
        // The value is compared without regard to case, so any value other than "true", such as
        // "yes", turns page notifications off.
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("PAGE_NOTIFICATIONS", "REALTIME_NOTIFICATION", "true"));
    }
}
