package com.calvodex.servicedesk.mail;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * A try: starts GreenMail on 127.0.0.1 (SMTP 3025, IMAP 3143, POP3 3110, user support/support),
 * delivers the .eml files given, runs one fetch (behind the licence check) and prints what came out.
 */
public class MailTry
{
    public static void main(String[] args) throws Exception
    {
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
        greenMail.start();
        GreenMailUser user = greenMail.setUser("support@servicedesk.local", "support", "support");
        Session session = Session.getInstance(new Properties());
        user.deliver(new MimeMessage(session, new FileInputStream(args[0])));
        Store store = session.getStore("imap");
        store.connect("127.0.0.1", 3143, "support", "support");
        store.getFolder("ErrorFolder").create(Folder.HOLDS_MESSAGES);
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(1L);
        for (int i = 0; i < args.length; i++)
        {
            if (i > 0)
            {
                user.deliver(new MimeMessage(session, new FileInputStream(args[i])));
                MDHThreadLocal.setHelpdeskId(1L);
            }
            MailFetcher.getFetcherClass().startFetching();
        }
        for (String table : new String[]{"WorkOrder", "RequestNotification", "RequestAttachment", "MailMessageIds", "MailFetchingLog", "MailFetchingSchedule"})
        {
            System.out.println("== " + table);
            try
            {
                Iterator<Row> rows = DataAccessUtil.getInstance().get(table, null).getRows(table);
                while (rows.hasNext())
                {
                    Row row = rows.next();
                    StringBuilder sb = new StringBuilder();
                    for (String column : row.getColumns())
                    {
                        String value = String.valueOf(row.get(column));
                        sb.append(column).append('=').append(value.length() > 300 ? value.substring(0, 300) + "..." : value).append("  ");
                    }
                    System.out.println(sb);
                }
            }
            catch (Exception ex)
            {
                System.out.println(ex);
            }
        }
        for (String name : new String[]{"INBOX", "ErrorFolder"})
        {
            Folder folder = store.getFolder(name);
            folder.open(Folder.READ_ONLY);
            System.out.println("== " + name + ": " + folder.getMessageCount() + " mails");
            for (Message m : folder.getMessages())
            {
                System.out.println(m.getSubject());
            }
        }
        System.out.println("== Mails sent");
        for (MimeMessage m : greenMail.getReceivedMessages())
        {
            if (!m.getAllRecipients()[0].toString().startsWith("support@"))
            {
                System.out.println("To " + m.getAllRecipients()[0] + ": " + m.getSubject() + "\n" + GreenMailUtil.getBody(m));
            }
        }
        greenMail.stop();
    }
}
