package com.adventnet.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailPropertyLoader;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.FetcherException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns a fetched mail into service-desk work.
 */
public class MailProcessor
{
    private static Logger logger = Logger.getLogger(MailProcessor.class.getName());
    private static MailProcessor instance = new MailProcessor();

    public static MailProcessor getInstance()
    {
        return instance;
    }

    public void processEMail(MailScheduleBean scheduleBean) throws FetcherException
    {
        MailPropertyLoader.getInstance().loadProperties(scheduleBean);
        IncomingMail mail = scheduleBean.getIncomingMail();
        logger.log(Level.INFO, "Mail from {0} loaded: {1}", new Object[]{mail.getFromAddress(), mail.subject});
    }
}
