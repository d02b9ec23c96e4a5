/*
 * Runs FieldFormRulesAction's request modes end to end and checks their JSON output, forwards,
 * request attributes and the rows they leave in the store. Every call goes through run. It builds
 * a proxy request from name/value pairs and a proxy response whose writer fills body, then either
 * calls execute or invokes the mode's method by reflection to get past the licence gate. The
 * fields attributes, body and contentType are replaced on every run, so assertions must read them
 * before the next call. Nothing here removes rules between tests, so each test saves under rule
 * names of its own.
 */
package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FieldFormRulesActionTest
{
    /**
     * Value placed in every criteria and action field by save; saveAddsEditsAndFormatsDates parses
     * it with Long.valueOf and expects it back formatted for user 2.
     */
    private static final String DATE = "1700000000000";
    /**
     * Working directory as found before the tests, kept so restore can put it back after the last
     * test of the class.
     */
    private static String userDir;

    /**
     * A new action per test, because JUnit creates a new instance of the test class for each test
     * method by default.
     */
    private final FieldFormRulesAction action = new FieldFormRulesAction();
    private final ActionMapping mapping = new ActionMapping();
    /**
     * These three are written by run and its proxies, and read by the assertions that follow.
     */
    private Map<String, Object> attributes;
    private StringWriter body;
    private String contentType;

    @BeforeAll
    static void startInBin()
    {
        userDir = System.getProperty("user.dir");
        // Changed once for the whole class and undone only in restore.
        System.setProperty("user.dir", new File(userDir, "bin").getAbsolutePath());
    }

    @AfterAll
    static void restore()
    {
        System.setProperty("user.dir", userDir);
    }

    @BeforeEach
    void setUp()
    {
        // run always supplies a mode parameter, so this names the parameter that carries the
        // method name for dispatch.
        mapping.setParameter("mode");
        // Struts' findForward falls back to the module config for names that are not local
        // forwards, so the mapping needs one.
        mapping.setModuleConfig(new ModuleConfigImpl(""));
        // The tests assert on only these two forwards: success for a served page and AuthError for
        // a refused request.
        mapping.addForwardConfig(new ActionForward("success", "/success.jsp", false));
        mapping.addForwardConfig(new ActionForward("AuthError", "/AuthError.jsp", false));
        // User 2 is the default signed-in user; some tests switch to user 3 or 4 to be refused.
        MDHThreadLocal.setUserId(2L);
    }

    @AfterEach
    void signOut()
    {
        // Cleared so that a user set by one test cannot carry over to the next test on the same
        // thread.
        MDHThreadLocal.setUserId(null);
    }

    /** Through execute as Struts dispatches it, or (gate false) straight to the method behind the licence gate. */
    private ActionForward run(final boolean gate, final String httpMethod, final String mode, final String... params) throws Exception
    {
        // params is read as name/value pairs. A repeated name, such as ruleIds[] in
        // copyRulesToOtherTemplates, adds to one list: getParameterValues returns all of it and
        // getParameter only the first. An odd count throws ArrayIndexOutOfBoundsException.
        final Map<String, List<String>> values = new HashMap<>();
        values.put("mode", List.of(mode));
        for (int i = 0; i < params.length; i += 2)
        {
            values.computeIfAbsent(params[i], k -> new ArrayList<>()).add(params[i + 1]);
        }
        // New on every call, so after several runs only the last call's attributes and output
        // remain.
        attributes = new HashMap<>();
        body = new StringWriter();
        // A PrintWriter over a Writer adds no buffer, so text the action prints is in body at
        // once, whether or not it is flushed.
        final PrintWriter writer = new PrintWriter(body);
        // The proxy answers only these request methods; every other method returns null, which
        // throws NullPointerException for a method with a primitive return type.
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName())
        {
            case "getParameter" -> values.containsKey(a[0]) ? values.get(a[0]).get(0) : null;
            case "getParameterValues" -> values.containsKey(a[0]) ? values.get(a[0]).toArray(new String[0]) : null;
            case "getMethod" -> httpMethod;
            case "getAttribute" -> attributes.get(a[0]);
            case "setAttribute" -> attributes.put((String) a[0], a[1]);
            default -> null;
        });
        // Records the content type and hands out the shared writer; every other response call is a
        // no-op returning null.
        final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) ->
        {
            if (m.getName().equals("setContentType"))
            {
                contentType = (String) a[0];
            }
            return m.getName().equals("getWriter") ? writer : null;
        });
        if (gate)
        {
            // Struts' own entry point with a null form; for the change module the test expects
            // success but no rule data.
            return action.execute(mapping, null, request, response);
        }
        // getMethod finds only a public method with exactly this Struts signature; an exception
        // thrown inside it reaches the test wrapped in InvocationTargetException.
        return (ActionForward) FieldFormRulesAction.class.getMethod(mode, ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class).invoke(action, mapping, null, request, response);
    }

    /**
     * Posts a rule with one criteria and one set_value action on the same date field. A null
     * ruleId leaves RULEID out, which makes a new rule; a value makes an edit. The script is "var
     * " plus the name with spaces as underscores, e.g. "edited rule" gives "var edited_rule;".
     */
    private JSONObject save(final boolean gate, final String module, final String templateId, final Object ruleType, final String name, final String ruleId) throws Exception
    {
        final JSONObject values = new JSONObject().put("VALUES", new JSONArray().put(DATE));
        final JSONObject rule = new JSONObject().put("RULENAME", name).put("RuleEvent", "onform_load").put("RULETYPE", ruleType).putOpt("RULEID", ruleId);
        // Any module other than "change" uses dueDate, the date field the INCIDENT tests read from
        // FieldDetails.
        final String field = "change".equals(module) ? "scheduledStart" : "dueDate";
        // values is copied through its text, so the criteria and the action field each get their
        // own object and adding FIELDID to one leaves the other alone.
        rule.put("CRITERIAS", new JSONArray().put(new JSONObject(values.toString()).put("FIELDID", field).put("CONDITION", "is")));
        rule.put("ACTIONS", new JSONArray().put(new JSONObject().put("TYPE", "set_value").put("FIELDS", new JSONArray().put(new JSONObject(values.toString()).put("FIELDID", field)))));
        run(gate, "POST", "saveRuleData", "module", module, "templateId", templateId, "ruleData", rule.toString(), "script", "var " + name.replace(' ', '_') + ";");
        // Throws JSONException when the action writes nothing or no JSON object;
        // rulesOfAnotherModuleAreLeftAlone relies on this.
        return new JSONObject(body.toString());
    }

    private Long saveNew(final String name, final Object ruleType) throws Exception
    {
        // ruleData in the response is a string that holds JSON, so it is parsed a second time to
        // reach the new RULEID.
        return new JSONObject(save(true, "change", "1", ruleType, name, null).getString("ruleData")).getLong("RULEID");
    }

    private Object ruleValue(final Long ruleId, final String column) throws Exception
    {
        // Reads one column of the RuleData row whose RULEID equals ruleId (comparator 0), or null
        // once that row is gone.
        return DBUtilities.getInstance().getResultObject("RuleData", new Criteria(Column.getColumn("RuleData", "RULEID"), ruleId, 0), column);
    }

    private JSONArray listed(final String templateId, final String rulesRequired) throws Exception
    {
        // Lists the onform_load rules of one change template. rulesRequired chooses the scope: the
        // tests use templateSpecific, global and all.
        run(true, "GET", "setTemplateRules", "module", "change", "templateId", templateId, "ruleType", "onform_load", "rulesRequired", rulesRequired);
        return new JSONObject(body.toString()).getJSONArray("fafr_list");
    }

    private static boolean hasRule(final JSONArray rules, final Long ruleId)
    {
        // ruleId is unboxed against a long, so rules are compared by value, not by Long identity.
        // An entry without RULEID throws NullPointerException.
        return rules.toList().stream().anyMatch(r -> ruleId == ((Number) ((Map<?, ?>) r).get("RULEID")).longValue());
    }

    @Test
    void rulesPageForwardsWithTheRequestAttributes() throws Exception
    {
        assertEquals("success", run(true, "GET", "getRulesList", "module", "change", "templateId", "1").getName());
        assertEquals("1", attributes.get("TemplateId"));
        // Through the gate the change module still forwards to success and sets TemplateId, but it
        // gives no Templates.
        assertNull(attributes.get("Templates"), "ChangeModule is not licensed: no rule data");
        // Skips execute so that INCIDENT, which the gate refuses (see
        // unlicensedModulesAreRefused), can be served. The template ids and the task key come from
        // the store's seed data.
        assertEquals("success", run(false, "GET", "getRulesList", "module", "INCIDENT", "templateId", "3").getName());
        assertEquals(3L, ((JSONArray) attributes.get("Templates")).getJSONObject(0).getLong("TEMPLATEID"));
        assertEquals(4L, ((JSONArray) attributes.get("InactiveTemplates")).getJSONObject(0).getLong("TEMPLATEID"));
        assertTrue(((JSONObject) attributes.get("TemplateEventRules")).has("onfield_change"));
        assertTrue(((JSONObject) attributes.get("Tasks")).has("2"));
    }

    @Test
    void ruleEditorDataComesAsJson() throws Exception
    {
        // Through the gate the change module yields only the three sample scripts.
        run(true, "GET", "NewRuleList", "module", "change", "templateId", "1");
        assertEquals(3, new JSONObject(body.toString()).getJSONArray("sampleScript").length());
        run(false, "GET", "NewRuleList", "module", "INCIDENT", "templateId", "3");
        final JSONObject json = new JSONObject(body.toString());
        assertEquals("date", json.getJSONObject("FieldDetails").getJSONObject("dueDate").getString("TYPE"));
        // The login details are those of user 2, the user set in setUp.
        assertEquals("administrator", json.getJSONObject("LoginDetails").getString("LOGINNAME"));
        assertEquals(3, json.getJSONArray("sampleScript").length());
    }

    @Test
    void sampleScriptsComeFromConf() throws Exception
    {
        run(true, "GET", "getSampleScript", "module", "change");
        // This mode writes a bare JSON array, not an object.
        assertEquals(3, new JSONArray(body.toString()).length());
    }

    @Test
    void templateRulesListsOneEvent() throws Exception
    {
        final Long specific = saveNew("listed specific", 1);
        final Long global = saveNew("listed global", 3);
        // A rule of type 1 is listed as template-specific. A type 3 rule is listed only under
        // global.
        assertTrue(hasRule(listed("1", "templateSpecific"), specific));
        assertFalse(hasRule(listed("1", "templateSpecific"), global));
        assertTrue(hasRule(listed("1", "global"), global));
    }

    @Test
    void saveAddsEditsAndFormatsDates() throws Exception
    {
        final JSONObject saved = new JSONObject(save(true, "change", "1", 1, "saved rule", null).getString("ruleData"));
        // The expected text comes from the same formatter, for user 2 with a null third argument,
        // so the test does not fix a format.
        final String formatted = ServiceDeskUtil.getTimeAsString(2L, Long.valueOf(DATE), null);
        // The criteria gets its formatted values as an array in VALUES_DATE, next to VALUES.
        assertEquals(formatted, saved.getJSONArray("CRITERIAS").getJSONObject(0).getJSONArray("VALUES_DATE").getString(0));
        // The action field gets the formatted value as a single string, not an array.
        assertEquals(formatted, saved.getJSONArray("ACTIONS").getJSONObject(0).getJSONArray("FIELDS").getJSONObject(0).getString("VALUES_DATE"));
        // Read with get and toString because the stored id may be numeric; the edit request then
        // carries RULEID as a string.
        final String id = saved.get("RULEID").toString();
        assertEquals("success", save(true, "change", "1", 1, "edited rule", id).getString("result"));
        assertEquals("edited rule", ruleValue(Long.valueOf(id), "RULENAME"));
        // The edit replaces the script as well as the name.
        assertEquals("var edited_rule;", ruleValue(Long.valueOf(id), "SCRIPT"));
    }

    @Test
    void duplicateNameIsRefused() throws Exception
    {
        saveNew("twice", 1);
        // The same name on the same template is refused with this exact reply, but template 2
        // accepts it, so names must be unique per template.
        assertEquals("{\"result\":\"failure\",\"output\":\"duplicate\"}", save(true, "change", "1", 1, "twice", null).toString());
        assertEquals("success", save(true, "change", "2", 1, "twice", null).getString("result"));
    }

    @Test
    void deleteLogsCascadesAndRebuildsPageScript() throws Exception
    {
        final Long ruleId = saveNew("to delete", 2);
        // ruleIds[] carries the rules to delete; ruleEvent names the event whose rules are
        // affected.
        run(true, "POST", "deleteRule", "module", "change", "templateId", "1", "ruleEvent", "onform_load", "ruleIds[]", ruleId.toString());
        assertEquals("success", new JSONObject(body.toString()).getString("result"));
        assertNull(ruleValue(ruleId, "RULENAME"));
        // The template links of the deleted rule must be gone as well.
        assertNull(DBUtilities.getInstance().getResultObject("RuleTemplateLink", new Criteria(Column.getColumn("RuleTemplateLink", "RULEID"), ruleId, 0), "LINKID"));
        // Looks through every log message with OPERATION 2, since other tests may have logged
        // deletes before this one.
        assertTrue(DBUtilities.getInstance().getResultVector("FieldFormRuleLog", new Criteria(Column.getColumn("FieldFormRuleLog", "OPERATION"), 2, 0), "MESSAGE").contains("Selected rules deleted: [to delete]"));

        // File that the test expects PAGESCRIPT saves and deletes to rebuild, under the JVM temp
        // directory.
        final Path jsFile = Path.of(System.getProperty("java.io.tmpdir"), "servicedesk-pagescript", "pagescript.js");
        // PAGESCRIPT goes past the gate, with template -1 and type 3.
        final String psId = new JSONObject(save(false, "PAGESCRIPT", "-1", 3, "ps rule", null).getString("ruleData")).get("RULEID").toString();
        assertTrue(Files.readString(jsFile).contains("var ps_rule;"));
        run(false, "POST", "deleteRule", "module", "PAGESCRIPT", "templateId", "-1", "ruleIds[]", psId);
        assertFalse(Files.readString(jsFile).contains("var ps_rule;"));
    }

    @Test
    void copyRulesToOtherTemplates() throws Exception
    {
        final Long ruleId = saveNew("copied rule", 1);
        // Same name as the rule above but of type 3. Both saves must succeed, otherwise getString
        // throws.
        final Long globalId = saveNew("copied rule", 3);
        run(true, "POST", "copyRules", "module", "change", "templateId", "1", "ruleEvent", "onform_load", "templateIds[]", "2", "ruleIds[]", ruleId.toString(), "ruleIds[]", globalId.toString());
        // One result object is expected per target template; here template 2 is the only target.
        final JSONObject result = new JSONArray(body.toString()).getJSONObject(0);
        assertEquals("[\"copied rule\"]", result.getJSONArray("copied").toString());
        // Of the two rules with the same name, one is copied and the other is reported as a
        // duplicate in template 2.
        assertEquals("[\"copied rule\"]", result.getJSONArray("duplicate").toString());
        assertTrue(listed("2", "templateSpecific").toString().contains("copied rule"));
    }

    @Test
    void changeRuleTypeMovesRules() throws Exception
    {
        final Long ruleId = saveNew("moved rule", 1);
        // Type 2 with target template 2 moves the rule: it is listed as global on template 2 and
        // no longer listed on template 1.
        run(true, "POST", "changeRuleType", "module", "change", "templateId", "1", "templateIds[]", "2", "ruleIds[]", ruleId.toString(), "ruleType", "2");
        assertEquals("success", new JSONObject(body.toString()).getString("result"));
        assertTrue(hasRule(listed("2", "global"), ruleId));
        assertFalse(hasRule(listed("1", "all"), ruleId));
        // Back to type 1 with no templateIds: the rule is again template-specific on template 1.
        run(true, "POST", "changeRuleType", "module", "change", "templateId", "1", "ruleIds[]", ruleId.toString(), "ruleType", "1");
        assertTrue(hasRule(listed("1", "templateSpecific"), ruleId));
        // A GET to the same mode is refused, so it needs POST.
        assertEquals("AuthError", run(true, "GET", "changeRuleType", "module", "change", "templateId", "1", "ruleIds[]", ruleId.toString(), "ruleType", "3").getName());
        // The int 1 is boxed to an Integer, so this also requires RULETYPE to come back as an
        // Integer and not a Long.
        assertEquals(1, ruleValue(ruleId, "RULETYPE"));
    }

    @Test
    void changeRulesStatusDisablesAndEnables() throws Exception
    {
        final Long ruleId = saveNew("status rule", 1);
        run(true, "POST", "changeRulesStatus", "module", "change", "templateId", "1", "ruleIds[]", ruleId.toString(), "status", "disable");
        assertEquals("success", new JSONObject(body.toString()).getString("result"));
        // The assertions use Boolean values, so ISENABLED must read back as a Boolean.
        assertEquals(false, ruleValue(ruleId, "ISENABLED"));
        run(true, "POST", "changeRulesStatus", "module", "change", "templateId", "1", "ruleIds[]", ruleId.toString(), "status", "enable");
        assertEquals(true, ruleValue(ruleId, "ISENABLED"));
    }

    @Test
    void updateScriptReplacesTheScript() throws Exception
    {
        final Long ruleId = saveNew("script rule", 1);
        run(true, "POST", "updateScript", "module", "change", "ruleId", ruleId.toString(), "script", "alert(1);");
        // This mode answers with plain text, not JSON.
        assertEquals("success", body.toString());
        // startsWith allows a charset to follow the media type.
        assertTrue(contentType.startsWith("text/plain"));
        assertEquals("alert(1);", ruleValue(ruleId, "SCRIPT"));
    }

    @Test
    void rulesOfAnotherModuleAreLeftAlone() throws Exception
    {
        final Long changeRule = saveNew("change only", 1);
        final Long incidentRule = new JSONObject(save(false, "INCIDENT", "3", 1, "incident only", null).getString("ruleData")).getLong("RULEID");
        // User 3 sends no module: the change rule's script must stay as saved.
        MDHThreadLocal.setUserId(3L);
        run(true, "POST", "updateScript", "ruleId", changeRule.toString(), "script", "other();");
        assertEquals("var change_only;", ruleValue(changeRule, "SCRIPT"));
        MDHThreadLocal.setUserId(2L);
        // Each of the next four calls targets the INCIDENT rule while naming module change, and
        // none may alter it.
        run(true, "POST", "updateScript", "module", "change", "ruleId", incidentRule.toString(), "script", "other();");
        run(true, "POST", "changeRulesStatus", "module", "change", "ruleIds[]", incidentRule.toString(), "status", "disable");
        // The rename is expected to get no JSON reply, so parsing the body throws JSONException.
        assertThrows(JSONException.class, () -> save(true, "change", "1", 1, "renamed", incidentRule.toString()), "no answer");
        run(true, "POST", "deleteRule", "module", "change", "templateId", "1", "ruleIds[]", incidentRule.toString());
        assertEquals("var incident_only;", ruleValue(incidentRule, "SCRIPT"));
        assertEquals(true, ruleValue(incidentRule, "ISENABLED"));
        assertEquals("incident only", ruleValue(incidentRule, "RULENAME"));
        assertEquals("INCIDENT", ruleValue(incidentRule, "MODULE"));
    }

    @Test
    void unlicensedModulesAreRefused() throws Exception
    {
        for (final String module : new String[] { "INCIDENT", "SERVICE", "PAGESCRIPT" })
        {
            // Through the gate all three modules are refused with this message, whatever the
            // template.
            assertEquals("AuthError", run(true, "GET", "getRulesList", "module", module, "templateId", "-1").getName());
            assertEquals("Under-licensed to perform this operation", attributes.get("ErrorMsg"));
        }
    }

    @Test
    void usersWithoutTheRoleAreRefused() throws Exception
    {
        MDHThreadLocal.setUserId(3L);
        // saveRuleData is refused for user 3 before any ruleData is sent.
        assertEquals("AuthError", run(true, "POST", "saveRuleData", "module", "change", "templateId", "1").getName());
        // These calls go past the gate and are still refused, so the role check happens inside the
        // mode methods, not only in execute.
        assertEquals("AuthError", run(false, "GET", "NewRuleList", "module", "PAGESCRIPT", "templateId", "-1").getName());
        MDHThreadLocal.setUserId(4L);
        assertEquals("AuthError", run(false, "GET", "getRulesList", "module", "INCIDENT", "templateId", "3").getName());
        assertEquals("AuthError", run(false, "POST", "deleteRule", "module", "SERVICE", "templateId", "5", "ruleIds[]", "1").getName());
    }
}
