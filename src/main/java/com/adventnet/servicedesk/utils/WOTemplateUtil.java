/*
 * Reads and edits the field and form rules of one rules module at a time. Every method that takes
 * a module first runs it through checkModule, so an unknown name fails before the store is
 * touched. Reads go through rows(), which turns each store row into a JSONObject with json(), and
 * shape the results for the rules screen. Writes keep RuleData and RuleTemplateLink in step, and
 * each write on the PAGESCRIPT module ends in syncPageScript, which rebuilds the page-script file
 * from the enabled rules.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Templates, their fields and the field and form rules of each rules module, kept in the store.
 * A rule's RULETYPE is 1 (one template), 2 (global, for the templates linked in RuleTemplateLink)
 * or 3 (global, for every template); global rules have TEMPLATEID -1.
 */
public class WOTemplateUtil
{
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    private static WOTemplateUtil instance = null;

    /**
     * getRuleDetailsJSON sends these to the client in this order; nothing in this class checks
     * saved criteria against them.
     */
    private static final String[] OPERATORS = { "is", "is not", "contains", "not contains", "greater than", "less than", "is empty", "is not empty" };

    /**
     * These are likewise only listed for the client; saved ACTIONS are not checked against them.
     */
    private static final String[] ACTION_TYPES = { "show", "hide", "enable", "disable", "mandate", "non_mandate", "set_value", "clear_value", "execute_script" };

    public static WOTemplateUtil getInstance()
    {
        if (instance == null)
        {
            instance = new WOTemplateUtil();
        }
        return instance;
    }

    public JSONObject getFieldJSON(final String module, final Long templateId, final HttpServletRequest request) throws Exception
    {
        // Matches both the template's own fields and the global ones stored with TEMPLATEID -1, so
        // a template sees both.
        final Criteria crit = eq("RuleField", "MODULE", checkModule(module)).and(new Criteria(Column.getColumn("RuleField", "TEMPLATEID"), new Object[] { -1L, templateId }, 8));
        final JSONObject fields = new JSONObject();
        for (final JSONObject field : rows("RuleField", crit))
        {
            // Fields are keyed by FIELDID, so when a template field and a global one share an id,
            // the row that comes later in first-column order wins.
            fields.put(field.getString("FIELDID"), field);
        }
        final Long userId = ServiceDeskUtil.getInstance().getUserId();
        final DataObject account = DataAccessUtil.getInstance().get("AaaAccount", eq("AaaAccount", "ACCOUNT_ID", userId));
        final JSONObject requesterDetails = new JSONObject();
        // These values are AaaAccount column names, not the user's data, e.g. "email" maps to
        // "EMAILID", which the client can look up in LOGINDETAILS.
        requesterDetails.put("name", "FIRSTNAME").put("email", "EMAILID").put("login", "LOGINNAME");
        final JSONObject fieldJson = new JSONObject();
        fieldJson.put("FIELDOBJECT", fields);
        // An account id with no matching row gives an empty LOGINDETAILS object.
        fieldJson.put("LOGINDETAILS", account.containsTable("AaaAccount") ? json(account.getFirstRow("AaaAccount")) : new JSONObject());
        fieldJson.put("REQUESTERDETAILS", requesterDetails);
        return fieldJson;
    }

