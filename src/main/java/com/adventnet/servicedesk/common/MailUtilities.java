package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mail settings and sending through the outgoing server of table MailServerSettings.
 */
public class MailUtilities
{
    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
    private static final MailUtilities INSTANCE = new MailUtilities();

    public static MailUtilities getInstance()
    {
        return INSTANCE;
    }

    /**
     * A mail setting from GlobalConfig, or null when unset.
     */
    public String getMailConfigValue(String category, String name)
    {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, category);
    }

    public static boolean isNullOrEmptyString(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Sends an HTML mail to the comma-separated addresses, from the outgoing server's address, by
     * SMTP (authenticated when the server has a user name).
     */
    public void sendMail(String toAddresses, String subject, String htmlContent) throws MessagingException
    {
        Row server = DataAccessUtil.getInstance().get("MailServerSettings", new Criteria(Column.getColumn("MailServerSettings", "SERVERTYPE"), "outgoing", 0)).getFirstRow("MailServerSettings");
        if (server == null)
        {
            throw new MessagingException("No outgoing mail server is configured");
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", server.get("HOST"));
        props.put("mail.smtp.port", String.valueOf(server.get("PORT")));
        props.put("mail.smtp.ssl.enable", String.valueOf(Boolean.TRUE.equals(server.get("ISSSL"))));
        String user = (String) server.get("USERNAME");
        props.put("mail.smtp.auth", String.valueOf(!isNullOrEmptyString(user)));

        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress((String) server.get("EMAILADDRESS")));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddresses));
        message.setSubject(subject, "UTF-8");
        message.setContent(htmlContent, "text/html; charset=UTF-8");
        message.setSentDate(new Date());
        if (isNullOrEmptyString(user))
        {
            Transport.send(message);
        }
        else
        {
            Transport.send(message, user, (String) server.get("PASSWORD"));
        }
        logger.info("Mail \"" + subject + "\" sent to " + toAddresses);
    }
}
