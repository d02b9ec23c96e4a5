/*
 * Holds the knowledge-base solution helpers, each a single lookup or update through DBUtilities or
 * DataAccessUtil. getCriteriaForRequester builds the visibility filter that relies on the
 * Solution–SolutionInfo join of getSolutionQuery; the summary count and SolutionPermissionUtil
 * both combine the two. getSolutionDetails assembles a SolutionForm, which
 * getSolutionNotificationContent fills into a template. Requester checks use the logged-in user
 * from APIContext, so they need a request context on the thread.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Knowledge-base solutions: requester visibility, owners, topic counts, ratings and notification content.
 */
public class SolutionUtil
{
    private static final SolutionUtil INSTANCE = new SolutionUtil();
    /**
     * The GlobalConfig category for every solution setting read here.
     */
    private static final String CATEGORY = "SOLUTIONS";

    public static SolutionUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * The solution fields a requester sees in _metainfo.
     */
    public static ArrayList<String> getRequesterFields()
    {
        // A new list on each call, so callers may change it freely.
        return new ArrayList<String>(Arrays.asList("id", "title", "description", "topic", "keywords", "created_by", "created_time", "last_updated_time", "view_count", "likes", "dislikes", "public_comment_count"));
    }

    /**
     * Points the inline images of the description that still address another record's images at this
     * solution's images.
     */
    public void modifyInlineImgUrl(Long solutionId)
    {
        String description = (String) DBUtilities.getInstance().getResultObject("Solution", idCriteria("Solution", solutionId), "DESCRIPTION");
        if (description != null)
        {
            // The negative lookahead leaves this solution's own image paths alone; with id 7,
            // "/api/v3/requests/42/images/a.png" becomes "/api/v3/solutions/7/images/a.png", while
            // "/api/v3/solutions/7/images/a.png" stays as it is.
            String modified = description.replaceAll("/api/v3/(?!solutions/" + solutionId + "/)[a-z_]+/\\d+/images/", "/api/v3/solutions/" + solutionId + "/images/");
            // The row is written only when something was rewritten.
            if (!modified.equals(description))
            {
                UpdateQuery query = new UpdateQueryImpl("Solution");
                query.setUpdateColumn("DESCRIPTION", modified);
                query.setCriteria(idCriteria("Solution", solutionId));
                DataAccessUtil.getInstance().update(query);
            }
        }
    }