    public JSONObject getRulesObject(final String module, final String templateId, final String operation, final String rulesRequired) throws Exception
    {
        // A non-numeric templateId throws NumberFormatException here, before any read.
        final Long tmplId = Long.valueOf(templateId);
        final Map<Object, String> events = new HashMap<Object, String>();
        final JSONObject rulesObject = new JSONObject();
        // Every event type gets a key with an empty array, so the result lists all events even
        // when an event has no rule.
        for (final JSONObject event : rows("RuleEventTypes", null))
        {
            events.put(event.get("RULETYPEID"), event.getString("RULETYPE"));
            rulesObject.put(event.getString("RULETYPE"), new JSONArray());
        }
        final Set<Object> linked = new HashSet<Object>();
        // Holds the ids of the rules linked to this template, for the type 2 test below.
        for (final JSONObject link : rows("RuleTemplateLink", eq("RuleTemplateLink", "TEMPLATEID", tmplId)))
        {
            linked.add(link.get("RULEID"));
        }
        // A rulesRequired of "global" gives only global rules, "all" gives both kinds, and any
        // other value gives only this template's type 1 rules.
        final boolean specific = !"global".equals(rulesRequired);
        final boolean global = "global".equals(rulesRequired) || "all".equals(rulesRequired);
        for (final JSONObject rule : rows("RuleData", eq("RuleData", "MODULE", checkModule(module))))
        {
            final int ruleType = rule.getInt("RULETYPE");
            // e.g. with template 5 and "all": a type 1 rule on template 5 is taken, a type 2 rule
            // only when it is linked to 5, and a type 3 rule always; with template -1, every type
            // 2 rule is taken.
            final boolean wanted = ruleType == 1 ? specific && tmplId.equals(rule.getLong("TEMPLATEID")) : global && (ruleType == 3 || tmplId == -1 || linked.contains(rule.get("RULEID")));
            if (wanted)
            {
                final String event = events.get(rule.get("RULETYPEID"));
                rule.put("RuleEvent", event);
                // CRITERIAS and ACTIONS are stored as JSON array text, which is how saveRuleData
                // writes them, and are parsed back into arrays here.
                rule.put("CRITERIAS", new JSONArray(rule.getString("CRITERIAS")));
                rule.put("ACTIONS", new JSONArray(rule.getString("ACTIONS")));
                final JSONArray templates = new JSONArray();
                // TEMPLATES lists every template the rule is linked to, not only the requested
                // one; one extra query runs for each rule taken.
                for (final JSONObject link : rows("RuleTemplateLink", eq("RuleTemplateLink", "RULEID", rule.get("RULEID"))))
                {
                    templates.put(link.get("TEMPLATEID"));
                }
                rule.put("TEMPLATES", templates);
                rulesObject.getJSONArray(event).put(rule);
            }
        }
        return rulesObject;
    }

    public JSONArray getAllTemplatesOfModule(final String module, final String templateId) throws Exception
    {
        // Inactive templates are left out except the given one, so the template being edited still
        // appears even when it is inactive.
        final Criteria shown = eq("RuleTemplate", "ISACTIVE", true).or(eq("RuleTemplate", "TEMPLATEID", Long.valueOf(templateId)));
        return new JSONArray(rows("RuleTemplate", eq("RuleTemplate", "MODULE", checkModule(module)).and(shown)));
    }

    public JSONArray getInactiveTemplatesOfModule(final String module) throws Exception
    {
        return new JSONArray(rows("RuleTemplate", eq("RuleTemplate", "MODULE", checkModule(module)).and(eq("RuleTemplate", "ISACTIVE", false))));
    }

    public JSONObject getRuleDetailsJSON(final String module, final Long templateId) throws Exception
    {
        // The module is only validated here; the result does not depend on it.
        checkModule(module);
        final JSONObject details = new JSONObject();
        details.put("EVENTS", new JSONArray(rows("RuleEventTypes", null)));
        details.put("OPERATORS", new JSONArray(OPERATORS));
        details.put("ACTION_TYPES", new JSONArray(ACTION_TYPES));
        details.put("TEMPLATEID", templateId);
        return details;
    }

    public JSONObject getTemplateTaskJSON(final Long templateId) throws Exception
    {
        // Keyed by TASKID as text; getTemplateResourcesJSON does the same with RESOURCEID.
        return byId("RuleTemplateTask", templateId, "TASKID");
    }

    public JSONObject getTemplateResourcesJSON(final Long templateId) throws Exception
    {
        return byId("RuleTemplateResource", templateId, "RESOURCEID");
    }

    public boolean IsRuleExistWithSameName(final long templateId, final String module, final String ruleName, final Long ruleTypeId, final String ruleId) throws Exception
    {
        // For a global rule templateId is -1, so the name is checked among all global rules of the
        // module, and across every event when ruleTypeId is null.
        Criteria crit = eq("RuleData", "MODULE", checkModule(module)).and(eq("RuleData", "TEMPLATEID", templateId)).and(eq("RuleData", "RULENAME", ruleName));
        if (ruleTypeId != null)
        {
            crit = crit.and(eq("RuleData", "RULETYPEID", ruleTypeId));
        }
        if (ruleId != null)
        {
            // When ruleId is given it adds one more condition on RULEID; changeRuleType passes the
            // rule's own id here.
            crit = crit.and(new Criteria(Column.getColumn("RuleData", "RULEID"), ruleId, 1));
        }
        return DataAccessUtil.getInstance().get("RuleData", crit).containsTable("RuleData");
    }

