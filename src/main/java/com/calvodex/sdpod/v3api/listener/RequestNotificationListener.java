/*
 * Handles database events for notifications that belong to a request (work order). Before an
 * insert, beforeDBEvent fills in the sender, source user, parent work order, reopen flag, queue
 * and module on the request's NotificationTransientObject, and can turn a reply into a
 * conversation. After the insert, afterDBEvent reads those values to handle attachments, apply a
 * recommended template through an internal update call, run custom-trigger workflows, update
 * request data, reopen the request and send a page message. After a delete it runs post-delete
 * actions. The remaining hooks keep the work order's HASDRAFT flag and draft rows in step, and set
 * a default visibility.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestNotificationListener extends NotificationListener
{
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception 
	{
		// Only inserts are prepared here, but every event type still reaches the parent hook at
		// the end.
		if(EventType.ADD.equals(event.getType()))
		{
			// The transient object is looked up from the API request the same way afterDBEvent
			// looks it up, which is how the flags set below reach the post-insert steps.
			NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
			NotificationBean notificationBean = (NotificationBean) event.new_beanobj;
			if(notificationBean.getIsDraft())
			{
				// For a draft, the same user's earlier draft on this parent is looked up using the
				// user id and parent id from the request.
				RequestNotificationAPIUtil.getInstance().getOldDraftForDeletion(event.request.userId, event.request.navigationInfo.getParentId(), event.request);
			}
			// Under the system user, or when the transient object asks for a system sender, the
			// system user becomes the sender; a chat conversation with a preset source user is the
			// one exception.
			if(ServiceDeskUtil.getInstance().isSystemUserInAPI() || notifyTrans.getIsSystemUserForSender())
			{
				String notificationType = notificationBean.getNotificationType();
				// For CHAT Conversation need to set From User ID
				if ("chat_conversation".equals(notificationType) && notifyTrans.getFromUserId() != null) {
					notificationBean.setSenderID(notifyTrans.getFromUserId());
				} else {
					notificationBean.setSenderID(ServiceDeskUtil.getInstance().getSystemUser());
				}
			}
			else if(MDHThreadLocal.getAdditionalInfo("from_move") != null && notifyTrans.getFromUserId() != null)
			{
				// When the flag for a move is set in the thread-local info and a source user is
				// known, that user is kept as the sender.
				notificationBean.setSenderID(notifyTrans.getFromUserId());
			}
			//For external reply mail conversation notification
			if (!notificationBean.getIsDraft() && ("reply".equalsIgnoreCase(notificationBean.getNotificationType()) ||
					"conversation".equalsIgnoreCase(notificationBean.getNotificationType())) &&
					!(ServiceDeskUtil.getInstance().getSystemUser().equals(event.request.userId)) &&
							!(notifyTrans.getIsSystemNotification() || notifyTrans.getIsFromMergeRequest() || notifyTrans.getFromUserId() != null)) {
				// A sent reply or conversation from a real user, outside system, merge or
				// preset-source flows, records that user as the source, which the
				// reply-to-conversation check below then reads.
				notifyTrans.setFromUserId(event.request.userId);
			}
			// If the transient object has no parent bean, the work order is loaded in system scope
			// from the auth info's parent id. With no such id, woBean stays null and every
			// work-order step below is skipped.
			if (notifyTrans.getParentBean() == null) {
				Long woID = event.request.authInfo != null && event.request.authInfo.parentInfo != null ? event.request.authInfo.parentInfo.getParentId() : null;
				if (woID != null) {
					notifyTrans.setParentBean((WorkOrder) WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(woID));
				}
			}
			WorkOrder woBean = (WorkOrder)notifyTrans.getParentBean();
			// Reopen and queue logic is skipped for notifications created from conversation mail.
			if (woBean != null && !notifyTrans.getIsFromConversationMail()) {
				// A technician's reply or template recommendation marks the request for reopening
				// only when that technician is also its requester; for other callers only a
				// conversation does.
				if(HdServiceDeskUtil.getInstance().isTechnicianInAPIContext())
				{
					if(("reply".equalsIgnoreCase(notificationBean.getNotificationType()) ||
							"recommend_template".equalsIgnoreCase(notificationBean.getNotificationType())) &&
									event.request.userId.equals(woBean.getRequesterID()))
					{
						notifyTrans.setReOpenFlag(Boolean.TRUE);
					}
				}
				else if("conversation".equalsIgnoreCase(notificationBean.getNotificationType()))
				{
					notifyTrans.setReOpenFlag(Boolean.TRUE);
				}
				
				// The work order's group becomes the queue unless a queue is already set or
				// sending is suppressed.
				if(notifyTrans.getQueueId() == null && !notifyTrans.getSkipSendNotification())
				{
					notifyTrans.setQueueId(woBean.getGroupID());
				}
			}
			if (woBean != null) {
				Long fromUserId = notifyTrans.getFromUserId();
	            // Falls back to the calling user when no source user was set above.
	            fromUserId =  fromUserId == null ? event.request.userId : fromUserId;
				// A reply that checkForPossiblityOfConvType accepts for this source, requester and
				// technician is stored as a conversation. It is also flagged so that afterDBEvent
				// may fire the custom-trigger workflow.
				if ("reply".equals(notificationBean.getNotificationType()) && RequestNotificationAPIUtil.getInstance().checkForPossiblityOfConvType(fromUserId, woBean.getRequesterID(), woBean.getTechnicianID())) {
					notificationBean.setNotificationType("conversation");
					notifyTrans.setIsTriggerCanBeInvoked(Boolean.TRUE);
				}
				notifyTrans.setModule("request");
			}
		}
		// Runs after the request-specific changes, so the parent logic sees the adjusted sender,
		// type and flags.
		super.beforeDBEvent(event);
	}
	
	/**
	 * Marks a sent notification as a system notification when the system user is its sender. Chat
	 * conversations and conversations stay unmarked, even though beforeDBEvent may give them the
	 * system user as sender.
	 */
	protected void setIsSystemNotificationInInput(NotificationBean notifyBean) throws Exception
	{
		if(!notifyBean.getIsDraft() && (HdServiceDeskUtil.getInstance().getSystemUser().equals(notifyBean.getSenderID())) && (!"chat_conversation".equalsIgnoreCase(notifyBean.getNotificationType())) && (!"conversation".equalsIgnoreCase(notifyBean.getNotificationType())))
		{
			notifyBean.setIsSystemNotification(Boolean.TRUE);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception 
	{
		NotificationBean reqNotifyBean = (NotificationBean)event.new_beanobj;
		NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
		if(event.getType().equals(EventType.ADD))
		{
			// Attachments are handled for mail-created notifications and copied for system
			// notifications under the RequestNotification table, both before the parent hook runs.
			if(notifytrans.getIsFromConversationMail())
			{
				RequestNotificationAPIUtil.getInstance().handleAttachments(notifytrans,reqNotifyBean);
			}

			if(notifytrans.getIsSystemNotification())
			{
				NotificationV3APIUtil.getInstance(event.getEntity().getName()).copySystemNotificationAttachments(notifytrans, reqNotifyBean.getNotificationID(), reqNotifyBean, "RequestNotification", "RequestNotification");
			}
		}
	
		super.afterDBEvent(event);
		
		// The rest applies only to the request_notification entity; other entities, such as drafts
		// per the inline note, stop after the parent hook.
		if(!"request_notification".equals(event.request.entity.getName()))		//Draft
		{
			return;
		}
		if(event.getType().equals(EventType.ADD))
		{
			APIRequest apiRequest = event.request;
			Long woID = apiRequest.authInfo != null && apiRequest.authInfo.parentInfo != null ? apiRequest.authInfo.parentInfo.getParentId() : null;
			String notificationType = reqNotifyBean.getNotificationType();
			// Without a parent work order id, nothing below has a target.
			if(woID == null)
			{
				return;
			}
			apiRequest.inputData.getInputJSON().optJSONObject("notification");
			JSONObject requestJson = null;

			if(reqNotifyBean.getRecommendTemplateId() != null) {
                // In org.json, JSONObject.NULL.equals(null) is true, so requestJson always becomes
                // a new object here; a non-null requestJson therefore means a template was
                // recommended.
                if(JSONObject.NULL.equals(requestJson)) {
                	requestJson = new JSONObject();
				}

				JSONObject recommendTemplateJson = new JSONObject();
                recommendTemplateJson.put("id", reqNotifyBean.getRecommendTemplateId());
                requestJson.put("recommend_template", recommendTemplateJson);
				// The template choice is written to the work order history as the current user.
				// The new HISTORYID goes to AIUtil only when the chosen template equals the
				// AI-recommended one.
				DataObject historyObject = WorkOrderUtil.getInstance().addWOHistory(HdServiceDeskUtil.getInstance().getUserId(), woID, "RECOMMEND_TEMPLATE", reqNotifyBean.getRecommendTemplateId().toString());
				Long ziaRecommendTemplateId = reqNotifyBean.getZiaRecommendTemplateId();
				if (ziaRecommendTemplateId != null && ziaRecommendTemplateId.equals(reqNotifyBean.getRecommendTemplateId())) {
					AIUtil.recommendAISuggestion(woID, reqNotifyBean.getRecommendTemplateId(), "template", (Long) historyObject.getFirstValue("WorkOrderHistory","HISTORYID"));
				}
            }
			WorkOrder bean = (WorkOrder)notifytrans.getParentBean();

            // Only a reply that recommends a template updates the request. It does so through an
            // internal call to /requests/{id} as the same user, with authorization, basic
            // validation and template mandatory-field checks skipped.
            if(requestJson != null && "reply".equals(notificationType))
            {
				WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(event.request);
				woTrans.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
				HashMap transObj = new HashMap();
				transObj.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
            	InternalAPICallDetail.InternalAPICallResult updateResponse = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName("request"), woID, requestJson)
																			.setUserId(apiRequest.userId)
																			.setSkipAuthorization(true)
																			.setSkipBasicValidation(true)
																			.setTransientObj(transObj)
																			.setTrackKeys(Boolean.FALSE)
																			.setAPIURL("/requests/" + woID)
																			.buildAndInvoke();
            	// On success a localized update message is added; on failure the inner call's
            	// messages are copied to this response.
            	if(updateResponse.isAPICallSuccessfull())
				{
					EntityMessages messages = new EntityMessages();
					messages.addLocalizedSuccessMessage("sdp.requests.newrequest.updatesuccessmsg");
					event.request.er.addMessages(messages);
				}
				else
				{
					event.request.er.addMessages(updateResponse.getApiRequest().er.getMessages());
				}
            }
			
			if("conversation".equals(notificationType) && notifytrans.getIsTriggerCanBeInvoked() )
			{
				// The current workflow transient object is saved first. The finally block then
				// restores it after the trigger run has used a fresh one, even if the workflow
				// throws.
				WorkFlowTransientObject  workFlowTransientObject = (WorkFlowTransientObject) WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
				try
				{
					if(bean != null)
					{
						WorkFlowTransientObject reqWFTransientObject = new WorkFlowTransientObject();
						apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", reqWFTransientObject);
						RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST);
					}
				}
				finally
				{
					apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObject);
				}
			}
			
			// System notifications skip request data handling, while any reply or conversation
			// then gets its conversation-related handling.
			if(!notifytrans.getIsSystemNotification())
			{
				RequestNotificationAPIUtil.getInstance().handleRequestData(reqNotifyBean,woID,bean);
			}
			if("conversation".equals(notificationType) || "reply".equals(notificationType))
			{
				RequestNotificationAPIUtil.getInstance().handleConversationRelatedNotifications(reqNotifyBean,woID,bean,notifytrans);
			}
            // Bounced incoming mail never reopens the request, even with the reopen flag set.
            Boolean isBouncedMail = Boolean.FALSE;
            HashMap mailProperties = notifytrans.getRequestMailProperties();
            if (mailProperties != null && mailProperties.containsKey("incomingMail")) {
                IncomingMail incomingMail = (IncomingMail) mailProperties.get("incomingMail");
                isBouncedMail = incomingMail.isBouncedMail;
            }
			if(notifytrans.getReOpenFlag() && !isBouncedMail)
			{
				RequestNotificationAPIUtil.getInstance().setParentRequestPropertiesOnBean(bean, reqNotifyBean.getDescription(), event.request, notifytrans.getReOpenFlag(),notifytrans);
			}
			// A notification from a merge that carries a merged work order id gets a merge entry
			// in its history.
			if(notifytrans.getIsFromMergeRequest() && reqNotifyBean.getMergedWOID() != null)
			{
				RequestNotificationAPIUtil.getInstance().populateMergeInNotificationHistory(reqNotifyBean.getNotificationID(), reqNotifyBean.getMergedWOID(), apiRequest.userId);
			}

			// With page notifications enabled, a reply or conversation sends the current user a
			// reply-end page message for this request.
			if (NotificationConfig.getInstance().isPageNotificationsEnabled() &&
					("reply".equals(reqNotifyBean.getNotificationType()) || "conversation".equals(reqNotifyBean.getNotificationType()))) {

				Message messageObj = new Message(ServiceDeskUtil.getInstance().getUserNameFromAPIContext(), 5000L,
						ServiceDeskUtil.getInstance().getUserIdFromAPIContext().toString(), "request","reply-end", woID.toString());
				NotificationServlet.sendUserPageMessage(ServiceDeskUtil.getInstance().getUserIdFromAPIContext().toString(), messageObj, "request", woID.toString());
			}
		}
		else if(event.getType().equals(EventType.DELETE)){
			APIRequest apiRequest = event.request;
			Long woID = apiRequest.authInfo != null && apiRequest.authInfo.parentInfo != null ? apiRequest.authInfo.parentInfo.getParentId() : null;
			if(woID == null)
			{
				return;
			}
			// On delete, the read-only old bean holds the deleted notification.
			reqNotifyBean = (NotificationBean) event.old_ro_beanobj;
			RequestNotificationAPIUtil.getInstance().postDeleteActions(woID, reqNotifyBean);
		}
	}
	
	/**
	 * Adding a draft sets HASDRAFT to true. On removal, HASDRAFT is cleared only when no
	 * request_draft remains for this user on the work order, checked through the drafts URL.
	 */
	protected void updateModuleMappedFields(EntityEvent event, Long moduleID, boolean isAdd) throws Exception
	{	
		if(! isAdd)
		{
			String apiURL = "/requests"+"/"+moduleID+"/drafts";
			boolean isDraftAvailable = NotificationV3APIUtil.getInstance().getIsDraftAvailable("request_draft",moduleID, apiURL, event.request.userId);
			if(! isDraftAvailable)
			{
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", Boolean.FALSE, moduleID);
			}
		}
		else
		{
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", Boolean.TRUE, moduleID);
		}
	}


	/**
	 * When a real user sends a regular notification, that user's drafts linked to this work order
	 * through Notify_WorkOrder are deleted and HASDRAFT is cleared. System-sent, system, merge,
	 * mail and conversation notifications leave drafts as they are.
	 */
	protected void deleteDrafts(EntityEvent event, Long moduleID) throws Exception
	{
		NotificationBean reqNotifyBean = (NotificationBean)event.new_beanobj;
		if(!HdServiceDeskUtil.getInstance().getSystemUser().equals(reqNotifyBean.getSenderID()))
		{
			NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
			if (!(notifyTrans.getIsSystemNotification() || notifyTrans.getIsFromMergeRequest() || notifyTrans.getIsFromConversationMail() || "conversation".equals(reqNotifyBean.getNotificationType()))) {
				Join moduleJoin = new Join("RequestNotification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN);
				Criteria moduleCriteria = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), moduleID, 0);
				NotificationV3APIUtil.getInstance().deleteDrafts("RequestNotification", event.getNavigationInfo().getParentEntity().getPluralName(), moduleJoin, moduleCriteria, Entity.getByName("request_draft"), moduleID);
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", Boolean.FALSE, moduleID);
			}
		}
	}
	
	/**
	 * Deletes the old draft id held on the transient object for the parent work order, except in
	 * system, merge or mail flows.
	 */
	protected void deleteExistingDraft(APIRequest apiRequest) throws Exception
	{
		NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
		NotificationBean notificationBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
		
		if (!(notifyTrans.getIsSystemNotification() || notifyTrans.getIsFromMergeRequest() || notifyTrans.getIsFromConversationMail())) {
			RequestNotificationAPIUtil.getInstance().deleteExistingDraftForUser(notifyTrans.getOldDraftId(), apiRequest.navigationInfo.getParentId());

		}
	}
	
	/**
	 * Acts only when is_public was not supplied and the operation is an add. Conversations default
	 * to public, and other types take the mode from getVisibilityMode; on an update the bean is
	 * left unchanged.
	 */
	protected void setVisibilityMode(NotificationBean notifyBean) throws Exception {
		if(notifyBean != null && ! notifyBean.has("is_public"))
		{
			Boolean isPublic = Boolean.FALSE;
			if(EntityOperation.ADD.equals(APIContext.getAPIRequest().operation)) {
				if("conversation".equals(notifyBean.getNotificationType())) {
					isPublic = Boolean.TRUE;
				} else {
					isPublic = RequestNotificationAPIUtil.getInstance().getVisibilityMode(notifyBean);
				}
				notifyBean.setIsPublic(isPublic);
			}
		}
	}
}
