/*
 * Command-line run of the fetcher against local servers: it starts GreenMail with the support user
 * and an ErrorFolder, takes the incoming protocol from the protocol system property (imap when
 * unset) and, for ews or graph, starts the matching replacement server and points the
 * MailServerSettings row at it. Each .eml file named on the command line is placed in the inbox
 * and followed by its own fetch, so every fetch sees one new mail. Afterwards it prints the rows
 * of the mail tables, what is left in the mailboxes, and the mails that went to anyone but the
 * support mailbox.
 */
package com.calvodex.servicedesk.mail;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.replacement.ews.EwsReplacementServer;
import com.calvodex.replacement.graph.GraphReplacementServer;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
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
 * With -Dprotocol=pop3 they are fetched over GreenMail's POP3 (port 3110). With -Dprotocol=ews or -Dprotocol=graph the
 * mails go to the EWS (port 8085) or Graph (port 8086) replacement instead, and the incoming settings point there.
 */
public class MailTry
{
    public static void main(String[] args) throws Exception
    {
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
        greenMail.start();
        GreenMailUser user = greenMail.setUser("support@servicedesk.local", "support", "support");
        Session session = Session.getInstance(new Properties());
        Store store = session.getStore("imap");
        store.connect("127.0.0.1", 3143, "support", "support");
        store.getFolder("ErrorFolder").create(Folder.HOLDS_MESSAGES);
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(1L);
        // Any value other than ews, graph or pop3 changes no settings, so the files go to
        // GreenMail and are fetched with whatever the stored settings name.
        String protocol = System.getProperty("protocol", "imap");
        EwsReplacementServer ews = null;
        GraphReplacementServer graph = null;
        if ("ews".equals(protocol))
        {
            ews = EwsReplacementServer.start(8085);
            ews.addFolder("ErrorFolder");
            MailTestBase.update("MailServerSettings", "SERVERID", 1L, "PROTOCOL", "ews", "URL", "http://127.0.0.1:8085/EWS/Exchange.asmx");
        }
        else if ("graph".equals(protocol))
        {
            graph = GraphReplacementServer.start(8086);
            graph.addFolder("ErrorFolder");
            MailTestBase.update("MailServerSettings", "SERVERID", 1L, "PROTOCOL", "graph", "URL", "http://127.0.0.1:8086/v1.0", "TOKEN", "try");
        }
        else if ("pop3".equals(protocol))
        {
            MailTestBase.update("MailServerSettings", "SERVERID", 1L, "PROTOCOL", "pop3", "PORT", 3110);
        }
        for (int i = 0; i < args.length; i++)
        {
            // With a replacement server the file's raw bytes go straight into its Inbox; otherwise
            // GreenMail delivers the parsed message to the support user.
            if (ews != null || graph != null)
            {
                byte[] mime = Files.readAllBytes(Paths.get(args[i]));
                if (ews != null)
                {
                    ews.addMail("Inbox", mime);
                }
                else
                {
                    graph.addMail("Inbox", mime);
                }
            }
            else
            {
                user.deliver(new MimeMessage(session, new FileInputStream(args[i])));
            }
            // Set before every fetch rather than once, so each fetch starts under portal 1
            // whatever the previous one left in the thread-local.
            MDHThreadLocal.setHelpdeskId(1L);
            MailFetcher.getFetcherClass().startFetching();
        }
        for (String table : new String[]{"WorkOrder", "RequestNotification", "RequestAttachment", "MailMessageIds", "MailFetchingLog", "MailFetchingSchedule"})
        {
            System.out.println("== " + table);
            try
            {
                // A failure on one table is printed and the loop goes on, so a table that cannot
                // be read does not end the dump.
                Iterator<Row> rows = DataAccessUtil.getInstance().get(table, null).getRows(table);
                while (rows.hasNext())
                {
                    Row row = rows.next();
                    StringBuilder sb = new StringBuilder();
                    for (String column : row.getColumns())
                    {
                        String value = String.valueOf(row.get(column));
                        // Long values are cut: a 450-character body prints its first 300
                        // characters followed by "...".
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
        if (ews != null)
        {
            System.out.println("== Inbox " + ews.count("Inbox") + ", ErrorFolder " + ews.count("ErrorFolder") + ", Deletions " + ews.count("Deletions"));
            ews.stop();
        }
        if (graph != null)
        {
            System.out.println("== Graph calls: " + graph.getRequests());
            graph.stop();
        }
        // GreenMail's folders are listed only on IMAP and POP3 runs; with a replacement server the
        // loop gets an empty array.
        for (String name : ews != null || graph != null ? new String[0] : new String[]{"INBOX", "ErrorFolder"})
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
            // Mails whose first recipient is the support mailbox are skipped, so only mails
            // addressed to others are printed.
            if (!m.getAllRecipients()[0].toString().startsWith("support@"))
            {
                System.out.println("To " + m.getAllRecipients()[0] + ": " + m.getSubject() + "\n" + GreenMailUtil.getBody(m));
            }
        }
        greenMail.stop();
    }
}
