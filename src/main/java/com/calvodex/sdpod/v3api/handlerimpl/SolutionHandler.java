/*
 * Handles the solution entity of the v3 API by overriding hooks of DefaultEntityHandler, covering
 * scoping, authorization, write preparation, special operations and history. isAuthorized is the
 * gate for reads and writes: it narrows the base result by user type, approval state, rating and
 * comment settings, owner roles and date rules. handleOperation sends approve, reject, expire,
 * active, vote and comment-count operations to edit, while updateDOForEdit turns each such
 * operation into changes on the Solution, SolutionInfo, SolutionStatistics and SolutionLikes rows.
 * The history hooks rename operations, drop timestamp diffs and localize status names. The only
 * shared state is the static requester field list and the status-to-resource-key map, filled once
 * when the class loads.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.SolutionCommentsAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolutionHandler extends DefaultEntityHandler
{
    private static Logger logger=Logger.getLogger(SolutionHandler.class.getName());
    /**
     * Field names a non-technician may see in entity metadata; getMetaInfoFor keeps only these
     * entries, and the static block replaces the empty initial list.
     */
    private static ArrayList<String> requesterFieldsList=new ArrayList<String>();
    /**
     * Maps stored approval status names to resource bundle keys for history diff display;
     * transformHistoryDiffJson looks up both the previous and the current status here.
     */
    private static final Map<String, String> SOLUTION_STATUS_I18N_KEYS;
    static{
        // Loaded once per class load, so later changes to the requester field configuration are
        // not picked up by this list.
        requesterFieldsList=SolutionUtil.getRequesterFields();
        SOLUTION_STATUS_I18N_KEYS = new HashMap<String,String> ();
        SOLUTION_STATUS_I18N_KEYS.put("Approved", "sdp.common.status.approved");
        SOLUTION_STATUS_I18N_KEYS.put("UnApproved", "sdp.solution.status.unapproved");
        SOLUTION_STATUS_I18N_KEYS.put("Rejected", "sdp.purchase.status.rejected");
        SOLUTION_STATUS_I18N_KEYS.put("Expired", "sdp.solution.settings.mark.expired");
        SOLUTION_STATUS_I18N_KEYS.put("Approval Pending", "sdp.solution.status.approvalpending");
    }
    public SolutionHandler(Entity entity)
    {
        super(entity);
        // Registers the description field against its DESCRIPTION column in the inherited
        // historyColumns map, on top of what the base handler tracks.
        historyColumns.put("description", "DESCRIPTION");
    }
    //For scoping select queries.
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query , APIRequest apiRequest) throws Exception
    {
        // Only non-technicians get the extra requester criteria, which SolutionUtil builds on top
        // of the query's existing criteria. If that step fails, the exception is logged at INFO
        // and the query keeps its original criteria.
        try {
            if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
                //Applying the additional criteria.
                Criteria criteria = query.getCriteria();
                criteria=SolutionUtil.getInstance().getCriteriaForRequester(criteria);
                query.setCriteria(criteria);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while applying scope rules for select query: ", e);
        }
        // The base scoping runs in every case, including after a failed requester step, so
        // solution scoping only adds to it.
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }

    @Override
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        SelectQuery sql=null;

        // The user group mapping collection needs SolutionInfo joined to SolutionUGMapping and
        // filtered by the solution id. Every other collection field uses the base query.
        if("user_group_mapping".equals(field.getName())){
            List<String> tables = Arrays.asList("SolutionInfo","SolutionUGMapping");

            Criteria condition = new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"), id, 0);

            sql=QueryConstructor.get(tables , condition);
        }else{
            sql= super.getSelectQueryForCollectionField(field, id);
        }
        return sql;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {

        // The base authorization runs first and a refusal returns at once, so every rule below can
        // only narrow access and never widen it.
        Boolean isAuthorized=super.isAuthorized(info, definedRoles, eob, apiRequest);

        if(!isAuthorized){
            return false;
        }

        String convenienceOperation = apiRequest.convenienceOperationName;
        EntityOperation entityOperation = apiRequest.operation;

        // Upload requests are exempt from the approval-status role check further down, and their
        // bean is kept as oldBean for the upload or delete step.
        Boolean isUpload = (convenienceOperation!=null && convenienceOperation.equals("upload"));

        if(isUpload){
            // Keep the old bean available while authorizing the file upload/delete operation
            info.oldBean = eob;
        }

        Field referringField=info.referringField;
        if(referringField!=null){
            String refField = referringField.getName();

            // For the images sub-resource, a "key" request parameter, if present, is decrypted and
            // split on commas. Its third part must parse as a user id equal to the current user. A
            // value with fewer than three parts or a non-numeric third part raises an exception
            // out of this method.
            if(refField.equals("images")){
                Map input = apiRequest.inputData.getParams();
                String key = (input!=null && input.containsKey("key") ? ((String[])input.get("key"))[0]: null );

                if(StringUtils.isNotEmpty(key)){            // Security check - whether the json param passed match the key
                    String paramValue = SDPAPIUtil.decrypt(key);
                    String[] params = paramValue.split(",");
                    Long userIdInParam = Long.parseLong(params[2]);

                    if(!userIdInParam.equals(ServiceDeskUtil.getInstance().getUserId())){
                        return false;
                    }

                }
            }

        }
        // Marks requests on the comment entity; they are exempt from the SolutionsApprove and
        // self-approve role check applied to approval_status input.
        Boolean isComments = "solution_comment".equalsIgnoreCase(apiRequest.entity.getName());
        // The bean id is null when no bean exists, for example on add. Several later checks use it
        // to tell a change to an existing solution from a new one.
        Long configId=eob!=null?eob.getId():null;
        Long userID = apiRequest.userId;
        Long solID = apiRequest.entityId;
        // Non-technicians are refused outright when the requester access check on solutions fails,
        // whatever the operation.
        if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution()) {
            return false;
        }
        // Read once because both the requester and the other update paths below use the global
        // helpfulness rating switch.
        boolean isRatingsEnabled=Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("HelpfulnessRating_isEnabled"));
        // Requester updates are checked here only for the three vote operations. Any other
        // requester update skips the approval-state rules and goes on to the later checks.
        if(entityOperation == EntityOperation.UPDATE && ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))){
            boolean isRatingsRequesterPermission=Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("HelpfulnessRating_isRequesterPermission"));
            if(convenienceOperation != null && ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation))){
                // This reduces to: ratings are switched off, or requesters lack rating permission.
                // Either one refuses the vote before the stored vote is checked.
                if (!isRatingsEnabled || (isRatingsEnabled && !isRatingsRequesterPermission)) {
                    return false;
                }
                if(!checkAuthForLikeDislike(convenienceOperation,apiRequest)){
                    return false;
                }
            }
        }else if(entityOperation == EntityOperation.UPDATE){
            // The rest of the update rules read the current approval state from info.oldBean,
            // which holds the stored solution. With no old bean, approvalObj and the status values
            // stay null.
            String operationName = info.operationName;
            JSONObject approvalObj = info.oldBean!=null ? (JSONObject)info.oldBean.get("approval_status") :null;
            Long  currentStatusID = approvalObj!=null?approvalObj.getLong("id"):null;
            Long expiredStatusID = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired") ;
            // A links request on a solution whose stored status id equals the Expired id is
            // refused.
            if(approvalObj!=null && "_links".equals(apiRequest.convenienceOperationName) && currentStatusID.equals(expiredStatusID))
            {
                return false;
            }
            // Activate and expire requests that come from links but have no bean are refused.
            if(info.isFromLinks() && null == eob && ("active".equals(operationName) || "expire".equals(operationName))){
                return false;
            }
            // Through links, activate is allowed only on an expired solution. For example, a
            // stored status of Approved has a different id from Expired, so the request is
            // refused.
            if(info.isFromLinks() && "active".equals(operationName) && !currentStatusID.equals(expiredStatusID)){
                return false;
            }
            String approvalStatus = approvalObj!=null ? approvalObj.getString("name"):null;
            // A plain edit, with no convenience operation, is refused while the stored status name
            // is Expired.
            if(convenienceOperation == null && "Expired".equalsIgnoreCase(approvalStatus)){
                return false;
            }
            if (convenienceOperation != null && ("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation))) {
                // Single-item requests may not repeat the current state, such as approving an
                // approved solution. Bulk requests skip this check so that a mixed selection can
                // still go through.
                if (!apiRequest.isBulkOperation()) {
                    if ("Approved".equalsIgnoreCase(approvalStatus) && "approve".equals(convenienceOperation)) {
                        return false;
                    }

                    if ("Rejected".equalsIgnoreCase(approvalStatus) && "reject".equals(convenienceOperation)) {
                        return false;
                    }
                }
                if ("Expired".equalsIgnoreCase(approvalStatus)) {
                    return false;
                }

                // Self-approval rule: the creator from the stored bean may approve or reject their
                // own solution only when the SOLUTIONSELFAPPROVE setting is "true".
                JSONObject userObj = (JSONObject) info.oldBean.get("created_by");

                Long createdUser = userObj.getLong("id");
                String state = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
                if ((state == null || !state.equalsIgnoreCase("true")) && userID.equals(createdUser)) {
                      return false;
                }
            } else if (convenienceOperation != null && ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation))) {
                // Outside the requester path, votes are allowed only on approved solutions while
                // ratings are switched on, and then only if checkAuthForLikeDislike accepts the
                // change to the user's stored vote.
                if ("Approved".equalsIgnoreCase(approvalStatus) && isRatingsEnabled) {
                    if(!checkAuthForLikeDislike(convenienceOperation,apiRequest)){
                        return false;
                    }
                }
                else {
                    return false;
                }
            } else if ("enablecomment".equals(convenienceOperation)) {
                List ownerIds = null;
                // Owner ids come from the database as strings, which is why the user id is
                // compared through toString below. Enabling comments needs the global comment
                // switch, plus either the SDAdmin role or ownership.
                String[] solutionOwnersInDB = SolutionUtil.getInstance().getSolutionOwnersFromDB(solID);
                if (solutionOwnersInDB != null) {
                    ownerIds = Arrays.asList(solutionOwnersInDB.clone());
                }
                boolean isCommentsEnabled = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("SolutionComments_isEnabled"));
                if (!isCommentsEnabled) {
                    return false;
                } else if (!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ownerIds.contains(userID.toString()))) {
                    return false;
                }
            }
            // Ratings cannot be reset on an expired solution.
            if("Expired".equals(approvalStatus) && "resetratings".equals(apiRequest.convenienceOperationName)){
                return false;
            }
            // Expire is refused on a solution already expired, and activate is refused on one that
            // is not expired, so each call must change the state.
            if (("expire".equals(apiRequest.convenienceOperationName) && "Expired".equals(approvalStatus)) || ("active".equals(apiRequest.convenienceOperationName) && !"Expired".equals(approvalStatus))) {
                return false;
            }
        }
        // This compares the user type string rather than using isTechnicianCheck. Any user type
        // other than "Technician" needs forward permission on an existing solution.
        if(configId !=null && !"Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
        {
            if(!SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(configId))
                return false;
        }

        // Applies when add or update input carries approval_status, except for uploads. The status
        // name is taken from "name" or, failing that, looked up by "id"; input with neither raises
        // 4001.
        if((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && eob!=null && eob.has("approval_status") && !isUpload){
            JSONObject approvalObj = (JSONObject)eob.get("approval_status");
            String approvalStatus = null;
            if(approvalObj.has("name")){
                approvalStatus = (String)approvalObj.get("name");
            }
            else if(approvalObj.has("id")){
                // The id in the input bean is read as a string before conversion to Long.
                Long approvalId = Long.valueOf((String)approvalObj.get("id"));
                approvalStatus = SolutionDetailsUtil.getInstance().getSolutionStatusName(approvalId);
            }
            else {
                throw new SDPAPIException(4001);
            }

            // On add (no bean id), only Approved or UnApproved may be requested; any other status
            // raises 4001.
            if(!"Approved".equalsIgnoreCase(approvalStatus) && !"UnApproved".equalsIgnoreCase(approvalStatus) && configId == null)
            {
                throw new SDPAPIException(4001);
            }

            // getSolutionSelfApprove already requires the SolutionsApprove role and the
            // self-approve setting, so setting approval_status needs both, except on the comment
            // entity.
            if ((!HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userID) || !getSolutionSelfApprove(userID)) && !isComments)
            {
                return false;
            }
        }

        // When owners are given on add or update, each owner id, passed as a string, must hold
        // ModifySolutions. One owner without the role refuses the whole request.
        // modifyCriteriaForReferEntityAllowedValues limits the owner picker to the same role.
        if((entityOperation == EntityOperation.ADD || entityOperation == EntityOperation.UPDATE) && eob!=null && eob.has("owner") && !JSONObject.NULL.equals(eob.get("owner"))){
            JSONArray ownerArr = (JSONArray)eob.get("owner");
            //Every solution owner must hold the ModifySolutions role
            for(int i=0;i<ownerArr.length();i++){
                JSONObject ownerObj =(JSONObject)ownerArr.get(i);
                Long id = Long.valueOf((String)ownerObj.get("id"));
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions", id))
                    return false;

            }
        }
        //Private solution can never be associated with UG
        if (((entityOperation == EntityOperation.ADD || entityOperation == EntityOperation.UPDATE) && eob != null && eob.has("user_group_mapping") && !eob.isNull("user_group_mapping")) && (eob.getJSONArray("user_group_mapping").length()>0))
        {

            // On add, a non-empty user group mapping requires is_public to be true in the same
            // input, otherwise 4001 is raised.
            if(entityOperation == EntityOperation.ADD && (!eob.has("is_public") || !eob.getBoolean("is_public")))
            {
                throw new SDPAPIException(4001,"Private solution hence user group association rejected. Use is_public as true to associate");
            }

            if(entityOperation == EntityOperation.UPDATE)
            {
                // On update, the stored is_public from the old bean decides. A private stored
                // solution needs is_public true in this input for the mapping to be accepted.
                boolean isPublic=(info.oldBean.getBoolean("is_public"));
                if(isPublic == Boolean.FALSE && (!eob.has("is_public") || !eob.getBoolean("is_public")))
                {
                    throw new SDPAPIException(4001,"Private solution hence user group association rejected. Use is_public as true to associate");
                }
            }
        }

        // The expiry date may not come before the review date, and -1 on the expiry side means no
        // date. For example, review 1000 and expiry 500 raises 4001, while expiry -1 passes. When
        // only one date is sent for an existing solution, it is compared with the stored value of
        // the other.
        if((entityOperation == EntityOperation.ADD || entityOperation == EntityOperation.UPDATE) && eob!=null && (eob.has("review_date") || eob.has("expiry_date"))){
            if(!eob.isNull("review_date") && !eob.isNull("expiry_date")) {
                Long reviewDate = ((JSONObject) eob.get("review_date")).getLong("value");
                Long expiryDate = ((JSONObject) eob.get("expiry_date")).getLong("value");
                if (expiryDate.longValue() != -1 && expiryDate < reviewDate) {
                            throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
                        }
            }else if(configId!=null && !eob.isNull("review_date")){
                        Long reviewDate = ((JSONObject) eob.get("review_date")).getLong("value");
                        if (info.oldBean.get("expiry_date") != null) {
                            Long expiryDate = ((JSONObject) info.oldBean.get("expiry_date")).getLong("value");
                            if (expiryDate.longValue() != -1 && expiryDate < reviewDate) {
                                throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
                            }
                        }
                    } else if(configId!=null && !eob.isNull("expiry_date")){
                        Long expiryDate = ((JSONObject) eob.get("expiry_date")).getLong("value");
                        if(info.oldBean.get("review_date")!=null) {
                            Long reviewDate = ((JSONObject) info.oldBean.get("review_date")).getLong("value");
                            // Here the stored review date is the one that may be -1, the marker
                            // handleNotNullValues writes for a missing date. In that case no
                            // comparison is made.
                            if (reviewDate.longValue() != -1 && expiryDate < reviewDate) {
                                throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
                            }
                        }
                    }
            }

        // In list views, the filterBy option is reserved for technicians; anyone else using it is
        // refused.
        if(info.isGetList){
            //list view
            InputData inputData = apiRequest.inputData;
            ListInfo listInfo = inputData.getListInfo();
            //if filterBy for list view enables make use API only for technician
            if(listInfo!=null && listInfo.getFilterBy()!=null && !ServiceDeskUtil.getInstance().isTechnicianCheck(APIContext.getAPIRequest().userId)) {
                return false;
            }
        }
        Field field = info.referringField;
        // A requester reaching the notifications sub-resource also needs forward access to
        // solutions.
        if(field!=null && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && "notifications".equals(info.referringField.getName()))
        {
            if(!SolutionUtil.getInstance().checkRequesterCanAccessForward())
                return false;
        }
        return true;
    }
    /**
     * Decides whether the current user's vote change is allowed from their stored SolutionLikes
     * row. With a stored vote, repeating it is refused (like on a liked row), while switching or
     * removing is allowed. With no stored vote, like and dislike are allowed but removelike is
     * refused. Any exception during the lookup is logged and counts as a refusal.
     */
    private boolean checkAuthForLikeDislike(String convenienceOperation,APIRequest apiRequest){
        try
        {
            DataObject dataObject = DataAccessUtil.getInstance().get(SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable(apiRequest.entityId, apiRequest.userId));
            Row row = dataObject.getRow("SolutionLikes");
            if (row != null) {
                boolean isLike = row.getBoolean("LIKE_DISLIKE");
                // The stored boolean is turned into an operation name so it can be compared with
                // the request. For example, true becomes "like", so a "like" request returns false
                // and a "dislike" request returns true.
                String isLikeCheck = isLike ? "like" : "dislike";
                if (convenienceOperation.equalsIgnoreCase(isLikeCheck)) {
                    return false;
                }
                return true;
            } else if (!"removelike".equals(convenienceOperation)) {
                return true;
            } else {
                return false;
            }
        }
        catch(Exception ex){
            logger.log(Level.INFO,"Exception occurs while fetching row from solutionlikes table{0}",ex);
        }
        return false;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        // After the base conversion, new solutions without a status get UnApproved, and
        // HAS_USER_GROUP records whether the data object carries any SolutionUGMapping rows.
        DataObject entityDao=super.convertToDO(apiRequest);
        Long statusId=(Long) entityDao.getRow("Solution").get("STATUSID");
        if(statusId==null)
        {
            statusId=SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
            entityDao.getRow("Solution").set("STATUSID", statusId);
        }
        if(entityDao.containsTable("SolutionUGMapping"))
            entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP",Boolean.TRUE);
        else
            entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP",Boolean.FALSE);
        // Normalizes missing or non-positive review and expiry dates to -1 before the object is
        // returned.
        return handleNotNullValues(entityDao);
    }
    /**
     * True only when the SOLUTIONSELFAPPROVE setting is "true", case-insensitively, and the user
     * holds SolutionsApprove. A missing setting gives false.
     */
    public Boolean getSolutionSelfApprove(Long userId) throws Exception
    {
        String paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");

        if ("true".equalsIgnoreCase(paramValue) && HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove",userId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String entityName = entityObj.getName();
        // History for the comment entity gets a "_Comment" suffix, so "add" becomes "add_Comment".
        // transformHistoryJson later matches these names to their display labels.
        if("solution_comment".equals(entityName))
        {
            return operation + "_Comment";
        }
        return operation;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        InputData inputData = apiRequest.inputData;
        String convenienceOperation = apiRequest.convenienceOperationName;
        Long statusId = null;
        JSONObject inputJson = inputData.getInputJSON();
        // Input may come wrapped under a "solution" key. Only the approve branch reads this
        // unwrapped object, for reset_ratings.
        if(inputJson.has("solution")){
            inputJson=(JSONObject) inputJson.get("solution");
        }
        // Approve, reject and expire only change STATUSID; the base edit logic is not run for
        // them.
        if(convenienceOperation != null && (convenienceOperation.equals("approve") || convenienceOperation.equals("reject") || convenienceOperation.equals("expire"))){
            //On approve, ratings are reset when requested
            if(convenienceOperation.equals("approve")){
                // Resetting ratings on approve zeroes the like and dislike counters of this
                // solution's statistics row. It does so only if that row was already loaded into
                // the data object.
                if(inputJson.has("reset_ratings") && (Boolean)inputJson.get("reset_ratings")){
                    if(dobj.containsTable("SolutionStatistics")){
                        Long solID = apiRequest.entityId;
                        Criteria cri=new Criteria(Column.getColumn("SolutionStatistics", "SOLUTIONID"), solID, 0);
                        Row solStatRow = dobj.getRow("SolutionStatistics", cri);
                        solStatRow.set("LIKESCOUNT", Integer.valueOf(0));
                        solStatRow.set("DISLIKESCOUNT", Integer.valueOf(0));
                        dobj.updateRow(solStatRow);
                    }
                }

                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
            } else if("expire".equals(convenienceOperation)) {
                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
            }else{
                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
            }

            dobj.set("Solution", "STATUSID", statusId);
        } else if(convenienceOperation != null && ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation))){
            Boolean isLike  = "like".equals(convenienceOperation);
            dobj = updateLikesDislikes(dobj,apiRequest,isLike);
        }else if(convenienceOperation != null && "removelike".equals(convenienceOperation)){
            // Loads the user's stored vote and merges it in, so the delete and the counter change
            // go through the same data object.
            SelectQuery sq = SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable(apiRequest.entityId,apiRequest.userId);
            DataObject solLikesdobj = ResourcesUtil.getInstance().get(sq);
            if(solLikesdobj.containsTable("SolutionLikes")){
                dobj.merge(solLikesdobj);
            }

            Row row = dobj.getRow("SolutionLikes");
            // Removing a vote deletes the user's row and decrements the matching counter. For
            // example, a liked row with LIKESCOUNT 5 leaves 4. With no stored row, nothing is
            // changed.
            if(row != null){
                Row solStatRow = dobj.getFirstRow("SolutionStatistics");
                Long count = null;
                Boolean isLiked = (Boolean)row.get("LIKE_DISLIKE");
                dobj.deleteRow(row);
                if(isLiked){
                    count = (Long)solStatRow.get("LIKESCOUNT");
                    count-= 1;
                    dobj.set("SolutionStatistics","LIKESCOUNT",count);
                }
                else{
                    count = (Long)solStatRow.get("DISLIKESCOUNT");
                    count-=1;
                    dobj.set("SolutionStatistics","DISLIKESCOUNT",count);
                }
            }
        }else if(apiRequest.convenienceOperationName!= null && apiRequest.convenienceOperationName.equals("update_comment_count")){
            Row solRow = dobj.getFirstRow("Solution");
            Row solStatRow = null;
            // A solution without a statistics row gets one here, with both vote counters at zero,
            // so the comment counts below have a row to write to.
            if(!dobj.containsTable("SolutionStatistics")){
                solStatRow = new Row("SolutionStatistics");
                solStatRow.set("SOLUTIONID", dobj.getFirstRow("Solution").get("SOLUTIONID"));

                dobj.addRow(solStatRow);
                dobj.set("SolutionStatistics","LIKESCOUNT",0L);
                dobj.set("SolutionStatistics","DISLIKESCOUNT",0L);
            }
            else{
                solStatRow = dobj.getFirstRow("SolutionStatistics");
            }
            EntityBeanObject inputJSON = apiRequest.inputData.getBeanObjectInInput();
            statusId = (Long)(solRow.get("STATUSID"));
            // Rewrites STATUSID, through a column index, with the value already stored, so the
            // edit keeps the current approval status.
            dobj.set("Solution",6, statusId);
            // Missing comment counters are treated as zero before the increments and decrements
            // below.
            Long totalCount = (solStatRow.get("TOTALCOMMENTSCOUNT")!=null)?((Long)solStatRow.get("TOTALCOMMENTSCOUNT")):0L;
            Long publicCount = (solStatRow.get("PUBLICCOMMENTSCOUNT")!=null)?((Long)solStatRow.get("PUBLICCOMMENTSCOUNT")):0L;
            Long commentId = null;
            if(inputJSON.has("commentId")){
                commentId = (Long)inputJSON.get("commentId");
            }
            // A private comment flag of true adds one to the total. False removes the comment: one
            // when getReplyCount gives null, otherwise the comment and its replies. In that case
            // the public count also drops by the comment's public count from
            // SolutionCommentsAPIUtil.
            if(inputJSON.has("private_comment_count_increase")){
                if((Boolean)inputJSON.get("private_comment_count_increase")){
                    totalCount+=1;
                }
                else{
                    Long replyCount = SolutionCommentsAPIUtil.getInstance().getReplyCount(commentId);
                    if(replyCount==null)
                        totalCount-=1;
                    else{
                        Long publicCommentCount = SolutionCommentsAPIUtil.getInstance().getPublicCommentCount(commentId);
                        totalCount = totalCount-(replyCount+1);
                        publicCount = publicCount-publicCommentCount;
                    }

                }
                dobj.set("SolutionStatistics","TOTALCOMMENTSCOUNT",totalCount);
                dobj.set("SolutionStatistics","PUBLICCOMMENTSCOUNT",publicCount);
            }
            else{
                inputJSON.put("total_comment_count",solStatRow.get("TOTALCOMMENTSCOUNT"));
            }
            // A public comment flag of true adds one to both counters. For false with two replies
            // and a public comment count of 1, a total of 10 becomes 7 and a public count of 5
            // becomes 3. With zero replies, both counters drop by one.
            if(inputJSON.has("public_comment_count_increase")){
                if((Boolean)inputJSON.get("public_comment_count_increase")){
                    publicCount+=1;
                    totalCount+=1;
                }
                else{
                    Long replyCount = SolutionCommentsAPIUtil.getInstance().getReplyCount(commentId);
                    if(replyCount==0)
                    {
                        publicCount-=1;
                        totalCount-=1;
                    }

                    else{
                        Long publicCommentCount = SolutionCommentsAPIUtil.getInstance().getPublicCommentCount(commentId);
                        totalCount = totalCount-(replyCount+1);
                        publicCount = publicCount-(publicCommentCount+1);
                    }

                }
                dobj.set("SolutionStatistics","TOTALCOMMENTSCOUNT",totalCount);
                dobj.set("SolutionStatistics","PUBLICCOMMENTSCOUNT",publicCount);
            }
            else{
                inputJSON.put("public_comment_count",solStatRow.get("PUBLICCOMMENTSCOUNT"));
            }
        }
        else if(convenienceOperation != null && "resetratings".equals(convenienceOperation)) {
                // Same zeroing as the approve reset, done without any status change; skipped if no
                // statistics row is loaded.
                if(dobj.containsTable("SolutionStatistics")){
                    Long solID = apiRequest.entityId;
                    Criteria cri=new Criteria(Column.getColumn("SolutionStatistics", "SOLUTIONID"), solID, 0);
                    Row solStatRow = dobj.getRow("SolutionStatistics", cri);
                    solStatRow.set("LIKESCOUNT", Integer.valueOf(0));
                    solStatRow.set("DISLIKESCOUNT", Integer.valueOf(0));
                    dobj.updateRow(solStatRow);
            }
        }
        else if("enablecomment".equalsIgnoreCase(convenienceOperation)){
            // Enabling comments runs only the base edit, with no status change and no update
            // stamp.
            super.updateDOForEdit(apiRequest,dobj);
        }
        else{
            // Set it unapproved for edit when no approval status is given
            super.updateDOForEdit(apiRequest, dobj);
            // Any other edit first applies the input through the base logic. It then sets the
            // solution back to UnApproved unless the input itself sets approval_status.
            JSONObject solObj=inputData.getBeanObjectInInput();
            if(solObj==null || !solObj.has("approval_status"))
            {
                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
                dobj.set("Solution", "STATUSID", statusId);
            }
        }
        //Update the last updated time and user for all operations except the special ones
        if(!"enablecomment".equalsIgnoreCase(convenienceOperation) && !"update_comment_count".equalsIgnoreCase(convenienceOperation) && !"resetratings".equals(convenienceOperation) && !"like".equals(convenienceOperation) && !"dislike".equals(convenienceOperation) && !"removelike".equals(convenienceOperation))
        {
            dobj.set("SolutionInfo", "LASTUPDATEDTIME", Long.valueOf(System.currentTimeMillis()));
            dobj.set("SolutionInfo", "LASTUPDATEDBY", apiRequest.userId);
            dobj= handleNotNullValues(dobj);
        }
    }
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        InputData inputdata=apiRequest.inputData;
        String convenienceOperation=apiRequest.convenienceOperationName;
        Long solutionId=apiRequest.entityId;
        // State changes are handled here only when the input names one or more entity ids. Without
        // ids, control falls through to the base handler at the end.
        if("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation) || "expire".equals(convenienceOperation) || "active".equals(convenienceOperation))
        {
            //Handling check here itself
            if((inputdata.getEntityId()!=null) || (inputdata.getEntityIDs()!=null))
            {
                // Expire first calls SolutionPermissionUtil's comment check on the request, and
                // that call runs before the edit.
                if("expire".equals(convenienceOperation)){
                    SolutionPermissionUtil.getInstance().checkExpireCallHaveComments(apiRequest);
                }
                edit(apiRequest);
                return new APIResult(apiRequest.er);
            }
        }
        else if("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation) || "resetratings".equals(convenienceOperation))
        {
            //Handling check here itself
            apiRequest.inputData = new InputData(new JSONObject(),this.entity,apiRequest.entityId);
            edit(apiRequest);
            return new APIResult(apiRequest.er);
        }
        else if("update_comment_count".equals(convenienceOperation)){
            edit(apiRequest);
            return new APIResult(apiRequest.er);
        }
        else if (convenienceOperation.equals("notification_templates"))
        {
            // Requesters without forward access get 4002 before any template is read.
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !SolutionUtil.getInstance().checkRequesterCanAccessForward()){
                throw new SDPAPIException(4002);
            }

            EntityMessages em=new EntityMessages();

            // A numeric operation parameter selects one notification template, filled in for this
            // solution. Without it, the module and type from the notification_template input
            // object select a list of templates.
            Long notifyTempID = apiRequest.convenienceOperationParam != null?Long.valueOf(Long.parseLong(apiRequest.convenienceOperationParam)):null;

            EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse("notification_templates");

            if(notifyTempID != null){
                JSONObject notifyTemplateJson = SolutionUtil.getInstance().getSolutionNotificationContent(solutionId, notifyTempID);
                entityResponse.setData(notifyTemplateJson);
            }
            else {
                JSONObject input_data = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().optJSONObject("notification_template") : null;

                // Missing module or type raises 4012, naming both fields.
                if (input_data == null || !input_data.has("module") || !input_data.has("type")) {
                    //-- Mandatory data missing
                    throw new SDPAPIException(4012, Arrays.asList("module", "type"));
                }
                JSONObject[] notifyTemplateArr = NotificationV3APIUtil.getInstance().getNotificationJSON(input_data.optString("module"), input_data.optString("type"));
                entityResponse.setData(notifyTemplateArr);
            }
            entityResponse.addMessages(em);
            return (new APIResult(entityResponse));
        } else if ("enablecomment".equals(convenienceOperation)) {
            edit(apiRequest);
            return new APIResult(apiRequest.er);
        } else if ("summary".equals(apiRequest.convenienceOperationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("solution_summary");
            JSONObject summaryJson = SolutionUtil.getInstance().getSummaryJson(apiRequest);
            er.setData(summaryJson);
            er.addMessages(new EntityMessages());
            return (new APIResult(er));
        }
        return super.handleOperation(apiRequest);
    }
    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
    {
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        // Each history row carries the solution's status at the time of the change. When the data
        // object has no Solution table, for example on child operations, the UnApproved status id
        // is stored instead.
        if(currentOrChildEntityDO.containsTable("Solution"))
        {
            Long statusId=(Long) currentOrChildEntityDO.getRow("Solution").get("STATUSID");
            historyRow.set("STATUSID", statusId);
        }
        else
        {
            historyRow.set("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"));
        }
        // Writes the operation name given to this method onto the row after the base fill.
        historyRow.set("OPERATION", operation);
    }

    public String getColumnNameForHistoryDiff(Field field) {
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        // The COMMENT column is reported as "comments". For the comment entity, ISPUBLIC is
        // reported as "show_to_requester", and transformHistoryDiffJson gives that name its
        // display label.
        if(columnName.equalsIgnoreCase("COMMENT"))
            columnName = "comments";
        if(columnName.equalsIgnoreCase("ISPUBLIC") && "solution_comment".equalsIgnoreCase(entityName)){
            columnName = "show_to_requester";
        }
        return columnName;
    }

    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest)
    {
        APIResult apiResult=super.getEntity(id, apiRequest);

        // Counts a view only after a successful plain GET; links and other convenience calls are
        // not counted.
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            Boolean incrementHitCount = false;
            if (apiRequest.operation == EntityOperation.GET) {
                incrementHitCount = true;
            }

            if (apiRequest.convenienceOperationName == null && incrementHitCount) // Not links api
            {
                try {
                    // Read and write in one step, so that concurrent views do not lose a hit.
                    synchronized (SolutionHandler.class) {
                        DataObject dobj = DataAccessUtil.getInstance().get("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0));
                        Long hitCount = (Long) dobj.getFirstRow("SolutionInfo").get("NOOFHITS");
                        hitCount = hitCount + 1;
                        dobj.set("SolutionInfo", "NOOFHITS", hitCount);
                        UpdateQuery uq = new UpdateQueryImpl("SolutionInfo");
                        uq.setUpdateColumn("NOOFHITS", hitCount);
                        uq.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0));
                        ResourcesUtil.getInstance().update(uq);
                    }
                }
                catch (Exception e) {
                }
            }
        }

        return apiResult;
    }

    protected String getHistoryDescription(String operation, EntityBeanObject entityJson)
    {
        //operation_comment will be set only for some specific operations
        return entityJson.optString("operation_comment");
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception
    {
        Criteria criteria=super.getHistoryFilterCriteria(input, entityId, navigationInfo);
        // An OPERATION criterion over the three vote operation names is ANDed with the base
        // history criteria, or used alone when the base gives none.
        Criteria operationsCriteria = new Criteria(Column.getColumn("SolutionHistory", "OPERATION"), new String[] { "like","dislike","removelike" }, 9);
        if(criteria!=null)
        {
            return criteria.and(operationsCriteria);
        }
        return operationsCriteria;
    }

    public DataObject handleNotNullValues(DataObject entityDo) throws Exception {
        if(entityDo.containsTable("SolutionInfo")){
            Row solInfoRow = entityDo.getRow("SolutionInfo");
            Long reviewdate = (Long)solInfoRow.get("REVIEW_DATE");
            // Missing or non-positive dates in the first SolutionInfo row are stored as -1, the
            // marker the date checks in isAuthorized treat as no date. For example, 0 becomes -1,
            // while 1 is kept.
            if(reviewdate == null || reviewdate<1){
                solInfoRow.set("REVIEW_DATE","-1");
            }
            Long expDate = (Long)solInfoRow.get("EXPIRY_DATE");
            if(expDate == null || expDate<1){
                solInfoRow.set("EXPIRY_DATE","-1");
            }
            entityDo.updateRow(solInfoRow);
        }
        return entityDo;
    }


    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB,ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        Criteria baseCrit = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
        String name = referringField.getName();

        // The owner picker is limited to accounts whose authorized role, directly or through an
        // implied role, is named ModifySolutions. The three left joins are added to the caller's
        // join list so this criteria can reach AaaRole.
        if ("owner".equals(name))
        {
            joins.add(new Join("AaaAccount", "SDAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[]{ "ACCOUNT_ID" }, Join.LEFT_JOIN));
            joins.add(new Join("SDAuthorizedRole", "AaaImpliedRole", new String[] { "ROLE_ID" }, new String[]{ "ROLE_ID" }, Join.LEFT_JOIN));
            joins.add(new Join("AaaImpliedRole", "AaaRole", new String[] { "IMPLIEDROLE_ID" }, new String[]{ "ROLE_ID" }, Join.LEFT_JOIN));
            Criteria criteria=new Criteria(Column.getColumn("AaaRole", "NAME"),"ModifySolutions",0);
            baseCrit=baseCrit.and(criteria);
        }
        return baseCrit;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson,Row rowData) throws Exception {
       SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
        // Replaces the operation string with an object holding name and display_name. Approve and
        // reject keep their names, expire and active are reported as "edit", and an XLS import as
        // "add". Operations with no branch here keep their raw name as the display name.
        if(historyJson !=null && historyJson.getString("operation")!=null){
            JSONObject operationJSON = new JSONObject();
            String operationDisplayName = historyJson.getString("operation");
            operationJSON.put("name",operationDisplayName);
            if(operationDisplayName.equals("add"))
                    operationDisplayName = bnd.getString("space.historyOperation.add");
            else if(operationDisplayName.equals("approve")) {
                operationDisplayName = bnd.getString("sdp.common.status.approved");
                operationJSON.put("name","approve");
            }
            else if(operationDisplayName.equals("reject")){
                operationDisplayName = bnd.getString("sdp.purchase.status.rejected");
                operationJSON.put("name","reject");
            }
            else if(operationDisplayName.equals("expire")){
                operationDisplayName = bnd.getString("sdp.solution.settings.mark.expired");
                operationJSON.put("name","edit");
            }
            else if(operationDisplayName.equals("active")){
                operationDisplayName = bnd.getString("sdp.group.listview.markasactive");
                operationJSON.put("name","edit");
            }
            else if(operationDisplayName.equals("edit")){
                operationDisplayName = bnd.getString("sdp.solution.commentoperation.edit");
            }
            else if(operationDisplayName.equals("attachment_add")) {
                operationDisplayName = bnd.getString("sdp.solutions.attachments.addedby");
                // Attachment entries, and solution relation entries below, also have their history
                // JSON reshaped by SolutionUtil before the operation object is attached.
                historyJson = SolutionUtil.getInstance().modifyAttachmentJsonObject(historyJson);
            }
            else if(operationDisplayName.equals("attachment_delete")) {
                operationDisplayName = bnd.getString("sdp.solutions.attachments.deletedby");
                historyJson = SolutionUtil.getInstance().modifyAttachmentJsonObject(historyJson);
            }
            else if(operationDisplayName.equals("solution_forward")) {
                operationDisplayName = bnd.getString("common.newsolution") + " " + bnd.getString("sdp.requests.viewrequest.forward");
            }
            else if(operationDisplayName.equals("solution_submit_for_approval")) {
                operationDisplayName = bnd.getString("sdp.purchase.addNew.view.submit");
            }
            else if(operationDisplayName.equals("Imported From XLS")){
                operationJSON.put("name","add");
            }
            else if(operationDisplayName.equals("add_Comment")){
                operationDisplayName = bnd.getString("sdp.project.history.taskcommentadded0");
            }
            else if(operationDisplayName.equals("edit_Comment")){
                operationDisplayName = bnd.getString("sdp.project.history.taskcommentupdated0");
            }
            else if(operationDisplayName.equals("delete_Comment")){
                operationDisplayName = bnd.getString("sdp.project.history.taskcommentdelete0");
            }
            else if(operationDisplayName.equals("Enable_Comments")){
                operationDisplayName = bnd.getString("solution.comments.enable");
            }
            else if(operationDisplayName.equals("Disable_Comments")){
                operationDisplayName = bnd.getString("solution.comments.disable");
            }
            else if(operationDisplayName.equals("resetratings")){
                operationDisplayName = bnd.getString("solution.reset.ratings");
            }
            else if(operationDisplayName.equals("COMMENT")){
                operationDisplayName = bnd.getString("Comment");
            }
            else if(operationDisplayName.equals("solution_relation_add")){
                operationDisplayName = bnd.getString("solution.history.linksolution");
                historyJson = SolutionUtil.getInstance().modifySolutionRelationJsonObject(historyJson);
            }
            else if(operationDisplayName.equals("solution_relation_delete")){
                operationDisplayName = bnd.getString("solution.history.delinksolution");
                historyJson = SolutionUtil.getInstance().modifySolutionRelationJsonObject(historyJson);
            }
            operationJSON.put("display_name",operationDisplayName);
            historyJson.put("operation",operationJSON);
        }
        return super.transformHistoryJson(historyJson, rowData);
    }

    protected Criteria getAddtionalCriteria(Criteria c,Field field)
    {
            // A filter on a topic is widened with an OR over all its sub-topic ids, so browsing a
            // topic also matches solutions filed under its sub-topics. If this fails, the error is
            // logged and the original criteria is returned.
            if ("topic".equals(field.getEntity().getName())){

                try{
                    Long topicID = (Long)c.getValue();

                    ArrayList subTopicIDs = TopicUtil.getInstance().getSubTopicIds(topicID);

                    Criteria browseCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), subTopicIDs.toArray(), 8);
                    c = c.or(browseCriteria);
                }catch(Exception ex)
                {
                    logger.log(Level.INFO,"Exception occurs while construciting sub topic criteria {0}",ex);
                }
            }

        return c;
    }
  @Override
  protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo=super.getMetaInfoFor(apiRequest);
        JSONObject metaInfoFields=metaInfo.getJSONObject("fields");
        JSONObject fieldsObj=new JSONObject();
      // For non-technicians, the fields object is rebuilt from requesterFieldsList; listed names
      // absent from the metadata are skipped, and all other fields are dropped.
      if(metaInfo!=null && !ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
      {
        for(String reqFields:requesterFieldsList)
        {
          if(metaInfoFields.has(reqFields))
            fieldsObj.put(reqFields,metaInfoFields.get(reqFields));
        }
        metaInfo.put("fields",fieldsObj);
      }
        return metaInfo;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> origFieldDiffs = super.getDiff(olddo, newdo);
        List<FieldDiff> fieldDiffs = new ArrayList<FieldDiff>();
        for (FieldDiff fieldDiff : origFieldDiffs) {
            // LASTUPDATEDTIME diffs are dropped, so the timestamp written on most edits does not
            // show as a field change in history.
            if(!"LASTUPDATEDTIME".equals(fieldDiff.getFieldOrColName())) {
                fieldDiffs.add(fieldDiff);
            }
        }
        return fieldDiffs;
    }

    @Override
    protected void handleSortField(ListInfo input,SelectQuery query) throws Exception{
        String sortField = input.getSortField();
        //Map between sort field & its actual db column name, sort field is same as entity attr name
        Map<String,String> columnName = new HashMap<String,String>();
        // These sort names refer to SolutionStatistics columns rather than the solution table. Any
        // other sort field goes to the base handler.
        columnName.put("total_comment_count","TOTALCOMMENTSCOUNT");
        columnName.put("likes", "LIKESCOUNT");
        columnName.put("dislikes", "DISLIKESCOUNT");
        if(columnName.containsKey(sortField)){
          boolean isAsc = input.isAscending();
          boolean isNullFirst = isAsc;
                // The ascending flag is also passed as the null-ordering argument.
                query.addSortColumn(new SortColumn(new Column("SolutionStatistics",columnName.get(sortField)),isAsc,false,isNullFirst));
        }
        else{
            super.handleSortField(input,query);
        }
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        // The loop condition checks the list for null, so setting it to null ends the scan at the
        // first special value. The base method then gets null diffs, and the row shows only the
        // special operation.
        for(int i=0; historyDiffValues !=null && i<historyDiffValues.size(); i++)
        {
            if(historyDiffValues.get(i).getNewValue()!=null) {
                // A forward marker or an approval notification marker in a new value renames the
                // operation to solution_forward or solution_submit_for_approval.
                if ("SOLFORWARD".equalsIgnoreCase(historyDiffValues.get(i).getNewValue().toString())) {
                    historyRow.set("OPERATION", "solution_forward");
                    historyDiffValues = null;
                } else if ("Notify_ApproveSolution".equalsIgnoreCase(historyDiffValues.get(i).getNewValue().toString())) {
                    historyRow.set("OPERATION", "solution_submit_for_approval");
                    historyDiffValues = null;
                }
                else if("IS_COMMENTS_ENABLED".equalsIgnoreCase(historyDiffValues.get(i).getFieldOrColName())) {
                    if (historyDiffValues.get(i).getNewValue() .equals(true)) {
                        historyRow.set("OPERATION","Enable_Comments");
                        historyDiffValues = null;
                    }
                    else {
                        historyRow.set("OPERATION","Disable_Comments");
                        historyDiffValues = null;
                    }
                }
            }
        }
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // User group references are returned as given rather than resolved to a name by the base
        // handler.
        if("user_group".equals(field.getRefEntityName())) {
            return value;
        }
        return super.getNameForReferEntity(value, field);
    }
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
    {
        SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
        // Before the base transform, stored approval status names are swapped for localized labels
        // through SOLUTION_STATUS_I18N_KEYS, for both the previous and the current value.
        if(histDiff!=null && "approval_status".equals(histDiff.getString("field"))){
            String previousStatus = histDiff.getString("previous_value");
            String currentStatus = histDiff.getString("current_value");
            if(previousStatus!=null) {
                histDiff.put("previous_value",bnd.getString(SOLUTION_STATUS_I18N_KEYS.get(previousStatus)));
            }
            if(currentStatus!=null) {
                histDiff.put("current_value",bnd.getString(SOLUTION_STATUS_I18N_KEYS.get(currentStatus)));
            }
        }
        histDiff = super.transformHistoryDiffJson(histDiff);
        // After the base transform, "field" is read as an object, and show_to_requester gets the
        // comment visibility label.
        JSONObject fieldJsonObject = histDiff.getJSONObject("field");
        if("show_to_requester".equalsIgnoreCase(fieldJsonObject.getString("name"))){
            fieldJsonObject.put("display_name",bnd.getString("solution.comments.ispublic"));
        }
        return histDiff;
    }

    protected DataObject updateLikesDislikes(DataObject dobj, APIRequest apiRequest,Boolean isLike) throws Exception {

        Long solID = apiRequest.entityId;
        Long likescount=0L;
        Long dislikesCount=0L;
        // Merges the user's stored vote into the data object so an existing vote is updated in
        // place rather than added twice.
        SelectQuery sq=SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable(apiRequest.entityId,apiRequest.userId);
        DataObject solLikesdobj= ResourcesUtil.getInstance().get(sq);
        if(solLikesdobj.containsTable("SolutionLikes")){
            dobj.merge(solLikesdobj);
        }
        Row countRow= dobj.getRow("SolutionLikes");
        Row solStatRow = null;

        // Counters start from the stored statistics row. If none is loaded, a new row with zero
        // comment counts is added, and the vote counters start at zero.
        if (dobj.containsTable("SolutionStatistics")) {
            solStatRow = dobj.getFirstRow("SolutionStatistics");
            likescount=(Long)solStatRow.get("LIKESCOUNT");
            dislikesCount=(Long)solStatRow.get("DISLIKESCOUNT");
        }
        else{
            Row statRow = new Row("SolutionStatistics");
            statRow.set("SOLUTIONID", solID);
            statRow.set("TOTALCOMMENTSCOUNT", Integer.valueOf(0));
            statRow.set("PUBLICCOMMENTSCOUNT", Integer.valueOf(0));
            dobj.addRow(statRow);
        }
        // Switching a stored vote moves one count across. For example, likes 4 and dislikes 2 with
        // a stored dislike become likes 5 and dislikes 1 on "like". Decrements stop at zero, and
        // repeating the same vote writes the counters back unchanged.
        if(countRow!=null){
            Boolean isLiked = (Boolean)countRow.get("LIKE_DISLIKE");
            if(isLike && !isLiked){
                countRow.set("LIKE_DISLIKE", Boolean.valueOf(true));
                likescount+=1;
                if(dislikesCount > 0)
                    dislikesCount-=1;
            }
            else if(!isLike && isLiked){
                countRow.set("LIKE_DISLIKE", Boolean.valueOf(false));
                dislikesCount+=1;
                if(likescount > 0)
                    likescount-=1;
            }
            dobj.set("SolutionStatistics", "LIKESCOUNT", likescount);
            dobj.set("SolutionStatistics", "DISLIKESCOUNT", dislikesCount);

            dobj.updateRow(countRow);
        }else {
            // A first vote adds a new row for this solution and user, and adds one to the matching
            // counter.
            countRow = new Row("SolutionLikes");
            countRow.set("SOLUTIONID", solID);
            countRow.set("USERID", apiRequest.userId);
            if (isLike){
                countRow.set("LIKE_DISLIKE", Boolean.valueOf(true));
                likescount+=1;
            }
            else{
                countRow.set("LIKE_DISLIKE", Boolean.valueOf(false));
                dislikesCount+=1;
            }
            dobj.set("SolutionStatistics", "LIKESCOUNT", likescount);
            dobj.set("SolutionStatistics", "DISLIKESCOUNT", dislikesCount);
            dobj.addRow(countRow);
        }
        return dobj;
    }


    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
        // Comment count updates write no history and return null in place of a diff list.
        if("update_comment_count".equals(operation))
            return null;
        else
            return super.addHistoryForOperation(id,operation,desc,newdo,olddo,info,oldBean,newBean);
    }

    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception
     {
      // For solution relations with a relationid, the diff is computed from a fresh bean holding
      // only that id, so the other fields in the partial object do not show in history.
      if(partialObj!=null && entityObj.getName().equals("solution_relation") && partialObj.has("relationid"))
      {
          EntityBeanObject newPartialObj=EntityBeanObject.getNewBeanObject(entityObj);
          newPartialObj.put("relationid",partialObj.getLong("relationid"));
          return super.getHistoryDiffValuesForChildOperation(entityObj,newPartialObj,childDO);
      }
      return super.getHistoryDiffValuesForChildOperation(entityObj,partialObj,childDO);
    }
}