    /**
     * Adds the rule when ruleId is null, else edits it if it is a rule of the module. RULETYPE 1 (a
     * number) keeps the rule on the template; 2 links it to the template; anything else makes it
     * global for every template.
     */
    public Long saveRuleData(final JSONObject ruleObject, final String templateId, final String module, final String jsCode, final String ruleId) throws Exception
    {
        final String mod = checkModule(module);
        // The event name is resolved to its RULETYPEID first, so an unknown event fails before
        // anything is written.
        final Object event = DBUtilities.getInstance().getResultObject("RuleEventTypes", eq("RuleEventTypes", "RULETYPE", ruleObject.getString("RuleEvent")), "RULETYPEID");
        if (event == null)
        {
            throw new IllegalArgumentException("Unknown rule event " + ruleObject.get("RuleEvent"));
        }
        // RULETYPE is 1 only for the number 1; otherwise optInt decides, e.g. 2 or "2" gives 2,
        // while "1" or 5 gives 3.
        final int ruleType = ruleObject.get("RULETYPE").equals(1) ? 1 : ruleObject.optInt("RULETYPE") == 2 ? 2 : 3;
        // An edit loads the rule only together with its module, so an id from another module finds
        // no row and is refused below.
        final DataObject dobj = ruleId == null ? new WritableDataObject() : DataAccessUtil.getInstance().get("RuleData", eq("RuleData", "RULEID", Long.valueOf(ruleId)).and(eq("RuleData", "MODULE", mod)));
        final Row row = ruleId == null ? new Row("RuleData") : dobj.getFirstRow("RuleData");
        if (row == null)
        {
            throw new IllegalArgumentException("No rule " + ruleId);
        }
        row.set("RULENAME", ruleObject.getString("RULENAME"));
        row.set("MODULE", mod);
        row.set("RULETYPEID", event);
        row.set("RULETYPE", ruleType);
        // templateId is parsed only for type 1, so a global rule can be saved with any templateId
        // text.
        row.set("TEMPLATEID", ruleType == 1 ? Long.valueOf(templateId) : -1L);
        row.set("SCRIPT", jsCode);
        // Missing CRITERIAS or ACTIONS are stored as "[]"; a value that is not JSON array text
        // throws before the row is saved.
        row.set("CRITERIAS", new JSONArray(String.valueOf(ruleObject.opt("CRITERIAS") == null ? "[]" : ruleObject.opt("CRITERIAS"))).toString());
        row.set("ACTIONS", new JSONArray(String.valueOf(ruleObject.opt("ACTIONS") == null ? "[]" : ruleObject.opt("ACTIONS"))).toString());
        final Long savedId;
        if (ruleId == null)
        {
            // Only a new rule is set to enabled; an edit keeps its current ISENABLED value.
            row.set("ISENABLED", true);
            dobj.addRow(row);
            // The generated RULEID is read from the DataObject the store returns.
            savedId = (Long) DataAccessUtil.getInstance().add(dobj).getFirstValue("RuleData", "RULEID");
        }
        else
        {
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
            savedId = Long.valueOf(ruleId);
        }
        // Types 1 and 3 lose every template link. Type 2 keeps the links it already has and gains
        // templateId unless that is "-1".
        if (ruleType != 2)
        {
            DataAccessUtil.getInstance().delete(eq("RuleTemplateLink", "RULEID", savedId));
        }
        else if (!"-1".equals(templateId))
        {
            link(savedId, new String[] { templateId });
        }
        logger.info("Saved " + mod + " rule " + savedId);
        // Runs after the rule is stored, so the rebuilt file already contains a saved PAGESCRIPT
        // rule.
        syncPageScript(mod);
        return savedId;
    }

