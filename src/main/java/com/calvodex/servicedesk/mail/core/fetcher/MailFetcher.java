/*
 * Runs one mail-fetching schedule for a helpdesk portal and holds the logic shared by the
 * JavaMail, EWS and Graph fetcher subclasses. A static factory picks the subclass from the
 * configured server name and attaches an incoming connection map. startFetching then calls init,
 * checks that connection and passes the mailbox to the subclass's fetchAndProcessMails. Per-mail
 * failures go through handleMailException, which returns normally, moves the mail to an error
 * folder, or rethrows so handleScheduleException can skip this run or stop fetching. Static maps
 * keyed by helpdesk id admit one running schedule per portal and store a connectivity retry value,
 * and onComplete releases the schedule slot and the thread-local state.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.util.ErrorMailUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.microsoft.graph.http.GraphServiceException;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;

public abstract class MailFetcher implements  MailFetcherIfc
{
    private static Logger logger = Logger.getLogger(MailFetcher.class.getName());
    /**
     * Upper bound on the page size returned by getPageSize. It is static and not final, so one
     * value is shared by every fetcher instance.
     */
    static Long number_of_emails_to_fetch = 20l;
    /**
     * Maps a helpdesk id to the name of the thread running its schedule. putIfAbsent on this map
     * is what lets only one schedule per portal proceed at a time.
     */
    private static ConcurrentHashMap<Long, String> runningMailFetchingSchedules = new ConcurrentHashMap<Long, String>();
    MailProcessor mp = MailProcessor.getInstance();
    MailUtilities mailUtilities = MailUtilities.getInstance();
    MailAPI mailAPI = MailAPI.getInstance();

    /**
     * Set by the getFetcherClass factories. A fetcher built any other way keeps it null, and
     * checkConnectivity then fails.
     */
    FetcherConnectionMap connectionMap;
    /**
     * Per-instance summary built by logMessageStart and logMessageEnd and logged once in
     * startFetching's finally block. It is never cleared, so reusing an instance carries earlier
     * lines forward.
     */
    StringBuilder sb = new StringBuilder();
    /**
     * Helpdesk id to connectivity retry value, read and written only through the static accessors
     * using the helpdesk held in MDHThreadLocal.
     */
    private static ConcurrentHashMap<Long, Long> portalBasedConnectivityRetries = new ConcurrentHashMap<Long, Long>();

    @Override
    public void init() throws FetcherException
    {
        // Marks the current thread as being in the mail flow. onComplete removes the same key, so
        // the two calls must stay paired.
        logger.log(Level.INFO, "Going to add 'mailflow' key in MDHThreadLocal");
        MDHThreadLocal.setAdditionalInfo("mailflow", true);
        
        ChangeManagementUtil.getInstance();
        // Clears any value left in ChangeManagementUtil's thread-local on this thread before mails
        // are processed.
        ChangeManagementUtil.thLocalRef.set(null);
    }

    /**
     * Resolves the portal from the task's schedule id. It returns null without a lookup when the
     * context is null.
     */
    private static Long getHelpDeskId(TaskContext context) throws Exception
    {
        Long helpdeskid = null;
        if (context != null)
        {
            helpdeskid = MailUtilities.getInstance().getHelpdeskIdForScheduleId(context.getScheduleID());
        }
        else
        {
            logger.log(Level.INFO, "Task context is null");
        }
        logger.log(Level.INFO, "Helpdeskid from context {0}", helpdeskid);
        return helpdeskid;
    }

    /**
     * Returns the helpdesk id once this thread holds the portal's schedule slot. It returns null
     * when there is no context, or when the portal is retired or license-expired, in which case
     * the schedule is stopped and no slot is taken. A caller that gets a non-null id owns the slot
     * and must let onComplete release it, or other threads for that portal keep polling.
     */
    public static Long canStartMailFetching(TaskContext context) throws Exception
    {
        Long helpdeskid = getHelpDeskId(context);
        if (helpdeskid != null)
        {
            //Check whether the current portal is license expired / retired
            if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskid))
            {
                String message = "The current helpdesk " + MDHSettings.getInstance().getHelpdeskName(helpdeskid) + " is either retired / license expired. Hence, stopping the mail fetching schedule";
                logger.log(Level.INFO, message);
                // Loads the portal into the thread-local before stopping, so the stop call acts on
                // this helpdesk.
                MDHThreadLocal.loadHelpdeskDetails(helpdeskid);
                MailUtilities.getInstance().stopMailFetchingSchedule(message);
                return null;
            }
            boolean canStartSchedule = putScheduleStartEntry(helpdeskid, Thread.currentThread().getName());
            // Polls every 5 seconds with no upper limit until the running schedule for this portal
            // removes its entry.
            while (!canStartSchedule)
            {
                logger.log(Level.INFO, "Another instance of mail fetching schedule is running for this portal. So, putting this thread to sleep for 5s");
                Thread.sleep(5000);
                canStartSchedule = putScheduleStartEntry(helpdeskid, Thread.currentThread().getName());
            }
            logger.log(Level.INFO, "Schedule entry has been added in map");
        }
        return helpdeskid;
    }

    /**
     * Returns true only when no entry existed for the id, so two racing threads cannot both
     * succeed. Null arguments return false and add nothing.
     */
    public static boolean putScheduleStartEntry(Long helpdeskid, String threadName)
    {
        if (helpdeskid != null && threadName != null)
        {
            return runningMailFetchingSchedules.putIfAbsent(helpdeskid, threadName) == null;
        }
        return false;
    }

    /**
     * Releases the portal's slot so waiting threads in canStartMailFetching can proceed.
     * ConcurrentHashMap.remove throws NullPointerException for a null id, and the catch absorbs
     * it.
     */
    public static void removeScheduleStartEntry(Long helpdeskid)
    {
        logger.log(Level.INFO, "Going to remove schedule entry for {0} - {1} portal", new Object[]{helpdeskid, MDHSettings.getInstance().getHelpdeskName(helpdeskid)});
        try
        {
            runningMailFetchingSchedules.remove(helpdeskid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static boolean isScheduleRunning(Long helpdeskId)
    {
        return runningMailFetchingSchedules.containsKey(helpdeskId);
    }

    /**
     * Builds the fetcher for the server currently selected in settings and attaches its incoming
     * connection map. A MailException, such as the 405 for an unknown server, is passed through
     * unchanged so its code survives, and any other failure is wrapped.
     */
    public static MailFetcher getFetcherClass() throws MailException
    {
        try
        {
            String mailServer = MailUtilities.getInstance().getSelectedIncomingServer();
            MailFetcher mailFetcher = getFetcherClass(mailServer);
            mailFetcher.connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(true, mailServer);
            return mailFetcher;
        }
        catch(MailException me)
        {
            throw me;
        }
        catch (Exception ex)
        {
            throw new MailException("Failed to get FetcherClass", ex);
        }
    }
    
    /**
     * @param mailServer = javamail / graph / ews
     */
    private static MailFetcher getFetcherClass(String mailServer) throws MailException    
    {
        // Matching is exact and case-sensitive, so "Graph" or a null name falls through to the 405
        // exception.
        if ("javamail".equals(mailServer))
        {
            return new JavaMailFetcher();
        }
        else if ("ews".equals(mailServer))
        {
            return new EwsMailFetcher();
        }
        else if ("graph".equals(mailServer))
        {
            return new GraphMailFetcher();
        }
        throw new MailException("No mail server configured", null, 405);    
    }

    /**
     * Same as the no-argument factory, but it uses the given server instead of the selected one
     * and a connection map built for the given auth type.
     */
    public static MailFetcher getFetcherClass(String mailServer, String authType) throws MailException
    {
        try
        {
            logger.log(Level.INFO, "Going to get MailFetcher instance for {0} mailserver with {1} authtype", new String[]{mailServer, authType});
            MailFetcher mailFetcher = getFetcherClass(mailServer);
            mailFetcher.connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(true, mailServer, authType);
            return mailFetcher;
        }
        catch(MailException me)
        {
            throw me;
        }
        catch (Exception ex)
        {
            throw new MailException("Failed to get Fetcher class", ex);
        }
    }
    
    // Start Mail Fetching
    @Override
    public void startFetching()
    {
        MailScheduleBean scheduleBean = new MailScheduleBean();
        try
        {
            init();
            // A failed connection returns false, and the schedule ends in the finally block
            // without calling handleScheduleException.
            if (checkConnectivity(scheduleBean))
            {
                if (connectionMap.getPendingCount().longValue() == 0l)
                {
                    logger.log(Level.INFO, "No messages found.  so sleeping" );
                    // An empty mailbox is thrown rather than returned, so it leaves through
                    // handleScheduleException and the finally block like any other early end.
                    throw new FetcherException("No messages found. So sleeping", null, false, false);
                }
                fetchAndProcessMails(scheduleBean);
            }
        }
        catch (FetcherException ex)
        {
            handleScheduleException(scheduleBean, ex);
        }
        finally
        {
            // Runs even when a runtime exception escapes, because only FetcherException is caught.
            // The portal's slot is therefore always released.
            onComplete(scheduleBean);
            logger.log(Level.INFO, "### Summary of the current schedule ### => \n{0}", sb.toString());
        }
    }

    /**
     * Opens one summary line that logMessageEnd must close. For example, counter 3 and a later
     * time of 120 give "3. Message id ::<id> Subject ::<subject> - processed in 120 ms".
     */
    void logMessageStart(long counter, String messMsgId, String subject)
    {
        sb.append("\n").append(counter).append(". ").append("Message id ::").append(messMsgId).append(" Subject ::").append(subject).append(" - processed in ");
    }

    void logMessageEnd(long timeTaken)
    {
        sb.append(timeTaken).append(" ms");
    }

    /**
     * This method is to check the Incoming server connectivity
     *
     * @return true, if the incoming connectivity is working fine, else false
     */
    boolean checkConnectivity(MailScheduleBean scheduleBean)
    {
        try
        {
            // The map is stored on the bean before the check, so cleanup and error handlers can
            // reach it even when the connection failed.
            scheduleBean.setConnectionMap(connectionMap);
            // A connection result of 1 means the store connected. Any other value closes resources
            // and sends the connectivity notification.
            if (connectionMap.getConnectionResult().longValue() != 1L)
            {
                notifyConnectivityIssue(connectionMap);
                return false;
            }
            //Resetting the count checker if connectivity is established
            setConnectivityRetryValue(0l);
            return true;
        }
        catch (Exception ex)
        {
            // Any exception here, including a null connection map, is logged and turns into false,
            // so the schedule is skipped rather than failing.
            logger.log(Level.INFO, "Exception while connecting. So, current schedule is skipped and fetching will continue in next schedule");
        }
        return false;
    }

    // Mail Exceptions Handling
    /**
     * Handles the exception that ended the current schedule: either stops mail fetching and notifies, or only skips this schedule.
     */
    @Override
    public void handleScheduleException(MailScheduleBean scheduleBean, FetcherException me)
    {
        // A stop request only takes this branch when the skip flag is not also set. An exception
        // with neither flag, such as the empty-mailbox one, leaves this method without any action.
        if (me.isStopMailFetching() && !me.isSkipThisSchedule())
        {
            logger.log(Level.SEVERE, "Exception : " + me.getMessage());
            me.printStackTrace();
            String mailContent = "";
            // The mail may be absent when the failure happened before any mail was read, so the
            // details become an empty string.
            String mailBasicDetails = scheduleBean.getIncomingMail() == null ? "" : scheduleBean.getIncomingMail().getBasicDetailsHtml();
            try
            {
                mailContent = me.isDeleteFlagException() ? "An error occurred while setting the delete flag to an email." : "An error occurred while processing an email.";
                mailContent = mailContent +"<br> Mail Fetching process of ServiceDesk Plus was stopped. <br> Please delete the below mail from your mailbox and restart mail fetching process.<br>Details of the mail : " + mailBasicDetails;
                MailAPI.getInstance().populateMailLog(me);
                String cause = MailUtilities.getInstance().getRootCauseAsString(me);
                WorkOrderUtil.getInstance().notifySystemError("ERROR : Mail fetching process stopped", mailContent + "<br><br>Exception trace :: "+cause);
                logger.log(Level.INFO, "Going to stop mail fetching schedule");
                MailUtilities.getInstance().stopMailFetchingSchedule("Fetching stopped due to an error. Trace :: \n\n"+cause);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if(me.isSkipThisSchedule())
        {
            logger.log(Level.SEVERE, "Current mail fetching schedule is skipped due to the exception : " + me.getMessage());
            me.printStackTrace();
            logger.log(Level.SEVERE, "Mails will be fetched in next schedule");
            // 419 is the code handleOutOfQuotaError sets, and that path has already called
            // notifyOutOfQuota before throwing.
            if (me.getErrorCode() != 419)
            {
                MailAPI.getInstance().populateMailLog(me);
            }
        }
    }

    /**
     * Handles an exception thrown while processing a single mail.
     *
     * @throws FetcherException : when the current schedule has to be skipped or mail fetching has to be stopped
     */
    @Override
    public void handleMailException(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException
    {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        // Attaches the current mail so later handlers and logs can describe which message failed.
        me.incomingMail = incomingMail;
        if (me.isStopMailFetching())
        {
            boolean deleteFlagException = me.isDeleteFlagException();
            String innerException = me.getMessage();
            String rootException = "";
            // With a cause, both the cause's message and the deepest root cause's message are
            // tested. Without one, the exception's own message is tested and the root message
            // stays empty.
            if (me.getCause() != null)
            {
                innerException = me.getCause().getMessage();
                rootException = MailUtilities.getRootException(me).getMessage();
            }
            // A connectivity match turns a stop request into a schedule skip. For example, a cause
            // reading "Read timed out" matches "read timed out", and the new exception is thrown
            // with the skip flag so handleScheduleException only logs it.
            if (isConnectivityException(innerException) || isConnectivityException(rootException))
            {
                //Showing a detailed description based on whether the exception is thrown while setting the delete flag or not.
                String errorMsg = deleteFlagException ? "An error occurred while setting the delete flag to an email.<br>This might be due to a connectivity issue.<br>" : "Connectivity issue while fetching a mail<br>";
                errorMsg += " Exiting the current mailfetching schedule. Mail fetching will happen on the subsequent schedule.<br><br>Exception details : " + innerException + "<br>Details of the mail : " + incomingMail.getBasicDetailsHtml();
                me = new FetcherException(errorMsg, me.getCause());
                me.setSkipThisSchedule(true);
                throw me;
            }
            else if (me.isDeleteFlagException())
            {
                // This call always throws, so no code after this branch runs for delete-flag
                // failures.
                handleDeleteFlagException(scheduleBean, me);
            }
            else
            {
                // If the mail reached the error folder, the method returns normally so processing
                // can go on. Otherwise the original exception is rethrown for
                // handleScheduleException.
                if (!handleErrorMail(scheduleBean, me))
                {
                    throw me;
                }
            }
        }
        else
        {
            logger.log(Level.INFO, me.getMessage());
            if (me.getCause() != null)
            {
                me.printStackTrace();
            }
            // Failures that do not stop fetching are logged, and they are written to the mail log
            // only when the exception asks for it.
            if (me.doPopulateSystemLog())//populate System Log file only if needed
            {
                MailAPI.getInstance().populateMailLog(me);
            }
            logger.log(Level.INFO, "Continue for the next mail");
        }
    }

    /**
     * If the delete flag check fails, the exception will be thrown. Either stop the current schedule or stop the mail fetching
     *
     * @param me
     * @throws FetcherException
     */
    void handleDeleteFlagException(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException
    {
        // Always ends by throwing. An out-of-quota error throws first with code 419, a mail that
        // vanished from the server throws with the skip flag set, and every other case throws
        // without it.
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        String basicDetails = incomingMail == null ? "" : incomingMail.getBasicDetailsHtml();
        String innerException = me.getMessage();
        Throwable cause = me.getCause();
        if(cause != null)
        {
            innerException = me.getCause().getMessage();
        }
        // Guards the lowercase checks below against a null message.
        innerException = innerException == null ? "" : innerException;
        // May throw before the checks below. Because of how handleOutOfQuotaError treats a missing
        // cause, a delete-flag exception without a cause always ends there as an out-of-quota
        // skip.
        handleOutOfQuotaError(scheduleBean, cause);
        //A mail that no longer exists only skips the current schedule
        if (innerException.toLowerCase().contains("expunged") || innerException.toLowerCase().contains("some of the requested messages no longer exist"))
        {
            String errorMsg = "An error occurred while setting the delete flag to an email.<br> Probably the email got deleted asynchronously. Exiting the current mailfetching schedule. Mail fetching will happen on the subsequent schedule.<br><br>Exception details : " + innerException + "<br>Details of the mail : " + basicDetails;
            me = new FetcherException(errorMsg, me.getCause());
            me.setSkipThisSchedule(true);
        }
        else
        {
            String errorMsg = "An error occurred while setting the delete flag to an email.<br> Mail Fetching process of ServiceDesk Plus was stopped. <br> Please delete the below mail from your mailbox and restart mail fetching process.<br><br>Exception details : " + innerException + "<br>Details of the mail : " + basicDetails;
            me = new FetcherException(errorMsg, me.getCause());
        }
        // The mail and the delete-flag mark are attached again because the exception thrown is a new instance.
        me.incomingMail = incomingMail;
        me.setDeleteFlagException(true);
        throw me;
    }

    /**
     * Reads the server's error code from an EWS ServiceResponseException's error details or from a
     * Graph service error. Any other exception type keeps an empty code, and a failure while
     * reading is printed. The result is true only for "ErrorQuotaExceededOnDelete".
     */
    private boolean isOutOfQuotaError(Throwable exception)
    {
        String errorCode = "";
        try
        {
            if(exception instanceof ServiceResponseException)
            {
                ServiceResponseException sre = (ServiceResponseException)exception;
                if(sre.getResponse() != null)
                {
                    logger.log(Level.INFO, "errorDetails::{0}", sre.getResponse().getErrorDetails());
                    errorCode = sre.getResponse().getErrorDetails().get("InnerErrorResponseCode");
                }
            }
            else if(exception instanceof GraphServiceException)
            {
                GraphServiceException gse = (GraphServiceException)exception;
                if(gse.getServiceError() != null)
                {
                    logger.log(Level.INFO, "errorDetails::{0}->{1}", new Object[]{gse.getServiceError().code, gse.getServiceError().message});
                    errorCode = gse.getServiceError().code;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return "ErrorQuotaExceededOnDelete".equals(errorCode);
    }

    /**
     * Returns true only when the mail was actually moved. Returns false when the error folder is
     * disabled, when its connection result is not 1, when the threshold stop applies, or when any
     * step throws, including a failed move or a missing or mistyped property.
     */
    public boolean handleErrorMail(MailScheduleBean scheduleBean, FetcherException me)
    {
        logger.log(Level.INFO, "Inside handleErrorMail");
        boolean mailMoved = false;
        try
        {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            HashMap<String, Object> commonMailProperties = connectionMap.getCommonMailProperties();
            if (!((Boolean) commonMailProperties.get("ERRORFOLDERENABLED")))
            {
                logger.log(Level.INFO, "Error folder option is disabled");
            }
            else
            {
                logger.log(Level.INFO, "Error folder configured and enabled. Going to move mail to error folder");
                if (connectionMap.getErrorConnectionResult().longValue() == 1L)
                {
                    long errorMailsCount = connectionMap.getErrorMailsCount();
                    // ERRORMAILSTHRESHOLD must hold a Long and the flags must hold Booleans. A
                    // missing key or another type fails the cast or unboxing and lands in the
                    // catch, which returns false.
                    long errorFolderThreshold = (Long) commonMailProperties.get("ERRORMAILSTHRESHOLD");
                    Boolean stopMailFetching = (Boolean) commonMailProperties.get("ERRORSTOPMAILFETCHING");
                    Boolean notify = (Boolean) commonMailProperties.get("ERRORMAILNOTIFICATIONENABLED");
                    // Example: with a threshold of 100, a count of 100 and the stop option on, the
                    // method returns false, so handleMailException rethrows and fetching stops.
                    // With the stop option off, mails keep moving past the threshold.
                    if (stopMailFetching && (errorMailsCount >= errorFolderThreshold))
                    { //To stop mail fetching when the errorfolder has max number of messages
                        logger.log(Level.INFO, "Stopping Mail fetching schedule because the errorMailsCount " + errorMailsCount + "exceeds or equals the errorFolderThreshold ( " + errorFolderThreshold + ")");
                        return mailMoved;
                    }
                    moveMailsToErrorFolder(scheduleBean);
                    logger.log(Level.INFO, "Mail moved to error folder");
                    mailMoved = true;
                    scheduleBean.getIncomingMail().setMailMovedToErrorFolder(mailMoved);
                    // The count is raised locally and written back to the connection map, so later
                    // mails in the same schedule compare against the new total.
                    ++errorMailsCount;//incrementing the mails count
                    logger.log(Level.INFO, "Incrementing errorMailsCount");
                    //Set the new errorMailsCount to the connectionMap of the current portal
                    connectionMap.setErrorMailsCount(errorMailsCount);
                    ErrorMailUtil.getInstance().logErrorMail(scheduleBean, me);
                    MailAPI.getInstance().populateMailLog(me.clone("Error : Mail has been moved to error folder due to an exception"));
                    //error mail notification
                    if (notify)
                    {
                        String title = "Exception - Mail moved from Inbox to Error folder";
                        String description = "The following mail was moved from Inbox to the Error folder due to an Exception.<br><br>"
                                + "<strong>Mail Details : </strong><br>" + scheduleBean.getIncomingMail().getBasicDetailsHtml() + "<br><br>"
                                + "<strong>Exception Details : </strong><br><br>" + MailUtilities.getInstance().getRootCauseAsString(me).replaceAll("\n", "<br>") + "<br><br>"
                                + "Please send the log file to <strong>support@helpdesk.example</strong> for analysis and resolution.<br><br>"
                                + "To download the log file, do the following : <br><br>"
                                + "Go to <strong>Admin >> Mail Server Settings</strong> and click <strong>\"Download Error Logs\"</strong>";
                        WorkOrderUtil.getInstance().notifySystemError(title, description);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception occurred in handleErrorMail : {0}", ex.getMessage());
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "Going to return {0} from handleErrorMail()", mailMoved);
        return mailMoved;
    }

    /**
     * Keyed by the helpdesk in MDHThreadLocal, so it returns null when no portal is loaded on this
     * thread or no value was ever stored.
     */
    public static Long getConnectivityRetryValue()
    {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return helpdeskId == null ? null : portalBasedConnectivityRetries.get(helpdeskId);
    }

    /**
     * Does nothing when no portal is loaded on this thread. checkConnectivity calls it with 0
     * after each successful connection.
     */
    public static void setConnectivityRetryValue(Long retryValue)
    {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (helpdeskId != null)
        {
            portalBasedConnectivityRetries.put(helpdeskId, retryValue);
        }
    }
    
    /**
     * Checks the "RECENT_MAIL_IDS" LRU cache. A cache failure returns false, so the mail is
     * treated as not recently processed.
     */
    public static boolean isRecentMail(String messageId)
    {
        try
        {
            return CacheUtil.checkLRUCacheContainsKey("RECENT_MAIL_IDS", messageId);
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception in checking messageid in LRU Cache");
            ex.printStackTrace();
        }
        return false;
    }
    
    
    /**
     * Cache failures are only logged, so a mail may not be recorded as recent.
     */
    public static void addToRecentlyProcessed(String messageId)
    {
        try
        {
            CacheUtil.addToLRUCache("RECENT_MAIL_IDS", messageId, null, null);
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception in adding messageid in LRU Cache");
            ex.printStackTrace();
        }
    }

    @Override
    public void onComplete(MailScheduleBean scheduleBean)
    {
        // Must run before the helpdesk id is cleared two lines below, because the portal's slot is
        // found through that thread-local value.
        removeScheduleStartEntry(MDHThreadLocal.getHelpdesk());
        ErrorMailUtil.getInstance().removeErrorMailLogFiles(scheduleBean);
        MDHThreadLocal.removeAdditionalInfo("mailflow");
        MDHThreadLocal.setHelpdeskId(null);
        // Called last so the subclass cleanup hook runs after the shared state is released.
        closeResources(scheduleBean);
    }


    /**
     * An interrupt ends the sleep early and is only printed. Thread.sleep clears the interrupted
     * status when it throws, so callers cannot see that the interrupt happened.
     */
    static void sleepInMilliseconds(long milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException ie)
        {
            ie.printStackTrace();
        }
    }

    // Mail Closing Utilities
    public void closeResources(MailScheduleBean scheduleBean)
    {
    }

    /**
     * Closes the fetcher's own connection map. It is skipped when the fetcher was never given one.
     */
    public void closeResources()
    {
        if (connectionMap != null)
        {
            mailUtilities.closeResources(connectionMap);
        }
    }

    /**
     * Closes the connection before notifying, so no half-open store is left behind after a failed
     * connection.
     */
    void notifyConnectivityIssue(FetcherConnectionMap connectionMap)
    {
        logger.log(Level.SEVERE, "Not able to connect store");
        mailUtilities.closeResources(connectionMap);
        mailAPI.notifyConnectivityIssue();
    }

    /**
     * Case-insensitive substring match against known transient failures. A null message returns
     * false. The "timeout" entry matches any message containing that word, and messages about
     * invalid attachment ids, parse errors or missing store objects are also classed here, which
     * makes them skip the schedule instead of stopping it.
     */
    boolean isConnectivityException(String errorMsg)
    {
        if (errorMsg != null)
        {
            errorMsg = errorMsg.toLowerCase();
            return (errorMsg.contains("connection reset")
                    || errorMsg.contains("read timed out")
                    || errorMsg.contains("operation timed out")
                    || errorMsg.contains("(503)service unavailable")
                    || errorMsg.contains("this connection to store is dead")
                    || errorMsg.contains("connection closed")
                    || errorMsg.contains("lost folder connection to server")
                    || errorMsg.contains("no server unavailable")
                    || errorMsg.contains("unexpected end of zlib input stream")
                    || errorMsg.contains("the specified attachment id is invalid")
                    || errorMsg.contains("parseerror at")
                    || errorMsg.contains("the specified object was not found in the store")
                    || errorMsg.contains("premature end of chunk coded message body")
                    || errorMsg.contains("ssl peer shut down incorrectly")
                    || errorMsg.contains("unexpected event type")
                    || errorMsg.contains("failed to respond")
                    || errorMsg.contains("applicationthrottled")
                    || errorMsg.contains("application is over its mailboxconcurrency limit")
                    || errorMsg.contains("timeout")
                    || errorMsg.contains("socket closed"));
        }
        return false;
    }


    /**
     * Checks the preconditions in a fixed order, each with its own code: no properties, folder
     * disabled (403), folder unreachable (402), then no error mails (401). Only then is the move
     * delegated to the subclass. The finally block closes the connection map on success and on
     * failure.
     */
    public HashMap<String, Integer> moveMailsToInbox() throws MailException
    {
        try
        {
            HashMap<String, Object> commonMailProperties = connectionMap.getCommonMailProperties();
            if (commonMailProperties == null)
            {
                throw new MailException("Connection Map is null");
            }
            if (!(Boolean) commonMailProperties.get("ERRORFOLDERENABLED"))
            {
                throw new MailException("Error folder is not enabled", null, 403);
            }
            if (connectionMap.getErrorConnectionResult().longValue() != 1L)
            {
                throw new MailException("Error folder is not accessible", null, 402);
            }
            Long errorMailsCount = connectionMap.getErrorMailsCount();
            if (errorMailsCount == null || errorMailsCount == 0l)
            {
                throw new MailException("ErrorMails count is null or 0", null, 401);
            }
            return moveMailsToInbox(connectionMap);
        }
        catch(MailException me)
        {
            throw me;
        }
        finally
        {
            mailUtilities.closeResources(connectionMap);
        }
    }
    
    /**
     * Checks the preconditions with codes: a null map, a failed connection (406, with its message
     * derived from the connection result) and an empty mailbox (407). Only then does the subclass
     * read a sample. Unlike moveMailsToInbox, this method does not close the connection map.
     */
    public HashMap<String, String> getSampleMail() throws MailException
    {
        if (connectionMap == null)
        {
            throw new MailException("Connection map is null", null);
        }
        if (connectionMap.getConnectionResult().longValue() != 1L)
        {
            throw new MailException(mailUtilities.getMailErrorMessage(connectionMap.getConnectionResult().intValue()), null, 406);
        }
        if (connectionMap.getPendingCount().longValue() == 0l)
        {
            throw new MailException("MailBox is empty", null, 407);
        }
        return getSampleMail(connectionMap);
    }
    
    /**
     * startFetching calls this only after the connection checked out and the pending count was
     * non-zero.
     */
    abstract public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException;
    abstract public HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException;
    
    /**
     * handleErrorMail calls this, and a FetcherException it throws is caught there, so the mail
     * counts as not moved.
     */
    abstract public void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException;    
    abstract public HashMap<String, String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException;

    /**
     * Accepts either a Date or an OffsetDateTime. Any other value, including null, falls back to
     * the current time. The millisecond value is then formatted for the current user.
     */
    String getFormattedDate(Object date) throws Exception
    {
        long milliseconds = System.currentTimeMillis();
        if (date instanceof Date)
        {
            milliseconds = ((Date) date).getTime();
        }
        else if(date instanceof OffsetDateTime)
        {
            milliseconds = ((OffsetDateTime) date).toInstant().toEpochMilli();
        }
        return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), milliseconds, "N/A");
    }

    /**
     * Caps the page at number_of_emails_to_fetch. For example, with the cap of 20, a total of 45
     * gives 20, 7 gives 7 and 0 gives 0.
     */
    long getPageSize(long total_msg_count)
    {
        if (total_msg_count == 0l)
        {
            return 0l;
        }
        return total_msg_count >= number_of_emails_to_fetch ? number_of_emails_to_fetch : total_msg_count;
    }

    /**
     * Throws a skip-schedule exception with code 419 when the cause is a quota-exceeded-on-delete
     * error. A null cause counts as that error too. In every other case it returns without effect.
     */
    void handleOutOfQuotaError(MailScheduleBean scheduleBean, Throwable cause) throws FetcherException
    {
        boolean isOutOfQuotaError = true;
        if(cause != null)
        {
            isOutOfQuotaError = isOutOfQuotaError(cause);
        }
        if(isOutOfQuotaError)
        {
            String errorMsg = "Recoverable Items out of quota error occurred while setting the delete flag to an email.<br> Exiting the current mailfetching schedule. Mail fetching will happen on the subsequent schedule.";
            // Failures while adding details, such as a bean with no mail, are ignored, so the
            // exception is still thrown with the base message.
            try
            {
                String innerException = cause != null ? cause.getMessage() : "";
                String basicDetails = scheduleBean.getIncomingMail().getBasicDetailsHtml();
                errorMsg += "<br><br>Exception details : " + innerException + "<br>Details of the mail : " + basicDetails;
            }
            catch(Exception e)
            {
            }
            logger.log(Level.INFO, "Recoverable Items folder is out of quota. So, going to skip schedule and send notifications");
            FetcherException me = new FetcherException(errorMsg, cause, true, false);
            me.setSkipThisSchedule(true);
            me.setErrorCode(419);
            me.incomingMail = scheduleBean != null ? scheduleBean.getIncomingMail() : null;
            // Sends the out-of-quota notification here, which is why handleScheduleException
            // leaves code 419 out of the mail log.
            MailAPI.getInstance().notifyOutOfQuota(me);
            throw me;
        }
    }
}
