/*
 * Picks a template type from the solution's status and the operation name of the current API
 * request, gathers the recipient account ids, turns them into addresses and sends one mail. The
 * mail body comes from SolutionUtil, filled from the first template of that type.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Solution notification mails, from the "solution" notification templates: a solution added or edited to
 * unapproved goes to the approvers (template type "approval"); an approve or reject call tells its owners and
 * creator (types "approved", "rejected"). Other calls (ratings, comments, expire ...) send nothing.
 */
public class SolutionNotificationUtil
{
    private static Logger logger = Logger.getLogger(SolutionNotificationUtil.class.getName());
    private static final SolutionNotificationUtil INSTANCE = new SolutionNotificationUtil();

    public static SolutionNotificationUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * Sends the mail through the outgoing server; a failure to send is logged, not thrown.
     */
    public void triggerSolutionNotifications(SolutionForm form)
    {
        if (form == null)
        {
            return;
        }
        // Only the status names "UnApproved" and "Approval Pending" count as awaiting approval.
        boolean awaitingApproval = "UnApproved".equals(form.getStatusName()) || "Approval Pending".equals(form.getStatusName());
        APIRequest request = APIContext.getAPIRequest();
        String operation = request == null ? null : request.convenienceOperationName;
        // No request or no operation name gives "approval" only while awaiting approval; "approve"
        // gives "approved", "reject" gives "rejected", and any other operation gives null, which
        // sends nothing. Example: an edit saved as "Approval Pending" with no operation name gives
        // "approval".
        String type = operation == null ? (awaitingApproval ? "approval" : null) : "approve".equals(operation) ? "approved" : "reject".equals(operation) ? "rejected" : null;
        if (type == null)
        {
            return;
        }
        Set<Long> users = new LinkedHashSet<Long>();
        if (operation == null)
        {
            // Every account is checked for the SolutionsApprove role, one check per account.
            for (Iterator<Row> accounts = DataAccessUtil.getInstance().get("AaaAccount", null).getRows("AaaAccount"); accounts.hasNext();)
            {
                Long userId = accounts.next().getLong("ACCOUNT_ID");
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userId))
                {
                    users.add(userId);
                }
            }
        }
        else
        {
            // The set drops duplicates while keeping first-seen order, so a creator who is also an
            // owner gets a single mail.
            users.addAll(form.getOwnerIds());
            users.add(form.getCreatedBy());
        }
        // Removes a null creator or owner id before the addresses are looked up.
        users.remove(null);
        JSONObject[] templates = NotificationV3APIUtil.getInstance().getNotificationJSON("solution", type);
        // Nothing is sent when there is no recipient or no template of this type.
        if (users.isEmpty() || templates.length == 0)
        {
            return;
        }
        // The EMAILID of every recipient account, joined with commas as sendMail expects.
        String addresses = String.join(",", DBUtilities.getInstance().getResultVector("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), users.toArray(), 8), "EMAILID"));
        try
        {
            // Only the first template of the type is used.
            JSONObject content = SolutionUtil.getInstance().getSolutionNotificationContent(form.getSolutionId(), Long.valueOf(templates[0].getString("id")));
            MailUtilities.getInstance().sendMail(addresses, content.getString("subject"), content.getString("description"));
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Cannot send the notification of solution " + form.getSolutionId() + " to " + addresses, e);
        }
    }
}
