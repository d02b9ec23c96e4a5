/*
 * Casts the event beans to NotificationBean, so it only works for notification entities. Every
 * protected hook here is empty, so all real work comes from subclass overrides.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

/**
 * Generic notification listener: sender, visibility and system flag before the write; drafts and
 * the module's mapped fields after it. Module-specific listeners override the hooks.
 */
public class NotificationListener implements EntityListener
{
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        NotificationBean notifyBean = (NotificationBean) event.new_beanobj;
        if (EventType.ADD.equals(event.getType()))
        {
            // Only on add does the sender default to the requesting user; a sender given in the
            // input is kept.
            if (notifyBean.getSenderID() == null)
            {
                notifyBean.setSenderID(event.request.userId);
            }
            setIsSystemNotificationInInput(notifyBean);
            // The flag is read after the hook runs, so a subclass hook can set
            // is_system_notification and have it copied to the request's transient object.
            if (notifyBean.optBoolean("is_system_notification"))
            {
                NotificationV3APIUtil.getNotificationTransientObject(event.request).setIsSystemNotification(true);
            }
        }
        // Runs for every event type, not just add.
        setVisibilityMode(notifyBean);
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        Long moduleID = event.getNavigationInfo().getParentId();
        if (EventType.ADD.equals(event.getType()))
        {
            // A saved draft replaces the request's existing draft and calls the mapped-field hook
            // with isAdd true. A sent notification clears the module's drafts instead.
            if (((NotificationBean) event.new_beanobj).getIsDraft())
            {
                deleteExistingDraft(event.request);
                updateModuleMappedFields(event, moduleID, true);
            }
            else
            {
                deleteDrafts(event, moduleID);
            }
        }
        else if (EventType.DELETE.equals(event.getType()) && ((NotificationBean) event.old_ro_beanobj).getIsDraft())
        {
            updateModuleMappedFields(event, moduleID, false);
        }
    }

    protected void setIsSystemNotificationInInput(NotificationBean notifyBean) throws Exception
    {
    }

    protected void setVisibilityMode(NotificationBean notifyBean) throws Exception
    {
    }

    protected void deleteExistingDraft(APIRequest apiRequest) throws Exception
    {
    }

    protected void deleteDrafts(EntityEvent event, Long moduleID) throws Exception
    {
    }

    protected void updateModuleMappedFields(EntityEvent event, Long moduleID, boolean isAdd) throws Exception
    {
    }
}