    public void populateFieldFormRuleSystemLog(final String module, final Long templateId, final String message, final int operation, final int logType, final Long ruleId, final Long userId, final JSONObject details) throws Exception
    {
        final Row row = new Row("FieldFormRuleLog");
        row.set("MODULE", checkModule(module));
        row.set("TEMPLATEID", templateId);
        row.set("MESSAGE", message);
        row.set("OPERATION", operation);
        row.set("LOGTYPE", logType);
        row.set("RULEID", ruleId);
        // A null userId records the user on the current thread instead; LOGTIME is in epoch
        // milliseconds and details are stored as JSON text.
        row.set("USERID", userId == null ? ServiceDeskUtil.getInstance().getUserId() : userId);
        row.set("LOGTIME", System.currentTimeMillis());
        row.set("DETAILS", details == null ? null : details.toString());
        final WritableDataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
    }

    /**
     * Writes the scripts of the enabled PAGESCRIPT rules into one JS file, at the setting
     * PAGESCRIPT_FILE (category FieldFormRules) or in the temp folder.
     */
    public void constructPSJSfile() throws Exception
    {
        // Used only when the PAGESCRIPT_FILE setting is missing.
        final String defaultPath = System.getProperty("java.io.tmpdir") + File.separator + "servicedesk-pagescript" + File.separator + "pagescript.js";
        final File file = new File(GlobalConfigUtil.getInstance().getGlobalConfigValue("PAGESCRIPT_FILE", "FieldFormRules", defaultPath));
        final StringBuilder js = new StringBuilder();
        // Disabled rules and other modules are left out. Each script follows a "// " line with its
        // rule name, in first-column order; a rule with no SCRIPT adds no script text, because
        // json() leaves that key out.
        for (final JSONObject rule : rows("RuleData", eq("RuleData", "MODULE", "PAGESCRIPT").and(eq("RuleData", "ISENABLED", true))))
        {
            js.append("// ").append(rule.getString("RULENAME")).append('\n').append(rule.optString("SCRIPT")).append('\n');
        }
        // The folder is created when it is missing, and Files.write replaces any existing file, so
        // with no enabled rules the file ends up empty.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), js.toString().getBytes(StandardCharsets.UTF_8));
        logger.info("Page scripts written to " + file);
    }

    /**
     * Copies the rules to each target template of the module as template rules; a rule whose name
     * the target already has is left out. One result per target.
     */
    public JSONArray CopyRulesArrayToTemplates(final Long fromTemplateId, final String[] toTemplateIds, final String module, final String ruleEvent, final String[] ruleIds) throws Exception
    {
        final String mod = checkModule(module);
        final JSONArray result = new JSONArray();
        for (final String target : toTemplateIds)
        {
            // A non-numeric target throws and stops the call, after any earlier targets have
            // already been copied.
            final Long targetId = Long.valueOf(target);
            final JSONObject res = new JSONObject().put("TEMPLATEID", targetId);
            // A target that is not a template of this module gets a failure entry, and nothing is
            // copied to it.
            if (!DataAccessUtil.getInstance().get("RuleTemplate", eq("RuleTemplate", "TEMPLATEID", targetId).and(eq("RuleTemplate", "MODULE", mod))).containsTable("RuleTemplate"))
            {
                result.put(res.put("result", "failure").put("output", "no such template"));
                continue;
            }
            final JSONArray copied = new JSONArray();
            final JSONArray duplicates = new JSONArray();
            // Rules in ruleIds that belong to another module are not loaded, so they are neither
            // copied nor reported.
            final DataObject rules = DataAccessUtil.getInstance().get("RuleData", in("RuleData", ruleIds).and(eq("RuleData", "MODULE", mod)));
            final WritableDataObject copies = new WritableDataObject();
            // A name (per event) copied earlier in this call is taken, as a stored one is.
            final Set<String> taken = new HashSet<String>();
            for (final Iterator<Row> it = rules.getRows("RuleData"); it.hasNext();)
            {
                final Row rule = it.next();
                // The key joins event and name, e.g. "7:Hide fields". A second rule with that key
                // in this call, or a stored rule with that name and event on the target, goes to
                // duplicates.
                if (!taken.add(rule.getLong("RULETYPEID") + ":" + rule.getString("RULENAME")) || IsRuleExistWithSameName(targetId, mod, rule.getString("RULENAME"), rule.getLong("RULETYPEID"), null))
                {
                    duplicates.put(rule.getString("RULENAME"));
                    continue;
                }
                final Row copy = new Row("RuleData");
                for (final String col : rule.getColumns())
                {
                    copy.set(col, rule.get(col));
                }
                // A null RULEID lets the store assign a new id. The copy becomes a type 1 rule of
                // the target whatever it was before, and its template links are not copied.
                copy.set("RULEID", null);
                copy.set("RULETYPE", 1);
                copy.set("TEMPLATEID", targetId);
                copies.addRow(copy);
                copied.put(rule.getString("RULENAME"));
            }
            // One add per target writes all of its copies together.
            DataAccessUtil.getInstance().add(copies);
            result.put(res.put("result", "success").put("copied", copied).put("duplicate", duplicates));
        }
        // The page-script file is rebuilt once, after all targets are done.
        syncPageScript(mod);
        return result;
    }

