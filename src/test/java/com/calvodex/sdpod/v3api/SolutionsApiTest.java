/*
 * Exercises the solution jobs end to end. Each test calls APIRequestProcessor.process as
 * administrator, technician or requester, reads the response through code and ok, and checks
 * stored columns directly. SolutionAuthorizationTest reuses these static helpers. The database is
 * shared, so each test creates its own solutions, compares topic counts as before-and-after
 * differences, and restores in finally any GlobalConfig parameter changed through setting.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.handler.APIRequestProcessor;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The solutions jobs through APIRequestProcessor (the servlet's entry). Users: 2 administrator, 3 technician
 * (ModifySolutions), 4 requester.
 */
public class SolutionsApiTest
{
    static final long ADMIN = 2, TECH = 3, REQUESTER = 4;

    /**
     * Null input is sent as an empty JSON object. The final null passes no per-call values map.
     */
    static JSONObject call(String method, String path, String input, long user)
    {
        return APIRequestProcessor.process(method, path, new JSONObject(input == null ? "{}" : input), user, null);
    }

    static int code(JSONObject result)
    {
        JSONObject status = result.getJSONObject("response_status");
        // Yields 2000 when the top-level status is 2000 and otherwise the first message's
        // status_code, so every error code asserted here is a message code. A failed response
        // without messages throws JSONException instead.
        return status.getInt("status_code") == 2000 ? 2000 : status.getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    static JSONObject ok(JSONObject result)
    {
        // The supplier renders the whole response only when the assertion fails, so the failure
        // shows what came back.
        assertEquals(2000, code(result), result::toString);
        return result;
    }

    /** A new solution in the topic, by the technician; approved by the administrator when asked. */
    static long create(String title, long topic, boolean approve)
    {
        // The title is spliced into the JSON text unescaped, so it must not contain quotes or
        // backslashes.
        String input = "{\"solution\":{\"title\":\"" + title + "\",\"topic\":{\"id\":" + topic + "},\"is_public\":true}}";
        long id = ok(call("POST", "/solutions", input, TECH)).getJSONObject("solution").getLong("id");
        if (approve)
        {
            ok(call("PUT", "/solutions/" + id + "/_approve", null, ADMIN));
        }
        return id;
    }

    static Object value(String table, String column, long id)
    {
        // Reads one column of the row whose SOLUTIONID equals id, so the table must have a
        // SOLUTIONID column.
        return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, "SOLUTIONID"), id, 0), column);
    }

    static long topicCount(long topic)
    {
        return (Long) DBUtilities.getInstance().getResultObject("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topic, 0), "SOLUTIONCOUNT");
    }

    static void setting(String param, String value)
    {
        // Only rewrites PARAMVALUE of an existing GlobalConfig row and adds none. The change lasts
        // for every later test until it is set back.
        UpdateQuery query = new UpdateQueryImpl("GlobalConfig");
        query.setUpdateColumn("PARAMVALUE", value);
        query.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), param, 0));
        DataAccessUtil.getInstance().update(query);
    }

    static String status(long id)
    {
        // This GET also raises the solution's hit count, so keep it away from NOOFHITS checks.
        return ok(call("GET", "/solutions/" + id, null, ADMIN)).getJSONObject("solution").getJSONObject("approval_status").getString("name");
    }

    @Test
    public void addSolution() throws Exception
    {
        long before = topicCount(2);
        // The SMTP test server starts before the POST so that the mail sent on creation is
        // captured. It stops in finally so its port is freed even when an assertion fails.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.start();
        JSONObject solution;
        try
        {
            solution = ok(call("POST", "/solutions", "{\"solution\":{\"title\":\"Paper jam\",\"topic\":{\"id\":2},\"owner\":[{\"id\":3}]}}", TECH)).getJSONObject("solution");
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("administrator@servicedesk.local", mails[0].getAllRecipients()[0].toString());
            assertTrue(mails[0].getSubject().contains("Paper jam"), mails[0].getSubject());
        }
        finally
        {
            smtp.stop();
        }
        assertEquals("UnApproved", solution.getJSONObject("approval_status").getString("name"));
        // Review and expiry dates are stored as -1 when none are given.
        assertEquals(-1L, value("SolutionInfo", "REVIEW_DATE", solution.getLong("id")));
        assertEquals(-1L, value("SolutionInfo", "EXPIRY_DATE", solution.getLong("id")));
        assertEquals(before + 1, topicCount(2));
        // Each bad creation has its own code. User groups without is_public give 4001, and so does
        // review 5000 after expiry 4000. An approval status given by name gives 4001 even for the
        // administrator. A requester as owner, or a requester creating, gives 4002, and a missing
        // title gives 4012.
        assertEquals(4001, code(call("POST", "/solutions", "{\"solution\":{\"title\":\"x\",\"topic\":{\"id\":2},\"user_group_mapping\":[{\"id\":1}]}}", TECH)));
        assertEquals(4001, code(call("POST", "/solutions", "{\"solution\":{\"title\":\"x\",\"topic\":{\"id\":2},\"review_date\":{\"value\":5000},\"expiry_date\":{\"value\":4000}}}", TECH)));
        assertEquals(4001, code(call("POST", "/solutions", "{\"solution\":{\"title\":\"x\",\"topic\":{\"id\":2},\"approval_status\":{\"name\":\"Rejected\"}}}", ADMIN)));
        assertEquals(4002, code(call("POST", "/solutions", "{\"solution\":{\"title\":\"x\",\"topic\":{\"id\":2},\"owner\":[{\"id\":4}]}}", TECH)));
        assertEquals(4002, code(call("POST", "/solutions", "{\"solution\":{\"title\":\"x\",\"topic\":{\"id\":2}}}", REQUESTER)));
        assertEquals(4012, code(call("POST", "/solutions", "{\"solution\":{\"topic\":{\"id\":2}}}", TECH)));
    }

    @Test
    public void editSolution()
    {
        long id = create("Laptop fan", 3, true);
        long oldTopic = topicCount(3), newTopic = topicCount(6);
        // Renaming an approved solution and moving it from topic 3 to 6 returns it to UnApproved
        // and records user 3 as last updater. It also moves one from the old topic's count to the
        // new one's.
        JSONObject solution = ok(call("PUT", "/solutions/" + id, "{\"solution\":{\"title\":\"Laptop fan noise\",\"topic\":{\"id\":6}}}", TECH)).getJSONObject("solution");
        assertEquals("UnApproved", solution.getJSONObject("approval_status").getString("name"));
        assertEquals("3", solution.getJSONObject("last_updated_by").getString("id"));
        assertEquals(oldTopic - 1, topicCount(3));
        assertEquals(newTopic + 1, topicCount(6));
        JSONArray history = ok(call("GET", "/solutions/" + id + "/history", null, TECH)).getJSONArray("history");
        // The newest history entry is last in the array. Its diff holds the new title and the
        // status change but no last_updated field.
        JSONObject edit = history.getJSONObject(history.length() - 1);
        assertEquals("edit", edit.getJSONObject("operation").getString("name"));
        String fields = edit.getJSONArray("diff").toString();
        assertTrue(fields.contains("Laptop fan noise") && fields.contains("approval_status"), fields);
        assertFalse(fields.toLowerCase().contains("last_updated"), fields);
        ok(call("PUT", "/solutions/" + id + "/_expire", "{\"solution\":{\"operation_comment\":\"outdated\"}}", ADMIN));
        // After the administrator expires the solution, the technician's edit gives 4002.
        assertEquals(4002, code(call("PUT", "/solutions/" + id, "{\"solution\":{\"title\":\"again\"}}", TECH)));
    }

    @Test
    public void getRaisesHitCount()
    {
        long id = create("Hits", 2, false);
        ok(call("GET", "/solutions/" + id, null, TECH));
        ok(call("GET", "/solutions/" + id, null, TECH));
        // Two GETs give NOOFHITS 2, so creating the solution counts no hit.
        assertEquals(2L, value("SolutionInfo", "NOOFHITS", id));
        assertEquals(4007, code(call("GET", "/solutions/999999", null, TECH)));
    }

    @Test
    public void listSolutions()
    {
        long approved = create("List approved", 5, true);
        create("List draft", 6, false);
        ok(call("PUT", "/solutions/" + approved + "/_like", null, REQUESTER));
        String topicFilter = "\"search_criteria\":{\"field\":\"topic.id\",\"condition\":\"is\",\"value\":\"4\"}";
        // The filter names topic 4, yet solutions created in topics 5 and 6 are expected in the
        // list. The one like sorts the approved one first, and row_count 100 makes total_count
        // equal the rows returned.
        JSONObject all = ok(call("GET", "/solutions", "{\"list_info\":{" + topicFilter + ",\"sort_field\":\"likes\",\"sort_order\":\"desc\",\"get_total_count\":true,\"row_count\":100}}", TECH));
        JSONArray rows = all.getJSONArray("solutions");
        assertTrue(rows.toString().contains("\"List draft\""));
        assertEquals(String.valueOf(approved), rows.getJSONObject(0).getString("id"));
        assertEquals(rows.length(), all.getJSONObject("list_info").getInt("total_count"));
        // The requester's listing shows the approved solution only, and the All filter gives the
        // requester 4002.
        String requesterView = ok(call("GET", "/solutions", "{\"list_info\":{" + topicFilter + ",\"row_count\":100}}", REQUESTER)).toString();
        assertTrue(requesterView.contains("\"List approved\"") && !requesterView.contains("\"List draft\""), requesterView);
        assertEquals(4002, code(call("GET", "/solutions", "{\"list_info\":{\"filter_by\":{\"name\":\"All\"}}}", REQUESTER)));
        JSONObject page = ok(call("GET", "/solutions", "{\"list_info\":{\"row_count\":1,\"sort_field\":\"total_comment_count\"}}", TECH));
        // One row per page, with at least the two solutions made here, must report has_more_rows.
        assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));
        assertEquals(1, page.getJSONArray("solutions").length());
    }

    @Test
    public void approveRejectExpireActive()
    {
        long id = create("Approvals", 2, false);
        // Traces the states. On an unapproved solution the technician's approve and like both give
        // 4002. Approving an approved one gives 4002, while a rejected one approves again, and
        // reset_ratings empties both the like count and the SolutionLikes rows.
        assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_approve", null, TECH)));
        assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_like", null, TECH)));
        ok(call("PUT", "/solutions/" + id + "/_approve", null, ADMIN));
        ok(call("PUT", "/solutions/" + id + "/_like", null, REQUESTER));
        assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_approve", null, ADMIN)));
        ok(call("PUT", "/solutions/" + id + "/_reject", null, ADMIN));
        JSONObject approved = ok(call("PUT", "/solutions/" + id + "/_approve", "{\"solution\":{\"reset_ratings\":true}}", ADMIN)).getJSONObject("solution");
        assertEquals(0, approved.getLong("likes"));
        assertEquals(0, DataAccessUtil.getInstance().get("SolutionLikes", new Criteria(Column.getColumn("SolutionLikes", "SOLUTIONID"), id, 0)).size("SolutionLikes"));
        // Expire without operation_comment gives 4012. Approving an expired one gives 4002,
        // _active returns it to UnApproved, and _active again gives 4002.
        assertEquals(4012, code(call("PUT", "/solutions/" + id + "/_expire", null, ADMIN)));
        ok(call("PUT", "/solutions/" + id + "/_expire", "{\"solution\":{\"operation_comment\":\"old\"}}", ADMIN));
        assertEquals("Expired", status(id));
        assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_approve", null, ADMIN)));
        ok(call("PUT", "/solutions/" + id + "/_active", null, ADMIN));
        assertEquals("UnApproved", status(id));
        assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_active", null, ADMIN)));
        // The administrator gets 4002 approving a solution the administrator created, until
        // SOLUTIONSELFAPPROVE is true.
        long own = ok(call("POST", "/solutions", "{\"solution\":{\"title\":\"Own\",\"topic\":{\"id\":2}}}", ADMIN)).getJSONObject("solution").getLong("id");
        assertEquals(4002, code(call("PUT", "/solutions/" + own + "/_approve", null, ADMIN)));
        setting("SOLUTIONSELFAPPROVE", "true");
        try
        {
            ok(call("PUT", "/solutions/" + own + "/_approve", null, ADMIN));
        }
        finally
        {
            setting("SOLUTIONSELFAPPROVE", "false");
        }
    }

    @Test
    public void ratings()
    {
        long id = create("Ratings", 2, true);
        ok(call("PUT", "/solutions/" + id + "/_like", null, REQUESTER));
        // One rating per user: a second like gives 4002 and a dislike replaces the like (likes 0,
        // dislikes 1). _removelike drops the requester's rating whatever its kind and keeps the
        // technician's like, and a second removal gives 4002.
        assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_like", null, REQUESTER)));
        JSONObject solution = ok(call("PUT", "/solutions/" + id + "/_dislike", null, REQUESTER)).getJSONObject("solution");
        assertEquals(0, solution.getLong("likes"));
        assertEquals(1, solution.getLong("dislikes"));
        ok(call("PUT", "/solutions/" + id + "/_like", null, TECH));
        solution = ok(call("PUT", "/solutions/" + id + "/_removelike", null, REQUESTER)).getJSONObject("solution");
        assertEquals(1, solution.getLong("likes"));
        assertEquals(0, solution.getLong("dislikes"));
        assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_removelike", null, REQUESTER)));
        setting("HelpfulnessRating_isRequesterPermission", "false");
        try
        {
            assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_like", null, REQUESTER)));
        }
        finally
        {
            setting("HelpfulnessRating_isRequesterPermission", "true");
        }
        // The requester's reset gives 4002, the administrator's zeroes likes, and liking an
        // unapproved solution gives even the technician 4002.
        assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_resetratings", null, REQUESTER)));
        solution = ok(call("PUT", "/solutions/" + id + "/_resetratings", null, ADMIN)).getJSONObject("solution");
        assertEquals(0, solution.getLong("likes"));
        long draft = create("Unapproved ratings", 2, false);
        assertEquals(4002, code(call("PUT", "/solutions/" + draft + "/_like", null, TECH)));
    }

    @Test
    public void commentCountAndEnableComment()
    {
        long id = create("Comments", 2, true);
        JSONObject input = new JSONObject().put("solution", new JSONObject().put("public_comment_count_increase", true));
        // Raising the public count also raises the total, both going from 0 to 1.
        ok(APIRequestProcessor.process("PUT", "/solutions/" + id + "/_update_comment_count", input, ADMIN, null));
        assertEquals(1L, value("SolutionStatistics", "TOTALCOMMENTSCOUNT", id));
        assertEquals(1L, value("SolutionStatistics", "PUBLICCOMMENTSCOUNT", id));
        // The technician gets 4002. The administrator's call stores IS_COMMENTS_ENABLED false and
        // logs Disable_Comments, while the count update leaves no history.
        assertEquals(4002, code(call("PUT", "/solutions/" + id + "/_enablecomment", "{\"solution\":{\"comments_enabled\":false}}", TECH)));
        ok(call("PUT", "/solutions/" + id + "/_enablecomment", "{\"solution\":{\"comments_enabled\":false}}", ADMIN));
        assertEquals(false, value("SolutionInfo", "IS_COMMENTS_ENABLED", id));
        String history = ok(call("GET", "/solutions/" + id + "/history", null, ADMIN)).toString();
        assertTrue(history.contains("Disable_Comments") && !history.contains("update_comment_count"), history);
    }

    @Test
    public void notificationTemplatesAndSummary()
    {
        long id = create("Templates", 2, true);
        // A template fetched by id comes back filled with the solution's title. The list needs
        // notification_template with both module and type, gives 4012 without them, and returns
        // one template for the solution module's forward type.
        JSONObject filled = ok(call("GET", "/solutions/" + id + "/_notification_templates/1", null, TECH)).getJSONObject("notification_templates");
        assertTrue(filled.toString().contains("Templates"), filled::toString);
        JSONArray templates = ok(call("GET", "/solutions/" + id + "/_notification_templates", "{\"notification_template\":{\"module\":\"solution\",\"type\":\"forward\"}}", TECH)).getJSONArray("notification_templates");
        assertEquals(1, templates.length());
        assertEquals(4012, code(call("GET", "/solutions/" + id + "/_notification_templates", null, TECH)));
        assertEquals(4012, code(call("GET", "/solutions/" + id + "/_notification_templates", "{\"notification_template\":{\"module\":\"solution\"}}", TECH)));
        assertTrue(ok(call("GET", "/solutions/_summary", null, TECH)).has("solution_summary"));
    }

    @Test
    public void historyAndMetaInfo()
    {
        long id = create("History", 2, true);
        ok(call("PUT", "/solutions/" + id + "/_like", null, REQUESTER));
        JSONArray history = ok(call("GET", "/solutions/" + id + "/history", null, TECH)).getJSONArray("history");
        // Creation and approval give two entries in that order, and the requester's like adds
        // none.
        assertEquals(2, history.length(), history::toString);
        assertEquals("Created", history.getJSONObject(0).getJSONObject("operation").getString("display_name"));
        JSONObject approve = history.getJSONObject(1);
        assertEquals("Approved", approve.getJSONObject("operation").getString("display_name"));
        assertEquals("Approved", approve.getJSONArray("diff").getJSONObject(0).getString("current_value"));
        JSONObject all = ok(call("GET", "/solutions/_metainfo", null, TECH)).getJSONObject("metainfo").getJSONObject("fields");
        JSONObject requester = ok(call("GET", "/solutions/_metainfo", null, REQUESTER)).getJSONObject("metainfo").getJSONObject("fields");
        // The requester's metainfo lacks owner but keeps title, while the technician's has owner.
        assertTrue(all.has("owner") && !requester.has("owner") && requester.has("title"), requester::toString);
    }

    @Test
    public void deleteSolution()
    {
        long id = create("Delete me", 3, true);
        long before = topicCount(3);
        // The requester gets 4002. The technician's delete lowers the topic count by one, and a
        // later GET gives 4007.
        assertEquals(4002, code(call("DELETE", "/solutions/" + id, null, REQUESTER)));
        ok(call("DELETE", "/solutions/" + id, null, TECH));
        assertEquals(before - 1, topicCount(3));
        assertEquals(4007, code(call("GET", "/solutions/" + id, null, TECH)));
    }
}
