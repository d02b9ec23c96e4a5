/*
 * Answers questions about the current user and other accounts from AaaAccount and the role tables.
 * The current user is whatever MDHThreadLocal holds, and the API-context methods read that same
 * id. Every account lookup runs a store query, through getAccount or DBUtilities, and nothing is
 * cached. The licence checks return fixed answers, and getTimeAsString formats times with each
 * account's own settings.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The current user (set on the thread by the sign-in filter), accounts and their roles, and the
 * licence answers.
 */
public class ServiceDeskUtil
{
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
    /**
     * Used when the account has no DATEFORMAT, e.g. 0 ms in UTC formats as "Jan 1, 1970 12:00 AM"
     * in an English locale.
     */
    private static final String DEFAULT_DATE_FORMAT = "MMM d, yyyy hh:mm a";
    private static final String DEFAULT_TIME_ZONE = "UTC";

    public static ServiceDeskUtil getInstance()
    {
        return INSTANCE;
    }

    private static Row getAccount(Long userId)
    {
        // Returns the first AaaAccount row with this ACCOUNT_ID, or null when there is none.
        return DataAccessUtil.getInstance().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), userId, 0)).getFirstRow("AaaAccount");
    }

    public Long getUserId()
    {
        return MDHThreadLocal.getUserId();
    }

    /**
     * "Technician" or "Requester" for the current user; null when nobody is signed in.
     */
    public String getUserType()
    {
        Long userId = getUserId();
        Row account = userId == null ? null : getAccount(userId);
        return account == null ? null : account.getString("USERTYPE");
    }

    public boolean isTechnicianCheck(Long userId)
    {
        Row account = userId == null ? null : getAccount(userId);
        // Only the exact text "Technician" counts; a null id or a missing account gives false.
        return account != null && "Technician".equals(account.getString("USERTYPE"));
    }

    public boolean isUserContainsRole(String roleName)
    {
        return isUserContainsRole(roleName, getUserId());
    }

    /**
     * True when the account holds the role, directly (SDAuthorizedRole) or implied by one it holds
     * (AaaImpliedRole).
     */
    public boolean isUserContainsRole(String roleName, Long userId)
    {
        if (userId == null)
        {
            return false;
        }
        DBUtilities db = DBUtilities.getInstance();
        Vector roleIds = db.getResultVector("SDAuthorizedRole", new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), userId, 0), "ROLE_ID");
        if (roleIds.isEmpty())
        {
            // Returning when there is no direct role also avoids querying AaaImpliedRole with an
            // empty id list.
            return false;
        }
        // Only one level of implied roles is added; roles implied by those are not followed.
        // Duplicates in the list do no harm, because it is only used to filter AaaRole.
        roleIds.addAll(db.getResultVector("AaaImpliedRole", new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleIds.toArray(), 8), "IMPLIEDROLE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0)
                .and(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleIds.toArray(), 8));
        // The user holds the role when one AaaRole row has both the name and one of the collected
        // ids.
        return db.getResultObject("AaaRole", criteria, "ROLE_ID") != null;
    }

    /**
     * The account the product acts as on its own (login name "system").
     */
    public Long getSystemUser()
    {
        return (Long) DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGINNAME"), "system", 0), "ACCOUNT_ID");
    }

    public boolean isSystemUserInAPI()
    {
        Long userId = getUserIdFromAPIContext();
        // Gives false when nobody is signed in or no "system" account exists, because
        // userId.equals(null) is false.
        return userId != null && userId.equals(getSystemUser());
    }

    /**
     * An API call runs as the user signed in on its thread.
     */
    public Long getUserIdFromAPIContext()
    {
        return getUserId();
    }

    public String getUserNameFromAPIContext()
    {
        Long userId = getUserIdFromAPIContext();
        Row account = userId == null ? null : getAccount(userId);
        // Returns LOGINNAME, not a display name; gives null when nobody is signed in or the
        // account row is gone.
        return account == null ? null : account.getString("LOGINNAME");
    }

    /**
     * Licence check: no module is licensed in this build.
     */
    public boolean isModuleEnabled(String module)
    {
        return false;
    }

    /**
     * Licence check: page scripts are not licensed in this build.
     */
    public boolean isPageScriptEnabled()
    {
        return false;
    }

    /**
     * Epoch milliseconds in the user's date format and time zone (AaaAccount DATEFORMAT, TIMEZONE),
     * or defaultValue when they cannot be formatted.
     */
    public static String getTimeAsString(Long userId, Long millis, String defaultValue)
    {
        try
        {
            // A null millis fails when it is unboxed, and a bad DATEFORMAT pattern fails in the
            // SimpleDateFormat constructor; both land in the catch and return defaultValue.
            Row account = getAccount(userId);
            String format = account == null ? null : account.getString("DATEFORMAT");
            String zone = account == null ? null : account.getString("TIMEZONE");
            SimpleDateFormat dateFormat = new SimpleDateFormat(format == null ? DEFAULT_DATE_FORMAT : format);
            // An unknown TIMEZONE id does not fail, because TimeZone.getTimeZone falls back to
            // GMT.
            dateFormat.setTimeZone(TimeZone.getTimeZone(zone == null ? DEFAULT_TIME_ZONE : zone));
            return dateFormat.format(new Date(millis));
        }
        catch (Exception e)
        {
            logger.log(Level.FINE, "Cannot format time " + millis + " for user " + userId, e);
            return defaultValue;
        }
    }
}