    /**
     * Counts a solution in or out of the topic (never below 0).
     */
    public void updateTopicCount(Long topicId, boolean increment)
    {
        Criteria criteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicId, 0);
        Long count = (Long) DBUtilities.getInstance().getResultObject("KB_Topics", criteria, "SOLUTIONCOUNT");
        // No update when the topic has no row or a null count.
        if (count != null)
        {
            UpdateQuery query = new UpdateQueryImpl("KB_Topics");
            // Example: a count of 0 stays 0 on decrement, and 3 becomes 4 on increment.
            query.setUpdateColumn("SOLUTIONCOUNT", increment ? count + 1 : Math.max(0, count - 1));
            query.setCriteria(criteria);
            DataAccessUtil.getInstance().update(query);
        }
    }

    /**
     * The stored solution, or null when there is none.
     */
    public SolutionForm getSolutionDetails(Long solutionId)
    {
        Row solution = DataAccessUtil.getInstance().get("Solution", idCriteria("Solution", solutionId)).getFirstRow("Solution");
        if (solution == null)
        {
            return null;
        }
        SolutionForm form = new SolutionForm();
        form.setSolutionId(solutionId);
        form.setTitle(solution.getString("TITLE"));
        form.setDescription(solution.getString("DESCRIPTION"));
        // The stored STATUSID is turned into its name, since callers compare names.
        form.setStatusName(SolutionDetailsUtil.getInstance().getSolutionStatusName(solution.getLong("STATUSID")));
        form.setCreatedBy(solution.getLong("CREATEDBY"));
        // The topic name is null when the topic has no row.
        form.setTopicName((String) DBUtilities.getInstance().getResultObject("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "TOPICID"), solution.get("TOPICID"), 0), "TOPICNAME"));
        for (String owner : getSolutionOwnersFromDB(solutionId))
        {
            // Owner ids come back as strings and are converted back to Long.
            form.getOwnerIds().add(Long.valueOf(owner));
        }
        return form;
    }

    /**
     * The base criteria narrowed to what a requester may see: approved, public, either for everyone or for
     * one of the requester's user groups, and not past its expiry date.
     */
    public Criteria getCriteriaForRequester(Criteria base)
    {
        Long userId = APIContext.getLoggedInUserId();
        Vector groups = DBUtilities.getInstance().getResultVector("UserGroupMember", new Criteria(Column.getColumn("UserGroupMember", "USERID"), userId, 0), "GROUPID");
        // Solutions mapped to any group the logged-in user belongs to; these pass the group test
        // below.
        Vector groupSolutions = DBUtilities.getInstance().getResultVector("SolutionUGMapping", new Criteria(Column.getColumn("SolutionUGMapping", "GROUPID"), groups.toArray(), 8), "SOLUTIONID");
        // The "Approved" id is looked up by name on every call. The SolutionInfo columns resolve
        // only through the join in getSolutionQuery. EXPIRY_DATE -1 is accepted as no expiry; any
        // other value is compared against the current time in milliseconds.
        Criteria criteria = new Criteria(Column.getColumn("Solution", "STATUSID"), SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"), 0)
                .and(new Criteria(Column.getColumn("Solution", "ISPUBLIC"), Boolean.TRUE, 0))
                .and(new Criteria(Column.getColumn("SolutionInfo", "HAS_USER_GROUP"), Boolean.FALSE, 0).or(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), groupSolutions.toArray(), 8)))
                .and(new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), -1L, 0).or(new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), System.currentTimeMillis(), 5)));
        // A null base gives the visibility filter alone.
        return base == null ? criteria : base.and(criteria);
    }

    /**
     * Whether requesters may use solutions at all (setting Requester_canViewSolutions, on when unset).
     */
    public boolean checkRequesterCanAccessSolution()
    {
        // Boolean.valueOf is true only for "true" in any case, so any other stored text turns
        // access off.
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("Requester_canViewSolutions", CATEGORY, "true"));
    }

    /**
     * A solution setting ("true"/"false"; "false" when unset).
     */
    public String getSolutionGlobalConfigParamValue(String key)
    {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(key, CATEGORY, "false");
    }

    /**
     * The solution's owner ids, as strings; empty when it has none.
     */
    public String[] getSolutionOwnersFromDB(Long solutionId)
    {
        // Each owner id is converted with String.valueOf, so the array keeps the stored order.
        Vector owners = DBUtilities.getInstance().getResultVector("SolutionOwner", idCriteria("SolutionOwner", solutionId), "OWNERID");
        String[] ids = new String[owners.size()];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = String.valueOf(owners.get(i));
        }
        return ids;
    }

    /**
     * Whether requesters may forward solutions (setting Requester_canForwardSolutions, off when unset).
     */
    public boolean checkRequesterCanAccessForward()
    {
        return Boolean.valueOf(getSolutionGlobalConfigParamValue("Requester_canForwardSolutions"));
    }

    /**
     * The user's vote on the solution.
     */
    public SelectQuery getSelectQueryForSolutionLikesTable(Long solutionId, Long userId)
    {
        SelectQuery query = new SelectQueryImpl("SolutionLikes");
        // Matches the one vote of this user on this solution.
        query.setCriteria(idCriteria("SolutionLikes", solutionId).and(new Criteria(Column.getColumn("SolutionLikes", "USERID"), userId, 0)));
        return query;
    }

    /**
     * A solution notification template with $id, $title, $description, $topic and $status in its subject
     * and description replaced from the solution.
     */
    public JSONObject getSolutionNotificationContent(Long solutionId, Long templateId) throws SDPAPIException
    {
        // The template must belong to the solution module; any other template id fails like a
        // missing one, with 4007.
        Criteria criteria = new Criteria(Column.getColumn("NotificationTemplate", "TEMPLATEID"), templateId, 0)
                .and(new Criteria(Column.getColumn("NotificationTemplate", "MODULE"), "solution", 0));
        Row template = DataAccessUtil.getInstance().get("NotificationTemplate", criteria).getFirstRow("NotificationTemplate");
        SolutionForm form = getSolutionDetails(solutionId);
        if (template == null || form == null)
        {
            throw new SDPAPIException(4007, "No such solution or solution notification template");
        }
        JSONObject json = NotificationV3APIUtil.getTemplateJSON(template);
        // Each replacement works on the result of the previous one, so "$topic" inside a title is
        // itself replaced while the description, inserted last, stays as written. A null title,
        // topic or status becomes the text "null"; a null description becomes empty.
        for (String key : new String[] { "subject", "description" })
        {
            String text = json.optString(key).replace("$id", String.valueOf(solutionId)).replace("$title", String.valueOf(form.getTitle())).replace("$topic", String.valueOf(form.getTopicName()));
            json.put(key, text.replace("$status", String.valueOf(form.getStatusName())).replace("$description", form.getDescription() == null ? "" : form.getDescription()));
        }
        return json;
    }

    /**
     * The number of solutions the caller may see, in all and per status name.
     */
    public JSONObject getSummaryJson(APIRequest apiRequest)
    {
        // Technicians count every solution; anyone else only what the requester filter lets them
        // see.
        Criteria criteria = ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) ? null : getCriteriaForRequester(null);
        JSONObject summary = new JSONObject().put("total_count", 0);
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get(getSolutionQuery(criteria)).getRows("Solution"); rows.hasNext();)
        {
            // increment sets an absent key to 1: two Approved and one Draft give
            // {"total_count":3,"Approved":2,"Draft":1}.
            summary.increment(SolutionDetailsUtil.getInstance().getSolutionStatusName(rows.next().getLong("STATUSID")));
            summary.increment("total_count");
        }
        return summary;
    }

    /**
     * An attachment history entry: its diffs gathered into "attachment" {field: value}.
     */
    public JSONObject modifyAttachmentJsonObject(JSONObject historyJson)
    {
        // put returns the same object, so the entry is changed in place and returned.
        return historyJson.put("attachment", diffValues(historyJson));
    }

    /**
     * A relation history entry: its diffs gathered into "solution_relation", with the linked solution's title.
     */
    public JSONObject modifySolutionRelationJsonObject(JSONObject historyJson)
    {
        JSONObject relation = diffValues(historyJson);
        if (relation.has("relationid"))
        {
            // The relation id is read as text and parsed to Long; putOpt leaves "title" out when
            // no solution matches.
            relation.putOpt("title", DBUtilities.getInstance().getResultObject("Solution", idCriteria("Solution", Long.valueOf(relation.get("relationid").toString())), "TITLE"));
        }
        return historyJson.put("solution_relation", relation);
    }

    private static JSONObject diffValues(JSONObject historyJson)
    {
        JSONObject values = new JSONObject();
        JSONArray diffs = historyJson.optJSONArray("diff");
        for (int i = 0; diffs != null && i < diffs.length(); i++)
        {
            JSONObject diff = diffs.getJSONObject(i);
            // The current value is used, or the previous one when current is null: {field "name",
            // previous "a.txt", current null} gives {"name":"a.txt"}. putOpt drops a null value.
            values.putOpt(diff.optString("field"), diff.isNull("current_value") ? diff.opt("previous_value") : diff.opt("current_value"));
        }
        return values;
    }

    /**
     * Solutions with their SolutionInfo rows, matching the criteria (all when null).
     */
    static SelectQuery getSolutionQuery(Criteria criteria)
    {
        SelectQuery query = new SelectQueryImpl("Solution");
        // An inner join, so a solution without a SolutionInfo row is never returned.
        query.addJoin(new Join("Solution", "SolutionInfo", new String[] { "SOLUTIONID" }, new String[] { "SOLUTIONID" }, Join.INNER_JOIN));
        query.setCriteria(criteria);
        return query;
    }

    private static Criteria idCriteria(String table, Long solutionId)
    {
        return new Criteria(Column.getColumn(table, "SOLUTIONID"), solutionId, 0);
    }
}
