/*
 * Sets the mail's propertyType before each pass, because each loader reads it to decide what to
 * fill. The loader is picked again on every pass from the class of the fetched message: JavaMail,
 * EWS or Microsoft Graph. After both passes, the attachment and inline flags are derived from what
 * the loaders collected, and the mail's propertyType is left at OTHER_PROPERTIES.
 */
package com.calvodex.servicedesk.mail.core;

import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailConstants.PropertyType;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;

/**
 * Public entry to the package-private property loaders: loads the BASIC, then the OTHER properties
 * of the schedule bean's mail with the loader that fits its message type.
 */
public class MailPropertyLoader
{
    private static Logger logger = Logger.getLogger(MailPropertyLoader.class.getName());
    private static MailPropertyLoader instance = new MailPropertyLoader();

    public static MailPropertyLoader getInstance()
    {
        return instance;
    }

    public void loadProperties(MailScheduleBean scheduleBean) throws FetcherException
    {
        IncomingMail mail = scheduleBean.getIncomingMail();
        for (PropertyType type : new PropertyType[]{PropertyType.BASIC_PROPERTIES, PropertyType.OTHER_PROPERTIES})
        {
            mail.propertyType = type;
            Object message = mail.getMessage();
            if (message instanceof Message)
            {
                ProcessMailMessage.getInstance().loadProperties(scheduleBean);
            }
            else if (message instanceof EmailMessage)
            {
                ProcessEWSMessage.getInstance().loadProperties(scheduleBean);
            }
            else if (message instanceof com.microsoft.graph.models.Message)
            {
                ProcessGraphMessage.getInstance().loadProperties(scheduleBean);
            }
            else
            {
                // An unknown or null message fails the whole load, with its class name, or "null",
                // in the error text.
                throw new FetcherException("No property loader for message type " + (message == null ? null : message.getClass().getName()), null);
            }
        }
        // Set only after both passes, so the flags count whatever either pass added.
        mail.hasAttachments = !mail.attachmentList.isEmpty();
        mail.hasInline = !mail.inlineCidVsFileNameMap.isEmpty();
        mail.printDebugProperties();
        logger.log(Level.INFO, "Properties loaded in {0} ms", mail.getProgressedTime());
    }
}
