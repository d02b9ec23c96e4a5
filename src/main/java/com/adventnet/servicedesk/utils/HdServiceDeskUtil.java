/*
 * Forwards each user question to the ServiceDeskUtil singleton and reads the attachment limit from
 * GlobalConfig.
 */
package com.adventnet.servicedesk.utils;

/**
 * Helpdesk-level view of the current user and settings; user answers are ServiceDeskUtil's.
 */
public class HdServiceDeskUtil
{
    private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

    public static HdServiceDeskUtil getInstance()
    {
        return INSTANCE;
    }

    public boolean isUserContainsRole(String roleName, Long userId)
    {
        return ServiceDeskUtil.getInstance().isUserContainsRole(roleName, userId);
    }

    public boolean isTechnicianInAPIContext()
    {
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        // Gives false when no user is on the thread, because isTechnicianCheck returns false for a
        // null id.
        return util.isTechnicianCheck(util.getUserIdFromAPIContext());
    }

    public Long getSystemUser()
    {
        // The account is looked up by login name on every call; nothing is cached.
        return ServiceDeskUtil.getInstance().getSystemUser();
    }

    public Long getUserId()
    {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    /**
     * Largest attachment kept, in megabytes, as digits (setting FileAttachmentSize, 10 when unset).
     */
    public String getFileAttachmentSize()
    {
        // The value comes back as stored text and is not parsed, so callers convert it themselves.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("FileAttachmentSize", "ATTACHMENT", "10");
    }
}