    /**
     * Moves the rules to type 1 (on templateId), 2 (global, linked to templateIds) or 3 (global);
     * a rule whose name is taken at its new place is left as it is.
     */
    public JSONObject changeRuleType(final String[] templateIds, final String module, final String[] ruleIds, final String ruleType, final String templateId) throws Exception
    {
        final String mod = checkModule(module);
        final int type = Integer.parseInt(ruleType);
        // Only type 1 uses templateId; types 2 and 3 move to template -1, e.g. ruleType "2" gives
        // -1 and links the rule to templateIds.
        final long newTemplateId = type == 1 ? Long.parseLong(templateId) : -1L;
        final JSONArray changed = new JSONArray();
        final JSONArray duplicates = new JSONArray();
        final DataObject rules = DataAccessUtil.getInstance().get("RuleData", in("RuleData", ruleIds).and(eq("RuleData", "MODULE", mod)));
        for (final Iterator<Row> it = rules.getRows("RuleData"); it.hasNext();)
        {
            final Row rule = it.next();
            final Long id = rule.getLong("RULEID");
            // The name is checked at the rule's new place, with its own id passed; a clash leaves
            // this rule unchanged and lists its name.
            if (IsRuleExistWithSameName(newTemplateId, mod, rule.getString("RULENAME"), rule.getLong("RULETYPEID"), id.toString()))
            {
                duplicates.put(rule.getString("RULENAME"));
                continue;
            }
            final UpdateQuery query = new UpdateQueryImpl("RuleData");
            query.setUpdateColumn("RULETYPE", type);
            query.setUpdateColumn("TEMPLATEID", newTemplateId);
            query.setCriteria(eq("RuleData", "RULEID", id));
            DataAccessUtil.getInstance().update(query);
            // Old links are always removed, and then a type 2 rule is linked to templateIds only,
            // so its former links do not survive.
            DataAccessUtil.getInstance().delete(eq("RuleTemplateLink", "RULEID", id));
            if (type == 2)
            {
                link(id, templateIds);
            }
            changed.put(id);
        }
        syncPageScript(mod);
        // result is "failure" when any rule was skipped, even if others changed; changed lists the
        // ids that moved.
        return new JSONObject().put("result", duplicates.isEmpty() ? "success" : "failure").put("changed", changed).put("duplicate", duplicates);
    }

    /** Enables or disables the rules of the module among ruleIds; rules of other modules stay as they are. */
    public void changeStatusRulesArray(final String[] ruleIds, final String module, final boolean enable) throws Exception
    {
        final String mod = checkModule(module);
        // One update covers every listed rule of the module.
        final UpdateQuery query = new UpdateQueryImpl("RuleData");
        query.setUpdateColumn("ISENABLED", enable);
        query.setCriteria(in("RuleData", ruleIds).and(eq("RuleData", "MODULE", mod)));
        DataAccessUtil.getInstance().update(query);
        syncPageScript(mod);
    }

