/*
 * Gives access to helpdesk data held in the Helpdesk table through a single shared instance. Name
 * lookups never throw: a null id, a missing row or a read error all come back as null. The licence
 * check always reports a helpdesk as expired.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpdesk (portal) settings from table Helpdesk, and the licence state.
 */
public class MDHSettings
{
    private static Logger logger = Logger.getLogger(MDHSettings.class.getName());
    private static final MDHSettings INSTANCE = new MDHSettings();

    public static MDHSettings getInstance()
    {
        return INSTANCE;
    }

    /**
     * Licence check: there is no licence in this build, so every helpdesk counts as expired.
     */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId)
    {
        return true;
    }

    /**
     * The helpdesk's name, or null when it is unknown (never throws).
     */
    public String getHelpdeskName(Long helpdeskId)
    {
        try
        {
            // A null id returns null without querying. A read failure is logged and also yields
            // null, so callers cannot tell an unknown helpdesk from a failed lookup.
            return helpdeskId == null ? null : (String) DBUtilities.getInstance().getResultObject("Helpdesk", new Criteria(Column.getColumn("Helpdesk", "HELPDESKID"), helpdeskId, 0), "NAME");
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Cannot read helpdesk " + helpdeskId, e);
            return null;
        }
    }
}
