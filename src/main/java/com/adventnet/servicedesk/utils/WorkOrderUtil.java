package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil
{
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static WorkOrderUtil instance = new WorkOrderUtil();

    public static WorkOrderUtil getInstance()
    {
        return instance;
    }

    /**
     * Mails the system-error notification to every administrator (role SDAdmin) with an e-mail address.
     */
    public void notifySystemError(String title, String htmlDescription)
    {
        try
        {
            StringBuilder to = new StringBuilder();
            Iterator<Row> accounts = DataAccessUtil.getInstance().get("AaaAccount", null).getRows("AaaAccount");
            while (accounts.hasNext())
            {
                Row account = accounts.next();
                String email = account.getString("EMAILID");
                if (!MailUtilities.isNullOrEmptyString(email) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", account.getLong("ACCOUNT_ID")))
                {
                    to.append(to.length() > 0 ? "," : "").append(email);
                }
            }
            MailUtilities.getInstance().sendMail(to.toString(), title, htmlDescription);
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Cannot send the system error notification \"" + title + "\"", ex);
        }
    }
}