    /** Replaces the script of the rule; a rule that is not of the module is refused. */
    public void updateRuleScript(final Long ruleId, final String module, final String jsCode) throws Exception
    {
        final String mod = checkModule(module);
        final UpdateQuery query = new UpdateQueryImpl("RuleData");
        query.setUpdateColumn("SCRIPT", jsCode);
        query.setCriteria(eq("RuleData", "RULEID", ruleId).and(eq("RuleData", "MODULE", mod)));
        // Zero rows updated means there is no rule with that id in this module, and the
        // page-script file is then left as it was.
        if (DataAccessUtil.getInstance().update(query) == 0)
        {
            throw new IllegalArgumentException("No " + mod + " rule " + ruleId);
        }
        syncPageScript(mod);
    }

    /** The module as stored: "change" in any case, INCIDENT, SERVICE and PAGESCRIPT as they are. */
    public String checkModule(final String module)
    {
        // e.g. "Change" or "CHANGE" becomes "change", while "incident" is refused because the
        // other names must match exactly.
        if ("change".equalsIgnoreCase(module))
        {
            return "change";
        }
        if ("INCIDENT".equals(module) || "SERVICE".equals(module) || "PAGESCRIPT".equals(module))
        {
            return module;
        }
        throw new IllegalArgumentException("Unknown rules module " + module);
    }

    private void syncPageScript(final String module) throws Exception
    {
        // Only PAGESCRIPT rules feed the page-script file, so other modules skip the rebuild.
        if ("PAGESCRIPT".equals(module))
        {
            constructPSJSfile();
        }
    }

    private void link(final Long ruleId, final String[] templateIds) throws Exception
    {
        final WritableDataObject links = new WritableDataObject();
        for (final String templateId : templateIds)
        {
            final Criteria crit = eq("RuleTemplateLink", "RULEID", ruleId).and(eq("RuleTemplateLink", "TEMPLATEID", Long.valueOf(templateId)));
            // A pair that is already linked is skipped, so linking again adds nothing; all new
            // links are added in one call.
            if (!DataAccessUtil.getInstance().get("RuleTemplateLink", crit).containsTable("RuleTemplateLink"))
            {
                final Row row = new Row("RuleTemplateLink");
                row.set("RULEID", ruleId);
                row.set("TEMPLATEID", Long.valueOf(templateId));
                links.addRow(row);
            }
        }
        DataAccessUtil.getInstance().add(links);
    }

    private JSONObject byId(final String table, final Long templateId, final String idColumn) throws Exception
    {
        final JSONObject byId = new JSONObject();
        for (final JSONObject row : rows(table, eq(table, "TEMPLATEID", templateId)))
        {
            // Keyed by the id as text; when rows share an id, only the last one is kept.
            byId.put(row.get(idColumn).toString(), row);
        }
        return byId;
    }

    /** The rows of one table as JSON objects, in order of their first column. */
    private List<JSONObject> rows(final String table, final Criteria crit) throws Exception
    {
        final SelectQuery query = new SelectQueryImpl(table);
        // getRulesObject and getRuleDetailsJSON pass null here to read every event type.
        query.setCriteria(crit);
        // The first column of a blank row of the table sets the sort, so results come back in the
        // same order on every call.
        query.addSortColumn(new SortColumn(Column.getColumn(table, new Row(table).getColumns().get(0)), true));
        final List<JSONObject> list = new ArrayList<JSONObject>();
        final DataObject dobj = DataAccessUtil.getInstance().get(query);
        final Iterator<Row> it = dobj.getRows(table);
        while (it.hasNext())
        {
            list.add(json(it.next()));
        }
        return list;
    }

    private static JSONObject json(final Row row)
    {
        final JSONObject json = new JSONObject();
        for (final String col : row.getColumns())
        {
            // org.json drops a key that is put with null, so a null column is missing from the
            // object; constructPSJSfile reads SCRIPT with optString for that case.
            json.put(col, row.get(col));
        }
        return json;
    }

    private static Criteria eq(final String table, final String column, final Object value)
    {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    private static Criteria in(final String table, final String[] ids)
    {
        // Always filters on the RULEID column of the given table, using the ids as the caller's
        // strings.
        return new Criteria(Column.getColumn(table, "RULEID"), ids, 8);
    }
}
