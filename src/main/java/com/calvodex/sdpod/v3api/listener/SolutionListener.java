/*
 * Keeps data tied to a knowledge-base solution in step after database writes: inline image URLs
 * when the solution has an association, per-topic counts, rating likes on approve or reset, and
 * notifications. On add and update the new topic's count is updated with true; on update and
 * delete the old topic's count is updated with false.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionNotificationUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionListener implements EntityListener {

	private static Logger logger = Logger.getLogger(SolutionListener.class.getName());
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityBeanObject oldBean = event.old_ro_beanobj; 
		EntityBeanObject newBean = event.new_beanobj; 
		EventType operation = event != null ? event.getType() : null;
		JSONObject oldTopicJson = null;
		// The topic is read as a JSON object whose id is a string, which is parsed to a Long
		// below.
		JSONObject topicJson = newBean != null ? (JSONObject) newBean.get("topic"): null;
		if (EventType.ADD == operation || EventType.UPDATE == operation) {
			if ((newBean.has("solution_association"))){
				Long solutionId = newBean.getId();
				SolutionUtil.getInstance().modifyInlineImgUrl(solutionId);
			}
			if (topicJson != null && topicJson.has("id")) {
				String topicId = (String) topicJson.get("id");
				if (EventType.ADD == operation){
					SolutionUtil.getInstance().updateTopicCount(Long.valueOf(topicId), true);
				} else if (EventType.UPDATE == operation){
					// On update, the new topic gets true and the old topic gets false, so when the
					// topic is unchanged both calls fall on the same id.
					SolutionUtil.getInstance().updateTopicCount(Long.valueOf(topicId), true);
					oldTopicJson = (JSONObject) oldBean.get("topic");
					if ( oldTopicJson != null && oldTopicJson.has("id") ){
						String oldTopicId = (String) oldTopicJson.get("id");
						SolutionUtil.getInstance().updateTopicCount(Long.valueOf(oldTopicId), false);
					} 
				}
			}
		} else if (EventType.DELETE == operation){
			oldTopicJson = (JSONObject) oldBean.get("topic");
			if (oldTopicJson != null && oldTopicJson.has("id")) {
				String oldTopicId = (String) oldTopicJson.get("id");
				SolutionUtil.getInstance().updateTopicCount(Long.valueOf(oldTopicId), false);
			}
		}
		
		// Approving with reset_ratings true, or running resetratings, deletes every SolutionLikes
		// row for the solution id in the request.
		if ("UPDATE".equals(event.request.operation.name())) {
			if ("approve".equals(event.request.convenienceOperationName)) {
				boolean reset_ratings = (boolean) event.new_beanobj.get("reset_ratings");
				if (reset_ratings) {
					Long solID = event.request.entityId;
					Criteria cri = new Criteria(Column.getColumn("SolutionLikes", "SOLUTIONID"), solID, 0);
					ResourcesUtil.getInstance().delete(cri);
				}
			} else if ("resetratings".equals(event.request.convenienceOperationName)) {
				Long solID = event.request.entityId;
				Criteria cri = new Criteria(Column.getColumn("SolutionLikes", "SOLUTIONID"), solID, 0);
				ResourcesUtil.getInstance().delete(cri);
			}
		}
		handleSolutionNotifications(event);
	}

	/**
	 * Re-reads the solution's details by the new bean's id and triggers its notifications for
	 * adds, updates, approvals and rejections.
	 */
	private void handleSolutionNotifications(EntityEvent event) throws Exception {
		EventType operation = event != null ? event.getType() : null;
		if(operation != null && EventType.ADD == operation || EventType.UPDATE == operation ||  (event.request.convenienceOperationName != null && "approve".equals(event.request.convenienceOperationName))||
				("reject".equals(event.request.convenienceOperationName))){
			Long entityID = event.new_beanobj.getId();
			SolutionForm solutionForm = SolutionUtil.getInstance().getSolutionDetails(entityID);
			SolutionNotificationUtil.getInstance().triggerSolutionNotifications(solutionForm);
		}
	}
}
