/*
 * Serves the rule-configuration screens for form and field rules as Struts dispatch actions, one
 * public method per operation. The read paths are NewRuleList, getRulesList and setTemplateRules.
 * They ask WOTemplateUtil for field metadata and stored rules, run each rule through fixDateValue
 * so date values can be shown, and return the result as JSON or as request attributes. The write
 * paths are save, delete, copy, type change, enable or disable, and script update, and each hands
 * off to WOTemplateUtil after the same module role checks. execute applies a license gate before
 * any of them runs. The woUtil field is instance state shared by the methods, and saveRule reads
 * it after saveRuleData assigns it.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DispatchAction sends each request to the public method named by the mapping's dispatch
 * parameter, and only after execute below has passed its license check.
 */
public class FieldFormRulesAction extends DispatchAction {

    private static Logger logger = Logger.getLogger(FieldFormRulesAction.class.getName());

    /**
     * Reassigned from WOTemplateUtil.getInstance() at the start of several actions. saveRule reads
     * it and does not assign it, so it must be set before saveRule is called.
     */
    private WOTemplateUtil woUtil = null;

    /**
     * License gate applied to every dispatched method before the per-method role checks run.
     */
    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {

        final String module = request.getParameter("module");

        // Because && binds tighter than ||, access is refused in two cases. One is INCIDENT or
        // SERVICE while AutomationBundle is off. The other is PAGESCRIPT while page scripts are
        // off. Every other module always passes this gate.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle") && ("INCIDENT".equals(module) || "SERVICE".equals(module)) || "PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isPageScriptEnabled()) {
            request.setAttribute("ErrorMsg", "Under-licensed to perform this operation");
            return mapping.findForward("AuthError");
        }
        // Only reached when the gate passes; the superclass then chooses and invokes the named
        // method.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Getting the rules of the selected template.
     */
    public ActionForward NewRuleList(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        // Returns everything the rule editor needs in one JSON body: the ruleList data plus the
        // sample scripts.
        try {
            final String module = request.getParameter("module");
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// As SDAdmin is only allowed to do the pagescript
																												// config, other roles will have restricted access.
                return mapping.findForward("AuthError");
            }
            // These three module checks are exact-case, while the change check below uses
            // equalsIgnoreCase. So "incident" in lower case is not role-checked as INCIDENT.
            if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            // Refuses a change request only when the user is not SDAdmin and ChangeModule is also
            // disabled. ruleList separately throws for change whenever ChangeModule is off,
            // whatever the role.
            if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) //change license check
            {
                return mapping.findForward("AuthError");
            }
            // ruleList catches its own exceptions and returns whatever keys it had filled, so a
            // lookup failure still produces a partial JSON body here rather than an exception.
            final JSONObject allDataJson = this.ruleList(request);
            final JSONArray sampleScript = this.sampleScript(response);
            // Adds the sample scripts under their own key; on a read failure this is an empty
            // array.
            allDataJson.put("sampleScript", sampleScript);
            response.setContentType("application/json; charset=UTF-8");
            final PrintWriter out = response.getWriter();
            out.print(allDataJson);
            out.close();
            // Returning null tells Struts the response is already written, so no forward happens.
            return null;
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> rule List");
            e.printStackTrace();
        }
        // Only reached when building or writing the JSON throws. It then forwards to the success
        // view with no data attached.
        return mapping.findForward("success");
    }

    /**
     * Loads the sample scripts from the conf directory. Any failure, such as a missing file,
     * invalid JSON or no sample_scripts key, is logged and an empty array is returned instead of
     * an error.
     */
    public JSONArray sampleScript(final HttpServletResponse response) {
        JSONArray SampleScriptArray = new JSONArray();
        try {
            final String JsonFileName = "sample_script.json";
            // The path is resolved against the process working directory: its parent, then conf.
            // Starting the server from another directory changes which file is read.
            final String SimpleScriptConf = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + JsonFileName;
            final String SampleScripts = CommonUtil.getInstance().readFile(SimpleScriptConf, false);
            final JSONObject SimpleScriptJsonObject = new JSONObject(SampleScripts);
            SampleScriptArray = SimpleScriptJsonObject.getJSONArray("sample_scripts");
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Sample Script");
            e.printStackTrace();
        }
        return SampleScriptArray;
    }

    /**
     * Getting the sample scripts from the conf folder
     */

    public ActionForward getSampleScript(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        try {
            final String module = request.getParameter("module");
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// As SDAdmin is only allowed to do the pagescript
																												// config, other roles will have restricted access.
                return mapping.findForward("AuthError");
            }
            if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) //change license check
            {
                return mapping.findForward("AuthError");
            }
            // Returns the same array that NewRuleList embeds, but as a bare JSON array body.
            final JSONArray SampleScriptArray = this.sampleScript(response);
            response.setContentType("text/json");
            final PrintWriter out = response.getWriter();
            out.print(SampleScriptArray);
            out.close();
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> getSampleScript");
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Getting data of the selected template and sending to the client
     */
    public ActionForward setTemplateRules(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {

        try {
           
            // templateId is parsed with new Long below unless rulesRequired is global. A missing
            // or non-numeric id then throws NumberFormatException, which is caught and logged with
            // no body written.
            final String templateId = request.getParameter("templateId");
            final String module = request.getParameter("module");
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// As SDAdmin is only allowed to do the pagescript
																												// config, other roles will have restricted access.
                return mapping.findForward("AuthError");
            }
            if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) //change license check
            {
                return mapping.findForward("AuthError");
            }
            // Names which event array of the rules object to return. The value must be one of its
            // keys, or getJSONArray throws and no response is written.
            final String ruleType = request.getParameter("ruleType");
            String rulesRequired = request.getParameter("rulesRequired");
            // Missing rulesRequired defaults to template-specific rules only.
            if (rulesRequired == null) {
                rulesRequired = "templateSpecific";
            }

            woUtil = WOTemplateUtil.getInstance();

            JSONObject fieldObject;
            // Global rules are tied to template id -1, so field metadata for the global form is
            // fetched instead of the template's.
            if ("global".equals(rulesRequired)) {
                fieldObject = woUtil.getFieldJSON(module, -1L, request);
            }
            else {
                fieldObject = woUtil.getFieldJSON(module, new Long(templateId), request);
            }
            // The field metadata is needed so fixDateValue can tell which criteria and action
            // fields are dates.
            final JSONObject fieldDetails = this.getTemplateFieldJSON(module, templateId, fieldObject, request);
            final JSONObject newRulesObject = this.getTemplateRules(fieldDetails, module, templateId, rulesRequired);
            final JSONObject ruleData = new JSONObject();

            final JSONObject response_status = new JSONObject();
            response_status.put("status", "success");
            response_status.put("messages", this.setResponceStatus());

            final JSONObject list_info = new JSONObject();
            // row_count is the length of the same array sent as fafr_list. For example, three
            // onform_load rules give row_count 3.
            list_info.put("row_count", newRulesObject.getJSONArray(ruleType).length());
            ruleData.put("list_info", list_info);
            ruleData.put("response_status", response_status);
            ruleData.put("fafr_list", newRulesObject.getJSONArray(ruleType));

            response.setContentType("text/json; charset=UTF-8");
            final PrintWriter out = response.getWriter();
            out.print(ruleData);
            out.close();
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> setTemplateRules");
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Function added to get Template Rules data
     */
    public JSONObject getTemplateRules(final JSONObject fieldDetails, final String module, final String templateId, final String rulesRequired) {
        // Result has one array per rule event key of the stored rules, each rule passed through
        // fixDateValue. If anything throws, the events finished so far are returned and the rest
        // are left out.
        final JSONObject newRulesObject = new JSONObject();
        try {
            final JSONObject rulesObject = WOTemplateUtil.getInstance().getRulesObject(module, templateId, "get_rules", rulesRequired);

            // The current user's id, passed to fixDateValue so dates are rendered with that
            // account's time settings.
            final Long accountId = ServiceDeskUtil.getInstance().getUserId();
            final Iterator<String> keys = rulesObject.keys();
            while (keys.hasNext()) {
                final String ruleEventName = keys.next();
                final JSONArray rulesArray = rulesObject.getJSONArray(ruleEventName);
                final JSONArray newRulesArray = new JSONArray();
                for (int i = 0; i < rulesArray.length(); i++) {
                    JSONObject ruleData = rulesArray.getJSONObject(i);
                    // fixDateValue changes ruleData in place and returns it, so the stored object
                    // itself gains the VALUES_DATE entries.
                    ruleData = fixDateValue(ruleData, fieldDetails, accountId);
                    newRulesArray.put(ruleData);
                }
                newRulesObject.put(ruleEventName, newRulesArray);
            }
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> getTemplateRules");
            e.printStackTrace();
        }
        return newRulesObject;
    }

    /**
     * Function added to get Response Rules data
     */
    public JSONArray setResponceStatus() throws JSONException {
        // Builds the fixed one-element messages array used in every success response_status. It
        // never reports a failure.
        final JSONArray result = new JSONArray();
        try {
            final JSONObject message = new JSONObject();
            message.put("message", "successFully featched");
            message.put("status_code", "200");
            message.put("type", "success");
            result.put(message);
        }
        catch (final Exception e) {

            e.printStackTrace();
        }
        return result;
    }

    /**
     * method to check whether the selected template having global rules
     */

    public Boolean hasGlobalRules(final String module, final String templateId) {
        // True when any of the three event arrays of the global rules is non-empty. If a key is
        // missing, getJSONArray throws and the result stays false.
        Boolean hasGlobalRules = false;
        try {
            final JSONObject rulesObject = WOTemplateUtil.getInstance().getRulesObject(module, templateId, "get_rules", "global");
            // The || stops at the first non-empty array. For example, one onform_load rule returns
            // true without reading the other two arrays.
            if (rulesObject.getJSONArray("onform_load").length() > 0 || rulesObject.getJSONArray("onfield_change").length() > 0 || rulesObject.getJSONArray("onform_submit").length() > 0) {
                hasGlobalRules = true;
            }
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> hasGlobalRules");
            e.printStackTrace();
        }
        return hasGlobalRules;
    }

    /**
     * Collects the full data set for the rule list view. Each put runs in order, so an exception
     * leaves only the keys added before it. The thread-local locale is always cleared in finally.
     */
    public JSONObject ruleList(final HttpServletRequest request) {
        final JSONObject allDataJson = new JSONObject();
        String templateId = request.getParameter("templateId");
        final String module = request.getParameter("module");
        String rulesRequired = request.getParameter("rulesRequired");
        if (rulesRequired == null) {
            rulesRequired = "templateSpecific";
        }
        // PAGESCRIPT always lists every rule, whatever rulesRequired the client sent.
        if ("PAGESCRIPT".equals(module)) {
            rulesRequired = "all";
        }
        try {
            // Throwing here skips all lookups, so the caller gets an empty object.
            if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                throw new Exception("License Error : Change module is not enabled");
            }
            final HashMap locale = new HashMap();
            locale.put("locale", request);
            // Stores the request under "locale" in the thread-local map so the WOTemplateUtil
            // calls below can read it on this thread.
            SDPThreadLocal.set(locale);

            woUtil = WOTemplateUtil.getInstance();
            JSONObject fieldObject;
            if ("global".equals(rulesRequired)) {
                fieldObject = woUtil.getFieldJSON(module, -1L, request);
            }
            else {
                // For any non-global mode templateId must parse as a Long. A null id throws
                // NumberFormatException and the result stays empty.
                fieldObject = woUtil.getFieldJSON(module, new Long(templateId), request);
            }
            final JSONObject fieldDetails = this.getTemplateFieldJSON(module, templateId, fieldObject, request);
            final JSONObject loginDetails = fieldObject.getJSONObject("LOGINDETAILS");
            final JSONObject requesterDetails = fieldObject.getJSONObject("REQUESTERDETAILS");

            final JSONObject newRulesObject = this.getTemplateRules(fieldDetails, module, templateId, rulesRequired);
            // The same map is set again after getTemplateRules, so the calls after it still find
            // the locale entry.
            SDPThreadLocal.set(locale);

            Boolean hasGlobalRules = false;

            // The global-rules flag is computed only for template-specific listings of a real
            // template, not for -1. Otherwise it stays false.
            if ("templateSpecific".equals(rulesRequired)) {
                if (!"-1".equals(templateId)) {
                    hasGlobalRules = this.hasGlobalRules(module, templateId);
                }
            }
            final JSONArray templates = woUtil.getAllTemplatesOfModule(module, templateId);
            final JSONArray inactiveTemplates = woUtil.getInactiveTemplatesOfModule(module);
            // templateId is parsed here even when rulesRequired is global, so a numeric id is
            // required in that mode too.
            final JSONObject ruleDetailsJSON = woUtil.getRuleDetailsJSON(module, new Long(templateId));
            final JSONObject tasksObj = woUtil.getTemplateTaskJSON(new Long(templateId));
            JSONObject resourcesObj = new JSONObject();
            // Resources are only loaded for non-change modules, non-global listings and real
            // templates. Every other case sends an empty object.
            if (!"change".equalsIgnoreCase(module)) {
                if (!"global".equals(rulesRequired)) {
                    if (!"-1".equals(templateId)) {
                        resourcesObj = woUtil.getTemplateResourcesJSON(new Long(templateId));
                    }
                }
            }
            allDataJson.put("RuleCreationDetails", ruleDetailsJSON);
            allDataJson.put("FieldDetails", fieldDetails);
            allDataJson.put("Resources", resourcesObj);
            allDataJson.put("Tasks", tasksObj);
            allDataJson.put("TemplateEventRules", newRulesObject);
            allDataJson.put("Templates", templates);
            allDataJson.put("InactiveTemplates", inactiveTemplates);
            allDataJson.put("RequesterDetails", requesterDetails);
            allDataJson.put("LoginDetails", loginDetails);
            allDataJson.put("TemplateId", templateId);
            allDataJson.put("Module", module);
            allDataJson.put("hasGlobalRules", hasGlobalRules);
            // Global field metadata is added only when a real template is shown, so the client can
            // compare it with the template's own fields.
            if (!"-1".equals(templateId)) {
                final JSONObject globalFieldObject = woUtil.getFieldJSON(module, -1L, request);
                final JSONObject globalFieldDetails = globalFieldObject.getJSONObject("FIELDOBJECT");
                allDataJson.put("GlobalFieldDetails", globalFieldDetails);
            }
            final JSONObject response_status = new JSONObject();
            response_status.put("status", "success");
            response_status.put("messages", this.setResponceStatus());
            allDataJson.put("response_status", response_status);

            // The FieldFormRulesDiv parameter is echoed back only after passing through
            // XSSEncoder's escaping.
            allDataJson.put("FieldFormRulesDiv", XSSEncoder.getInstance().getEscapedString(request.getParameter("FieldFormRulesDiv")));
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> List Rules View");
            e.printStackTrace();
        }
        finally {
            // Runs on both success and failure, so the locale map set above never stays on the
            // thread after this call.
            SDPThreadLocal.remove();
        }
        return allDataJson;
    }

    /**
     * Action function to show rules view i.e., redirect to List Rules View.
     */
    public ActionForward getRulesList(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {

        // Read before the try so they can still be set as request attributes below when ruleList
        // or a check fails.
        final String templateId = request.getParameter("templateId");
        final String module = request.getParameter("module");
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> List Rules View for template Id:: {0},module::  {1}", new Object[] { templateId, module });
        try {
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// As SDAdmin is only allowed to do the pagescript
																												// config, other roles will have restricted access.
                return mapping.findForward("AuthError");
            }
            if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                return mapping.findForward("AuthError");
            }
            final JSONObject allDataJson = this.ruleList(request);
            // Each top-level key of the ruleList result becomes a request attribute of the same
            // name for the success view.
            final Iterator<String> keys = allDataJson.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                request.setAttribute(key, allDataJson.get(key));
            }
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> List Rules View");
            e.printStackTrace();
        }
        // Overwrites the TemplateId and Module attributes copied above with the raw parameters.
        // These are set even when an exception was caught.
        request.setAttribute("TemplateId", templateId);
        request.setAttribute("Module", module);
        final String fieldFormRulesDiv = request.getParameter("FieldFormRulesDiv");
        // A null parameter gives a null attribute. Only a present value is escaped, so null is
        // never passed to the encoder.
        request.setAttribute("FieldFormRulesDiv", fieldFormRulesDiv == null ? null : XSSEncoder.getInstance().getEscapedString(fieldFormRulesDiv));
        logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> List Rules View");
        return mapping.findForward("success");
    }

    /**
     * Returns the FIELDOBJECT part of the field JSON, keyed by field id. It throws JSONException
     * when that key is missing.
     */
    public JSONObject getTemplateFieldJSON(final String module, final String templateId, final JSONObject fieldObject, final HttpServletRequest request) throws Exception {

        return fieldObject.getJSONObject("FIELDOBJECT");
    }

    /**
     * Function added to get Save Rule Data
     */
    public ActionForward saveRuleData(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        // The case-insensitive method check wraps the whole save. Any other method returns null
        // with no body written.
        if ("post".equalsIgnoreCase(request.getMethod().toString())) {
            final String templateId = request.getParameter("templateId");
            final String module = request.getParameter("module");
            String ruleEvent = request.getParameter("ruleEvent");
            logger.log(Level.INFO, "Inside Field Form Rules Action -->> Save Rule Data for template Id:: {0},module::  {1} and ruleEvent:: {2}", new Object[] { templateId, module, ruleEvent });
            try {
                if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// As SDAdmin is only allowed to do the pagescript
																													// config, other roles will have restricted access.
                    return mapping.findForward("AuthError");
                }
                if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                    return mapping.findForward("AuthError");
                }
                if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
                    return mapping.findForward("AuthError");
                }
                if (!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) //change license check
                {
                    return mapping.findForward("AuthError");
                }

                woUtil = WOTemplateUtil.getInstance();

                final JSONObject resultJson = new JSONObject();
                // ruleData must be a JSON object string holding at least RULENAME, RuleEvent and
                // RULETYPE. Any missing key throws and nothing is written to the response.
                final JSONObject ruleObject = new JSONObject(request.getParameter("ruleData"));
                final String scriptCode = request.getParameter("script");
                final String ruleName = ruleObject.getString("RULENAME");
                // The event from the rule JSON replaces the ruleEvent request parameter. The log
                // line above shows the parameter value, and the lookups below use this one.
                ruleEvent = ruleObject.getString("RuleEvent");
                String ruleId = null;
                if (ruleObject.has("RULEID")) {
                    ruleId = ruleObject.getString("RULEID");
                }
                // comparator 0: equal
                final Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, 0);
                // Converts the event name into its RULETYPEID for the duplicate-name check.
                final Long ruleTypeID = (Long) DBUtilities.getInstance().getResultObject("RuleEventTypes", ruleTypeCrit, "RULETYPEID");
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                final PrintWriter out = response.getWriter();
                String ruleTemplateId = templateId;
                // Only a RULETYPE that JSONObject parsed as the integer 1 keeps the rule on the
                // template. A string "1", or any other type, makes the name check and the lookup
                // use template -1.
                if (!ruleObject.get("RULETYPE").equals(1)) {
                    ruleTemplateId = "-1";
                }
                // A name clash for this template id, module, name and event type returns result
                // failure with output duplicate, and nothing is saved.
                if (!WOTemplateUtil.getInstance().IsRuleExistWithSameName(Long.parseLong(ruleTemplateId), module, ruleName, ruleTypeID, ruleId)) {
                    // Saves with the request's templateId, not ruleTemplateId. Returns the stored
                    // rule's id, which is used to find it again below.
                    final Long savedId = this.saveRule(request, ruleObject, templateId, module, scriptCode, ruleId);
                    resultJson.put("result", "success");
                    JSONObject ruleJson = new JSONObject();
                    // Reloads every rule of the template so the client gets the rule exactly as
                    // stored, including server-set fields.
                    final JSONObject rulesObject = woUtil.getRulesObject(module, ruleTemplateId, "get_rules", "all");

                    final JSONArray rulesArray = rulesObject.getJSONArray(ruleEvent);
                    // Linear scan for the saved id within the rule's event array. If no entry
                    // matches, ruleJson stays empty and fixDateValue below throws, so no response
                    // body is printed.
                    for (int i = 0; i < rulesArray.length(); i++) {
                        final JSONObject ruleObj = rulesArray.getJSONObject(i);
                        final Long rId = ruleObj.getLong("RULEID");
                        if (savedId.equals(rId)) {
                            ruleJson = ruleObj;
                            break;
                        }
                    }

                    final Long accountId = ServiceDeskUtil.getInstance().getUserId();

                    // Field metadata comes from the request's templateId, so templateId must parse
                    // as a Long even when the rule went to template -1.
                    final JSONObject fieldObject = woUtil.getFieldJSON(module, new Long(templateId), request);
                    final JSONObject fieldDetails = this.getTemplateFieldJSON(module, templateId, fieldObject, request);
                    // Adds VALUES_DATE strings for date fields so the client can show the saved
                    // rule without converting epoch values itself.
                    ruleJson = fixDateValue(ruleJson, fieldDetails, accountId);

                    // Account data is only requested for INCIDENT and SERVICE rules.
                    if ("INCIDENT".equals(module) || "SERVICE".equals(module)) {
                        this.includeAccountsInRuleJson(ruleJson, savedId);
                    }

                    // The rule is sent as a JSON string inside the result, not as a nested object.
                    resultJson.put("ruleData", ruleJson.toString());
                }
                else {
                    resultJson.put("result", "failure");
                    resultJson.put("output", "duplicate");
                }
                out.print(resultJson);
                out.close();
            }
            catch (final Exception e) {
                logger.log(Level.INFO, "Exception in saving rule, getting Out Of Field Form Rules Action -->> Save Rule Data");
                e.printStackTrace();
            }
            logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Save Rule Data");
            // null means the JSON reply, if any, was written here and Struts should not forward.
            return null;
        }
        return null;
    }

    /**
     * Action function to delete selected rules of selected template.
     */
    public ActionForward deleteRule(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {

        if ("post".equalsIgnoreCase(request.getMethod().toString())) {
            final String templateId = request.getParameter("templateId");
            final String module = request.getParameter("module");
            final String ruleEvent = request.getParameter("ruleEvent");
            // Rule ids arrive as the repeated ruleIds[] parameter, the form jQuery-style array
            // posts use.
            final String[] ruleIds = request.getParameterValues("ruleIds[]");
            final JSONObject resultObject = new JSONObject();
            logger.log(Level.INFO, "Inside Field Form Rules Action -->> Delete Selected Rules for template Id:: {0},module::  {1} , ruleEvent:: {2} and rule Ids :: {3}", new Object[] { templateId, module, ruleEvent, ruleIds.toString() });
            try {
                if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// As SDAdmin is only allowed to do the pagescript
																													// config, other roles will have restricted access.
                    return mapping.findForward("AuthError");
                }
                if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                    return mapping.findForward("AuthError");
                }
                if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
                    return mapping.findForward("AuthError");
                }
                if (!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                    return mapping.findForward("AuthError");
                }

                resultObject.put("result", "failure");
                // comparator 8: in, 0: equal; only rules of the module checked above, as it is stored
                final Criteria rulesCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds, 8).and(new Criteria(Column.getColumn("RuleData", "MODULE"), WOTemplateUtil.getInstance().checkModule(module), 0));

                // Rule names are read before the delete so the system log can name what was
                // removed. Once the rows are gone this lookup would return nothing.
                final Vector rulesVtr = DBUtilities.getInstance().getResultVector("RuleData", rulesCriteria, "RULENAME");
                final Long templateIdValue = new Long(templateId);
                final String deleteMessage = "Selected rules deleted: " + rulesVtr.toString();
                WOTemplateUtil.getInstance().populateFieldFormRuleSystemLog(module, templateIdValue, deleteMessage, 2, 3, null, null, new JSONObject().put("ruleIds", ruleIds));
                // Deletes only rows that match both the listed ids and this module, using the same
                // criteria as the name lookup above.
                ResourcesUtil.getInstance().delete(rulesCriteria);
                // For PAGESCRIPT the page script JavaScript file is rebuilt after the delete, so
                // it stops including the removed rules. This comparison throws if module is null.
                if (module.equals("PAGESCRIPT")) {
                    WOTemplateUtil.getInstance().constructPSJSfile();
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                // Success is written only after delete, log and rebuild all finish. On an
                // exception nothing is printed, even though failure was set.
                resultObject.put("result", "success");
                final PrintWriter out = response.getWriter();
                out.print(resultObject);
                out.close();
            }
            catch (final Exception e) {
                logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Delete Selected Rules");
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    /**
     * Action function to copy selected rules of selected template to another
     * Templates.
     */
    public ActionForward copyRules(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        final String module = request.getParameter("module");
        final String templateId = request.getParameter("templateId");
        final String ruleEvent = request.getParameter("ruleEvent");
        final String[] templateIds = request.getParameterValues("templateIds[]");
        final String[] ruleIds = request.getParameterValues("ruleIds[]");
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Copy Selected Rules To Another Template from template Id:: {0},module::  {1} , ruleEvent:: {2} to templates Ids :: {3} and rules Ids :: {4} , ", new Object[] { templateId, module, ruleEvent, templateIds.toString(), ruleIds.toString() });
        try {
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// As SDAdmin is only allowed to do the pagescript
																												// config, other roles will have restricted access.
                return mapping.findForward("AuthError");
            }
            if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if (!"POST".equals(request.getMethod())) {
                return mapping.findForward("AuthError");
            }
            if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                return mapping.findForward("AuthError");
            }

            // Copies the listed rules of one event from the source template to each target
            // template. The helper's result array is returned to the client unchanged.
            final JSONArray result = WOTemplateUtil.getInstance().CopyRulesArrayToTemplates(new Long(templateId), templateIds, module, ruleEvent, ruleIds);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            final PrintWriter out = response.getWriter();
            out.print(result);
            out.close();
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Copy Selected Rules To Another Template");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Copy Selected Rules To Another Template");
        return null;
    }

    public ActionForward changeRuleType(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        final String module = request.getParameter("module");
        final String templateId = request.getParameter("templateId");
        final String[] templateIds = request.getParameterValues("templateIds[]");
        final String[] ruleIds = request.getParameterValues("ruleIds[]");
        final String ruleType = request.getParameter("ruleType"); // "1", "2" (global) or "3"
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Change rule type of rules Ids :: {0} to ruleType :: {1} , ", new Object[] { ruleIds.toString(), ruleType });
        try {
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// As SDAdmin is only allowed to do the pagescript
																												// config, other roles will have restricted access.
                return mapping.findForward("AuthError");
            }
            if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if (!"POST".equals(request.getMethod())) {
                return mapping.findForward("AuthError");
            }
            if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                return mapping.findForward("AuthError");
            }
            // Converting to type 2 needs at least one template id. An empty or missing list
            // throws, is logged, and no response body is written.
            if ((templateIds == null || templateIds.length == 0) && "2".equals(ruleType)) {
                throw new Exception("Conversion Error : Template list cannot be empty when converting FAFR to global rule");
            }
            // Service rules need the ServiceCatalog license. The check is case-insensitive, unlike
            // the SERVICE role check above.
            if ("service".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                throw new Exception("License Error : Service Catalog module is not enabled");
            }
            // Only the three listed rule types get past this point, so the helper never sees
            // another value.
            if (!("1".equals(ruleType) || "2".equals(ruleType) || "3".equals(ruleType))) {
                throw new Exception("Conversion Error : Invalid Rule Type Provided");
            }
            // templateId is the current template, and templateIds are the targets for the
            // conversion.
            final JSONObject result = WOTemplateUtil.getInstance().changeRuleType(templateIds, module, ruleIds, ruleType, templateId);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            final PrintWriter out = response.getWriter();
            out.print(result);
            out.close();
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Change rule type");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Change rule type");
        return null;
    }

    /**
     * Action function to change status of selected rule to enable/disable.
     */
    public ActionForward changeRulesStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        if ("post".equalsIgnoreCase(request.getMethod().toString())) {
            final String templateId = request.getParameter("templateId");
            final String module = request.getParameter("module");
            final String ruleEvent = request.getParameter("ruleEvent");
            final String[] ruleIds = request.getParameterValues("ruleIds[]");
            final String status = request.getParameter("status");
            final JSONObject resultObject = new JSONObject();
            logger.log(Level.INFO, "Inside Field Form Rules Action -->> Change Rules Status for template Id:: {0}, module::  {1}, ruleEvent:: {2} and RuleIds:: {3}", new Object[] { templateId, module, ruleEvent, ruleIds.toString() });
            try {
                if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// As SDAdmin is only allowed to do the pagescript
																													// config, other roles will have restricted access.
                    return mapping.findForward("AuthError");
                }
                if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                    return mapping.findForward("AuthError");
                }
                if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
                    return mapping.findForward("AuthError");
                }
                if (!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                    return mapping.findForward("AuthError");
                }
                // Set before the status change, but written only on the success path. On an
                // exception no body is printed.
                resultObject.put("result", "failure");

                woUtil = WOTemplateUtil.getInstance();

                // Any status other than enable or disable changes nothing but still reports
                // success. A missing status throws NullPointerException, which is caught.
                if (status.equals("enable")) {
                    woUtil.changeStatusRulesArray(ruleIds, module, true);
                }
                else if (status.equals("disable")) {
                    woUtil.changeStatusRulesArray(ruleIds, module, false);
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                resultObject.put("result", "success");
                final PrintWriter out = response.getWriter();
                out.print(resultObject);
                out.close();
            }
            catch (final Exception e) {
                logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Change Rules Status");
                e.printStackTrace();
            }
            logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Change Rules Status");
            return null;
        }
        return null;
    }

    /**
     * Action function to update Script code of rule.
     */
    public ActionForward updateScript(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        // Parsed with new Long below. A missing or non-numeric id throws, is logged, and no
        // success text is written.
        final String ruleId = request.getParameter("ruleId");
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Update Script Code for Rule Id:: {0}", ruleId);
        try {
            final String module = request.getParameter("module");
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {	// As SDAdmin is only allowed to do the pagescript
																												// config, other roles will have restricted access.
                return mapping.findForward("AuthError");
            }
            if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
                return mapping.findForward("AuthError");
            }
            if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) //changelicense check
            {
                return mapping.findForward("AuthError");
            }
            // This POST check comes after the role checks, so a GET is still refused, but only
            // once the role checks pass.
            if (!"POST".equals(request.getMethod())) {
                return mapping.findForward("AuthError");
            }

            final String jsCode = request.getParameter("script");

            // Replaces the stored script of the rule for this module with the posted script text.
            WOTemplateUtil.getInstance().updateRuleScript(new Long(ruleId), module, jsCode);
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            final PrintWriter out = response.getWriter();
            out.print("success");
            out.close();
        }
        catch (final Exception e) {
            logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Update Script Code");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Update Script Code");
        return null;
    }

    /**
     * Adds readable date strings beside epoch values in a rule's criteria and actions. It changes
     * ruleData in place and returns the same object. Fields not found in fieldDetails pass through
     * unchanged.
     */
    public JSONObject fixDateValue(final JSONObject ruleData, final JSONObject fieldDetails, final Long accountId) throws Exception {
        // Copies CRITERIAS through toString and parses it again. This accepts the value whether it
        // is stored as a JSON string or already as a JSONArray.
        final JSONArray criteriasArray = new JSONArray(ruleData.get("CRITERIAS").toString());
        final JSONArray newCriteiasArray = new JSONArray();
        for (int j = 0; j < criteriasArray.length(); j++) {
            final JSONObject criteria = criteriasArray.getJSONObject(j);
            final String fieldId = criteria.getString("FIELDID");
            // Only fields known to the form's metadata are examined. The TYPE of each known field
            // decides whether it is treated as a date.
            if (fieldDetails.has(fieldId)) {
                final JSONObject fieldDetail = fieldDetails.getJSONObject(fieldId);
                final String type = fieldDetail.getString("TYPE");
                if (type.equals("date")) {
                    // Date criteria must carry a VALUES array. If the key is missing, getJSONArray
                    // throws and the whole rule fails.
                    final JSONArray fieldValuesArray = criteria.getJSONArray("VALUES");
                    // Only the first value is converted. An empty string means no date was set,
                    // and then no VALUES_DATE is added.
                    final String value = fieldValuesArray.getString(0);
                    if (!value.equals("")) {
                        // The value must be a long number. For example, VALUES ["86400000"] passes
                        // 86400000 to getTimeAsString for this account, and the string it returns
                        // is stored.
                        final String dateString = ServiceDeskUtil.getTimeAsString(accountId, new Long(value), null);
                        final JSONArray newFieldValuesArray = new JSONArray();
                        newFieldValuesArray.put(dateString);
                        // For criteria VALUES_DATE is a one-element array beside the untouched
                        // VALUES. Actions below store it as a plain string instead.
                        criteria.put("VALUES_DATE", newFieldValuesArray);
                    }
                }
            }
            newCriteiasArray.put(criteria);
        }
        ruleData.put("CRITERIAS", newCriteiasArray);
        // ACTIONS is copied and parsed the same way as CRITERIAS. Every action must also have a
        // FIELDS array, or getJSONArray throws.
        final JSONArray actionsArray = new JSONArray(ruleData.get("ACTIONS").toString());
        final JSONArray newActionsArray = new JSONArray();
        for (int j = 0; j < actionsArray.length(); j++) {
            final JSONObject action = actionsArray.getJSONObject(j);
            final JSONArray fields = action.getJSONArray("FIELDS");
            final JSONArray newFields = new JSONArray();
            for (int k = 0; k < fields.length(); k++) {
                final JSONObject fieldData = fields.getJSONObject(k);
                final String fieldId = fieldData.getString("FIELDID");
                if (fieldDetails.has(fieldId)) {
                    // Unlike criteria, action fields without VALUES are allowed and are passed
                    // through unchanged.
                    if (fieldData.has("VALUES")) {
                        final JSONObject fieldDetail = fieldDetails.getJSONObject(fieldId);
                        final String type = fieldDetail.getString("TYPE");
                        if (type.equals("date")) {
                            final JSONArray valArray = fieldData.getJSONArray("VALUES");
                            final String value = valArray.getString(0);
                            if (!value.equals("")) {
                                final String dateString = ServiceDeskUtil.getTimeAsString(accountId, new Long(value), null);
                                fieldData.put("VALUES_DATE", dateString);
                            }
                        }
                    }
                }
                newFields.put(fieldData);
            }
            action.put("FIELDS", newFields);
            newActionsArray.put(action);
        }
        ruleData.put("ACTIONS", newActionsArray);
        // The same object that was passed in, now with rebuilt CRITERIAS and ACTIONS arrays.
        return ruleData;
    }

    // Hook for subclasses; does nothing here
    protected void includeAccountsInRuleJson(final JSONObject ruleJson, final Long ruleid) {

    }

    /**
     * Saves through the shared woUtil field and returns the saved rule's id. saveRuleData assigns
     * woUtil just before calling this, and any other caller must assign it first.
     */
    public Long saveRule(final HttpServletRequest request, final JSONObject ruleObject, final String tempId, final String module, final String jsCode, final String ruleId) throws Exception {

        return woUtil.saveRuleData(ruleObject, tempId, module, jsCode, ruleId);
    }

}
