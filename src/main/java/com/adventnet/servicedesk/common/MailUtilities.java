/*
 * Reads the mail server rows of MailServerSettings and acts on them. sendMail builds a fresh SMTP
 * session from the outgoing row. getIncomingConnectionMap connects to the incoming row by JavaMail
 * (IMAP or POP3), EWS or Microsoft Graph, and records in a FetcherConnectionMap a numeric result
 * code, the folders, their message counts and the MailErrorFolder settings.
 * getSelectedIncomingServer gives the mailServer string that getIncomingConnectionMap expects,
 * getMailErrorMessage turns a result code into text, and closeResources releases what a map holds.
 * The schedule methods act on the helpdesk held in MDHThreadLocal, so that value must be set on
 * the calling thread first.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;
import okhttp3.Request;

/**
 * Mail settings and sending through the outgoing server of table MailServerSettings.
 */
public class MailUtilities
{
    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
    /**
     * Eager singleton; the class has no instance fields, so one instance serves every thread.
     */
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
        // The argument order differs: this method takes category before name, GlobalConfigUtil
        // takes name before category.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, category);
    }

    public static boolean isNullOrEmptyString(String s)
    {
        // Whitespace-only text counts as empty, so a user name of spaces turns SMTP authentication
        // off.
        return s == null || s.trim().isEmpty();
    }

    /**
     * Sends an HTML mail to the comma-separated addresses, from the outgoing server's address, by
     * SMTP (authenticated when the server has a user name).
     */
    public void sendMail(String toAddresses, String subject, String htmlContent) throws MessagingException
    {
        // A null sender makes the overload below use the outgoing row's EMAILADDRESS.
        sendMail(null, toAddresses, subject, htmlContent);
    }

    /**
     * As sendMail above, from fromAddress when it is not null.
     */
    public void sendMail(String fromAddress, String toAddresses, String subject, String htmlContent) throws MessagingException
    {
        // Only the first row whose SERVERTYPE is "outgoing" is used; any further outgoing rows are
        // ignored.
        Row server = DataAccessUtil.getInstance().get("MailServerSettings", new Criteria(Column.getColumn("MailServerSettings", "SERVERTYPE"), "outgoing", 0)).getFirstRow("MailServerSettings");
        if (server == null)
        {
            throw new MessagingException("No outgoing mail server is configured");
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", server.get("HOST"));
        props.put("mail.smtp.port", String.valueOf(server.get("PORT")));
        // SSL is on only when ISSSL holds exactly Boolean.TRUE; null or any other value gives
        // "false".
        props.put("mail.smtp.ssl.enable", String.valueOf(Boolean.TRUE.equals(server.get("ISSSL"))));
        String user = (String) server.get("USERNAME");
        // Authentication is requested only when a user name is set, and the send below picks the
        // matching Transport.send overload on the same test.
        props.put("mail.smtp.auth", String.valueOf(!isNullOrEmptyString(user)));

        // A new session is built for every mail from the current row, so changes to the server
        // settings apply to the next send.
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(fromAddress != null ? fromAddress : (String) server.get("EMAILADDRESS")));
        // InternetAddress.parse splits the comma-separated list; a malformed address throws
        // AddressException, a MessagingException, straight to the caller.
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
            // The password is read from the row only here and handed to Transport.send, which
            // connects with these credentials.
            Transport.send(message, user, (String) server.get("PASSWORD"));
        }
        // Logged only when Transport.send returned without throwing.
        logger.info("Mail \"" + subject + "\" sent to " + toAddresses);
    }

    /**
     * The incoming server row of MailServerSettings.
     */
    private Row getIncomingServer() throws Exception
    {
        // Null when no row has SERVERTYPE "incoming".
        return DataAccessUtil.getInstance().get("MailServerSettings", new Criteria(Column.getColumn("MailServerSettings", "SERVERTYPE"), "incoming", 0)).getFirstRow("MailServerSettings");
    }

    public Long getHelpdeskIdForScheduleId(Long scheduleId)
    {
        // The HELPDESKID of the schedule row with this SCHEDULEID, cast to Long.
        return (Long) DBUtilities.getInstance().getResultObject("MailFetchingSchedule", new Criteria(Column.getColumn("MailFetchingSchedule", "SCHEDULEID"), scheduleId, 0), "HELPDESKID");
    }

    private Criteria getScheduleCriteria()
    {
        // Schedule rows are matched by the helpdesk id held in MDHThreadLocal for the current
        // thread.
        return new Criteria(Column.getColumn("MailFetchingSchedule", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
    }

    /**
     * Marks the current portal's mail fetching schedule stopped, with the reason.
     */
    public void stopMailFetchingSchedule(String reason) throws Exception
    {
        // One update sets ISRUNNING to false and stores the reason on every schedule row of the
        // current helpdesk.
        UpdateQuery query = new UpdateQueryImpl("MailFetchingSchedule");
        query.setUpdateColumn("ISRUNNING", false);
        query.setUpdateColumn("STOPREASON", reason);
        query.setCriteria(getScheduleCriteria());
        DataAccessUtil.getInstance().update(query);
        logger.log(Level.INFO, "Mail fetching schedule of helpdesk {0} stopped: {1}", new Object[]{MDHThreadLocal.getHelpdesk(), reason});
    }

    public boolean isMailFetchingScheduleRunning()
    {
        try
        {
            // Only a stored Boolean.TRUE counts as running; a missing row or a null column reads
            // as not running.
            return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("MailFetchingSchedule", getScheduleCriteria(), "ISRUNNING"));
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Cannot read the mail fetching schedule", ex);
            // A read failure is logged and reported as not running, so callers never see the
            // exception.
            return false;
        }
    }

    /**
     * "javamail" for IMAP and POP3, "ews" or "graph"; the protocol itself otherwise.
     */
    public String getSelectedIncomingServer() throws Exception
    {
        Row server = getIncomingServer();
        String protocol = server == null ? null : server.getString("PROTOCOL");
        // String.matches needs the whole value to match, case-insensitively: "IMAPS" or "pop3"
        // give "javamail", "ews" stays "ews", and no incoming row gives null.
        return protocol != null && protocol.matches("(?i)imaps?|pop3s?") ? "javamail" : protocol;
    }

    public FetcherConnectionMap getIncomingConnectionMap(boolean countOnly, String mailServer) throws Exception
    {
        return getIncomingConnectionMap(countOnly, mailServer, null);
    }

    /**
     * Connects to the incoming server. Result 1 = connected, 2 = authentication failed, 3 = server not
     * reachable, 4 = inbox not readable, 6 = server type not supported here. countOnly leaves the
     * folders closed; otherwise the inbox is left open READ_WRITE.
     */
    public FetcherConnectionMap getIncomingConnectionMap(boolean countOnly, String mailServer, String authType) throws Exception
    {
        Row server = getIncomingServer();
        FetcherConnectionMap map = new FetcherConnectionMap();
        // The error-folder settings belong to the incoming server, joined by its SERVERID.
        Row errorFolder = DataAccessUtil.getInstance().get("MailErrorFolder", new Criteria(Column.getColumn("MailErrorFolder", "SERVERID"), server.get("SERVERID"), 0)).getFirstRow("MailErrorFolder");
        // The common properties are filled before branching, so EWS and Graph maps carry them too;
        // with no MailErrorFolder row every flag is false and the threshold is 0.
        HashMap<String, Object> common = map.getCommonMailProperties();
        common.put("ERRORFOLDERENABLED", errorFolder != null && errorFolder.getBoolean("ISENABLED"));
        common.put("ERRORMAILSTHRESHOLD", errorFolder == null ? 0L : errorFolder.getLong("THRESHOLD"));
        common.put("ERRORSTOPMAILFETCHING", errorFolder != null && errorFolder.getBoolean("STOPFETCHING"));
        common.put("ERRORMAILNOTIFICATIONENABLED", errorFolder != null && errorFolder.getBoolean("NOTIFY"));
        // The comparisons are case-sensitive, so a value such as "EWS" ends in result 6.
        if ("ews".equals(mailServer))
        {
            return getEwsConnectionMap(server, errorFolder, map);
        }
        if ("graph".equals(mailServer))
        {
            return getGraphConnectionMap(map, server, errorFolder);
        }
        if (!"javamail".equals(mailServer))
        {
            map.setConnectionResult(6L);
            return map;
        }
        map.setMailServer(mailServer);
        // The lower-cased protocol is both the JavaMail store name and part of the property keys,
        // e.g. "IMAPS" gives "mail.imaps.connectiontimeout".
        String protocol = server.getString("PROTOCOL").toLowerCase();
        Properties props = new Properties();
        // Timeouts in milliseconds: 10 seconds to connect, 30 seconds per read.
        props.put("mail." + protocol + ".connectiontimeout", "10000");
        props.put("mail." + protocol + ".timeout", "30000");
        Session session = Session.getInstance(props);
        // The URLName carries the user but no password; the password is supplied only to connect
        // below.
        Store store = session.getStore(new URLName(protocol, server.getString("HOST"), ((Number) server.get("PORT")).intValue(), null, server.getString("USERNAME"), null));
        // Session and store are stored before connecting, so they reach the caller even when the
        // connect fails.
        map.setSessionObject(session);
        map.setStoreObject(store);
        map.setImapConnection(protocol.startsWith("imap"));
        try
        {
            store.connect(server.getString("HOST"), ((Number) server.get("PORT")).intValue(), server.getString("USERNAME"), server.getString("PASSWORD"));
        }
        catch (AuthenticationFailedException ex)
        {
            logger.log(Level.WARNING, "Incoming server authentication failed: {0}", ex.getMessage());
            map.setConnectionResult(2L);
            return map;
        }
        catch (MessagingException ex)
        {
            logger.log(Level.WARNING, "Cannot connect to the incoming server: {0}", ex.getMessage());
            map.setConnectionResult(3L);
            return map;
        }
        try
        {
            Folder inbox = store.getFolder("INBOX");
            map.setDefaultFolder(inbox);
            // The inbox is opened READ_WRITE even for a count; in countOnly mode it is closed
            // again with false, so no deleted message is expunged.
            inbox.open(Folder.READ_WRITE);
            map.setPendingCount((long) inbox.getMessageCount());
            if (countOnly)
            {
                inbox.close(false);
            }
        }
        catch (MessagingException ex)
        {
            logger.log(Level.WARNING, "Cannot open the inbox: {0}", ex.getMessage());
            map.setConnectionResult(4L);
            return map;
        }
        // Result 1 is set only once the inbox has opened and been counted.
        map.setConnectionResult(1L);
        // When ERRORFOLDERENABLED is true a MailErrorFolder row exists, so errorFolder is not null
        // here. The error folder is looked up only over IMAP and is not opened; when it does not
        // exist the error fields stay unset.
        if (map.isImapConnection() && (Boolean) common.get("ERRORFOLDERENABLED"))
        {
            Folder folder = store.getFolder(errorFolder.getString("FOLDERNAME"));
            if (folder.exists())
            {
                map.setErrorFolder(folder);
                map.setErrorMailsCount((long) folder.getMessageCount());
                map.setErrorConnectionResult(1L);
            }
        }
        return map;
    }

    /**
     * EWS at the row's URL with its credentials: the Inbox and the error folder (found by display
     * name) bound with their TotalCount. Result 3 when the Inbox cannot be bound.
     */
    private FetcherConnectionMap getEwsConnectionMap(Row server, Row errorFolder, FetcherConnectionMap map) throws Exception
    {
        map.setMailServer("ews");
        // The service is pinned to the Exchange 2010 SP2 schema version.
        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        service.setCredentials(new WebCredentials(server.getString("USERNAME"), server.getString("PASSWORD")));
        service.setUrl(new URI(server.getString("URL")));
        map.setExchangeServiceObject(service);
        // IdOnly plus TotalCount keeps the bind response small while still giving the message
        // count.
        PropertySet countSet = new PropertySet(BasePropertySet.IdOnly, FolderSchema.TotalCount);
        try
        {
            // Fully qualified, because the imported Folder is the javax.mail one.
            microsoft.exchange.webservices.data.core.service.folder.Folder inbox = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, WellKnownFolderName.Inbox, countSet);
            map.setDefaultFolder(inbox);
            map.setPendingCount((long) inbox.getTotalCount());
        }
        catch (Exception ex)
        {
            // Any failure to bind, authentication included, is reported as 3, so this path never
            // yields 2.
            logger.log(Level.WARNING, "Cannot bind the EWS inbox: {0}", ex.getMessage());
            map.setConnectionResult(3L);
            return map;
        }
        map.setConnectionResult(1L);
        if ((Boolean) map.getCommonMailProperties().get("ERRORFOLDERENABLED"))
        {
            // The view returns at most one folder, searched through the whole tree below the
            // message-folder root by exact display name.
            FolderView view = new FolderView(1);
            view.setPropertySet(countSet);
            view.setTraversal(FolderTraversal.Deep);
            // ERRORFOLDERENABLED is true only when a MailErrorFolder row exists, so errorFolder is
            // not null here.
            List<microsoft.exchange.webservices.data.core.service.folder.Folder> found = service.findFolders(WellKnownFolderName.MsgFolderRoot, new SearchFilter.IsEqualTo(FolderSchema.DisplayName, errorFolder.getString("FOLDERNAME")), view).getFolders();
            if (!found.isEmpty())
            {
                map.setErrorFolder(found.get(0));
                map.setErrorMailsCount((long) found.get(0).getTotalCount());
                map.setErrorConnectionResult(1L);
            }
        }
        return map;
    }

    /**
     * Microsoft Graph: a client on the service root in URL, signed in with the bearer token in TOKEN;
     * the Inbox and the error folder (found by display name) are read with their item counts.
     */
    private FetcherConnectionMap getGraphConnectionMap(FetcherConnectionMap map, Row server, Row errorFolder)
    {
        // The token is read once; the provider ignores the request URL and returns the same token
        // for every request.
        String token = server.getString("TOKEN");
        GraphServiceClient<Request> client = GraphServiceClient.builder()
                .authenticationProvider(url -> CompletableFuture.completedFuture(token)).buildClient();
        // The service root is replaced by the row's URL column.
        client.setServiceRoot(server.getString("URL"));
        map.setMailServer("graph");
        map.setGraphClientObject(client);
        try
        {
            MailFolder inbox = client.me().mailFolders("Inbox").buildRequest().get();
            map.setDefaultFolder(inbox);
            map.setPendingCount(inbox.totalItemCount.longValue());
            // Result 1 is set before the error-folder search, so a Graph failure during that
            // search replaces it with the catch's code while the inbox fields stay set.
            map.setConnectionResult(1L);
            if ((Boolean) map.getCommonMailProperties().get("ERRORFOLDERENABLED"))
            {
                MailFolderCollectionPage page = client.me().mailFolders().buildRequest().get();
                // Pages are walked until a match is found or no next page remains; the page
                // holding a match is still checked to its end, so a later folder of the same name
                // there wins.
                while (page != null && map.getErrorFolder() == null)
                {
                    for (MailFolder folder : page.getCurrentPage())
                    {
                        // The display name is compared ignoring case.
                        if (folder.displayName.equalsIgnoreCase(errorFolder.getString("FOLDERNAME")))
                        {
                            map.setErrorFolder(folder);
                            map.setErrorMailsCount(folder.totalItemCount.longValue());
                            map.setErrorConnectionResult(1L);
                        }
                    }
                    page = page.getNextPage() == null ? null : page.getNextPage().buildRequest().get();
                }
            }
        }
        catch (GraphServiceException ex)
        {
            logger.log(Level.WARNING, "Graph refused the mailbox: {0}", ex.getMessage());
            // HTTP 401 or 403 become 2 (authentication); every other service error becomes 4.
            map.setConnectionResult(ex.getResponseCode() == 401 || ex.getResponseCode() == 403 ? 2L : 4L);
        }
        catch (ClientException ex)
        {
            logger.log(Level.WARNING, "Cannot reach the Graph service: {0}", ex.getMessage());
            // Other client-side failures, such as an unreachable service, become 3.
            map.setConnectionResult(3L);
        }
        return map;
    }

    public String getMailErrorMessage(int connectionResult)
    {
        // The codes match those set by getIncomingConnectionMap; 1 and any unknown code fall to
        // the generic text.
        switch (connectionResult)
        {
            case 2:
                return "Authentication failed for the incoming mail server";
            case 3:
                return "Cannot connect to the incoming mail server";
            case 4:
                return "Cannot open the inbox of the incoming mail server";
            case 6:
                return "This incoming mail server type is not supported";
            default:
                return "Connection to the incoming mail server failed";
        }
    }

    public String getRootCauseAsString(Throwable t)
    {
        StringWriter writer = new StringWriter();
        // Only the innermost throwable's stack trace is printed, not the wrapping exceptions.
        getRootException(t).printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static Throwable getRootException(Throwable t)
    {
        // Follows getCause to the innermost throwable, stopping at one whose cause is itself.
        while (t.getCause() != null && t.getCause() != t)
        {
            t = t.getCause();
        }
        return t;
    }

    public void closeResources(FetcherConnectionMap map)
    {
        // A null map does nothing; the EWS service is closed first when present.
        if (map != null && map.getExchangeServiceObject() != null)
        {
            map.getExchangeServiceObject().close();
        }
        if (map != null)
        {
            // The instanceof checks skip EWS and Graph folder objects, which are not javax.mail
            // Folders; the error folder is closed without the store, then the inbox together with
            // the store.
            if (map.getErrorFolder() instanceof Folder)
            {
                closeResources((Folder) map.getErrorFolder(), null);
            }
            closeResources(map.getDefaultFolder() instanceof Folder ? (Folder) map.getDefaultFolder() : null, map.getStoreObject());
        }
    }

    /**
     * Closes the folder with expunge, then the store; either may be null or closed.
     */
    public void closeResources(Folder folder, Store store)
    {
        try
        {
            if (folder != null && folder.isOpen())
            {
                // close(true) expunges messages marked deleted, unlike the close(false) of a
                // count-only connection.
                folder.close(true);
            }
        }
        catch (Exception ex)
        {
            // Close failures are logged at INFO and swallowed, so the store is still closed after
            // a failed folder close.
            logger.log(Level.INFO, "Cannot close the folder: {0}", ex.getMessage());
        }
        try
        {
            if (store != null && store.isConnected())
            {
                store.close();
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Cannot close the store: {0}", ex.getMessage());
        }
    }
}
