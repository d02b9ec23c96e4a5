/*
 * Holds flags and ids that one notification call sets in one step and reads in a later one.
 * NotificationV3APIUtil.getNotificationTransientObject creates it lazily, so every step of the
 * same request sees the same instance. The flags start false, and the ids and beans stay null
 * until a setter runs.
 */
package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;

/**
 * State of one notification call shared by the listener's before and after events, held on the
 * API request as transient value "NOTIFICATION_TRANSIENT_OBJECT".
 */
public class NotificationTransientObject
{
    private boolean isSystemUserForSender = false;
    private boolean isSystemNotification = false;
    private boolean isFromMergeRequest = false;
    private boolean isFromConversationMail = false;
    private boolean skipSendNotification = false;
    private boolean isTriggerCanBeInvoked = false;
    /**
     * Boxed but never null: it starts FALSE and setReOpenFlag stores only TRUE or FALSE.
     */
    private Boolean reOpenFlag = Boolean.FALSE;
    private Long fromUserId;
    /**
     * handleConversationRelatedNotifications uses this to look up the queue's address as the mail
     * sender; null skips that lookup.
     */
    private Long queueId;
    /**
     * RequestNotificationAPIUtil.getOldDraftForDeletion sets this to the user's first draft on the
     * request, or to null when there is none.
     */
    private Long oldDraftId;
    private String module;
    private EntityBeanObject parentBean;
    /**
     * Expected to map "incomingMail" to the IncomingMail of a conversation mail;
     * RequestNotificationAPIUtil.handleAttachments reads that key and fails when this map is
     * unset.
     */
    private HashMap requestMailProperties;

    public boolean getIsSystemUserForSender()
    {
        return isSystemUserForSender;
    }

    public boolean getIsSystemNotification()
    {
        return isSystemNotification;
    }

    public void setIsSystemNotification(boolean value)
    {
        this.isSystemNotification = value;
    }

    public boolean getIsFromMergeRequest()
    {
        return isFromMergeRequest;
    }

    public void setIsFromMergeRequest(boolean value)
    {
        this.isFromMergeRequest = value;
    }

    public boolean getIsFromConversationMail()
    {
        return isFromConversationMail;
    }

    public void setIsFromConversationMail(boolean value)
    {
        this.isFromConversationMail = value;
    }

    public boolean getSkipSendNotification()
    {
        return skipSendNotification;
    }

    public boolean getIsTriggerCanBeInvoked()
    {
        return isTriggerCanBeInvoked;
    }

    public void setIsTriggerCanBeInvoked(Boolean value)
    {
        // Boolean.TRUE.equals maps null and FALSE to false, so a missing input value clears the
        // flag instead of throwing on unboxing.
        this.isTriggerCanBeInvoked = Boolean.TRUE.equals(value);
    }

    public Boolean getReOpenFlag()
    {
        return reOpenFlag;
    }

    public void setReOpenFlag(Boolean value)
    {
        // Same null handling as the trigger flag: null is stored as FALSE, which keeps
        // getReOpenFlag free of null.
        this.reOpenFlag = Boolean.TRUE.equals(value);
    }

    public Long getFromUserId()
    {
        return fromUserId;
    }

    public void setFromUserId(Long fromUserId)
    {
        this.fromUserId = fromUserId;
    }

    public Long getQueueId()
    {
        return queueId;
    }

    public void setQueueId(Long queueId)
    {
        this.queueId = queueId;
    }

    public Long getOldDraftId()
    {
        return oldDraftId;
    }

    public void setOldDraftId(Long oldDraftId)
    {
        this.oldDraftId = oldDraftId;
    }

    public void setModule(String module)
    {
        this.module = module;
    }

    public EntityBeanObject getParentBean()
    {
        return parentBean;
    }

    public void setParentBean(EntityBeanObject parentBean)
    {
        this.parentBean = parentBean;
    }

    public HashMap getRequestMailProperties()
    {
        return requestMailProperties;
    }

    public void setRequestMailProperties(HashMap requestMailProperties)
    {
        this.requestMailProperties = requestMailProperties;
    }
}
