/*
 * Pulls mail from the signed-in mailbox's Inbox through the Microsoft Graph client in pages, hands
 * each message to the shared processor and deletes it. It also moves a message to the error
 * folder, moves error-folder mail back to the default folder, and reads the oldest message as a
 * sample. fetchAndProcessMails takes the pending count and client from the schedule bean's
 * connection map and requests pages ordered by creation time with attachments expanded. Each
 * request relies on the previous messages having left the Inbox. The current IncomingMail is set
 * on the bean, so the processor and moveMailsToErrorFolder act on the same message.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageMoveParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MessageCollectionPage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Request;

public class GraphMailFetcher extends MailFetcher {

    private static Logger logger = Logger.getLogger(GraphMailFetcher.class.getName());

    /**
     * Records the server type in the inherited sb buffer.
     */
    public GraphMailFetcher() {
        sb.append("mailserver type => graph").append("\n");
    }

    @Override
    public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException {
        // Nothing is fetched unless the fetching schedule is marked as running.
        if (mailUtilities.isMailFetchingScheduleRunning()) {

            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            GraphServiceClient<Request> graphServiceClient = connectionMap.getGraphClientObject();
            // The pending count is read once and then reduced by the requested page size after
            // each page. With page sizes of 50, 50 and 20 for 120 pending mails, it goes 120, 70,
            // 20, 0 over three pages.
            long total_msg_count = connectionMap.getPendingCount();
            logger.log(Level.INFO, "total_msg_count : " + total_msg_count);

            long max_process_count = getPageSize(total_msg_count);
            logger.log(Level.INFO, "Processing mails from 1 to " + max_process_count);
            // Counts messages attempted in this run. It is used only to number the log lines.
            long counter = 0;

            while (total_msg_count > 0) {
                MessageCollectionPage page;
                try {
                    // There is one request per page. top limits it to the page size, the expand
                    // adds attachments and two single-value extended properties picked by id, and
                    // the select list comes from GraphUtil. No skip is set, so each request
                    // returns the oldest messages still in the Inbox.
                    page = graphServiceClient.me().mailFolders("Inbox").messages().buildRequest(new Option[0]).top((int) max_process_count)
                        .expand("attachments,singleValueExtendedProperties($filter=id eq 'String 0x007D' or id eq 'LONG 0x0E08')")
                        .orderBy("createdDateTime")
                        .select(GraphUtil.getAllSelect())
                        .get();
                } catch (ClientException ce) {
                    logger.log(Level.INFO, "Exception in getting the mails from the mailbox");
                    ce.printStackTrace();
                    return;
                }

                // A null page also ends the run.
                if (page == null) {
                    logger.log(Level.INFO, "MessageCollectionPage is null. So, completing the current schedule");
                    return;
                }

                // Only the current page is used; its next-page link is ignored because each loop
                // pass sends a fresh request.
                List<Message> messageList = page.getCurrentPage();
                for (Message message : messageList) {
                    long startTime = System.currentTimeMillis();
                    logger.log(Level.INFO, "----------------------------------------------------------");
                    logger.log(Level.INFO, "                      S T A R T G R A P H                          ");
                    logger.log(Level.INFO, "----------------------------------------------------------");
                    logger.log(Level.INFO, "Process Status:: Start processing message : " + (counter + 1));

                    String messSubject = message.subject;
                    String messMsgId = message.internetMessageId;

                    logger.log(Level.INFO, "Processing message with subject : " + messSubject + " and messageid : " + messMsgId);

                    // The wrapper is built straight from the Graph message and set on the bean
                    // before processing.
                    IncomingMail incomingMail = new IncomingMail(message);
                    scheduleBean.setIncomingMail(incomingMail);

                    logMessageStart(counter, messMsgId, messSubject);
                    
                    try {
                        // The read flag is patched only when the sender asked for a read receipt;
                        // Boolean.TRUE.equals treats a null value as false. A patch failure is
                        // printed and ignored.
                        if(Boolean.TRUE.equals(message.isReadReceiptRequested)) { //for mail read receipt
                            logger.log(Level.INFO, "Going to update isRead");
                            Message patchMessage = new Message();
                            patchMessage.isRead = true;
                            patchMessage = scheduleBean.getConnectionMap().getGraphClientObject().me().messages(message.id).buildRequest(new Option[0]).patch(patchMessage);
                            logger.log(Level.INFO, "isRead updated as {0}", patchMessage.isRead);
                        }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception while setting read flag to the mail");
                        ex.printStackTrace();
                    }
                    // A recently seen id skips processing but still reaches the delete step below.
                    boolean isRecentMail = isRecentMail(messMsgId);

                    if (!isRecentMail) {
                        try {
                            mp.processEMail(scheduleBean);
                            // The id joins the recent list only after processEMail returns
                            // normally.
                            addToRecentlyProcessed(messMsgId);
                        } catch (FetcherException me) {
                            handleMailException(scheduleBean, me);
                        }
                    } else {
                        logger.log(Level.INFO, "The mail with messageid : " + messMsgId + " is recently processed and hence the same mail will not be processed again.");
                    }

                    try {
                        // A mail moved to the error folder is not deleted. Only after a successful
                        // delete are the quota flag cleared and the id recorded as processed. Only
                        // a ClientException from this step is turned into a delete-flag
                        // FetcherException.
                        if (!incomingMail.isMailMovedToErrorFolder()) {
                            logger.log(Level.INFO, "Going to set delete flag to mail");
                            graphServiceClient.me().messages(message.id).buildRequest(new Option[0]).delete();
                            MailAPI.getInstance().clearOutofQuotaFlag();
                            logger.log(Level.INFO, "Successfully deleted the mail");
                            scheduleBean.addToProcessedMessageIds(messMsgId);
                        } else {
                            logger.log(Level.INFO, "The message has already been moved to error folder. So, not setting the delete flag.");
                        }
                    } catch (ClientException ce) {
                        FetcherException me = new FetcherException("Exception while setting delete flag", ce);
                        me.setDeleteFlagException(true);
                        handleMailException(scheduleBean, me);
                    }
                    
                    // Advances for every message handled, whether or not processing succeeded.
                    counter++;
                    long timeTaken = System.currentTimeMillis() - startTime;
                    logMessageEnd(timeTaken);
                    logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms for {2}", new Object[]{counter, timeTaken, incomingMail.getMessageId()});
                }

                // Subtracts the requested page size, not the number of messages returned. Unlike
                // the EWS fetcher, there is no pause between pages.
                total_msg_count -= max_process_count;
                max_process_count = getPageSize(total_msg_count);
            }

        }
    }

    /**
     * Casts the bean's current message to a Graph Message and posts a move to the error folder's
     * id. Only a ClientException is wrapped into a FetcherException.
     */
    @Override
    public void moveMailsToErrorFolder(final MailScheduleBean scheduleBean) throws FetcherException {
        try {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            MailFolder errorFolder = (MailFolder) connectionMap.getErrorFolder();
            Message originalMessage = (Message) scheduleBean.getIncomingMail().getMessage();
            GraphServiceClient<Request> graphServiceClient = connectionMap.getGraphClientObject();
            /**
             * Move the email to another folder.
             */
            graphServiceClient.me().messages(originalMessage.id)
                    .move(MessageMoveParameterSet
                            .newBuilder()
                            .withDestinationId(errorFolder.id)
                            .build())
                    .buildRequest(new Option[0])
                    .post();
        } catch (ClientException ce) {
            throw new FetcherException("Failed to move the mail to error folder", ce);
        }
    }

    /**
     * Starts from the cached folder objects' item counts and moves each error-folder message with
     * its own move request. It then estimates the counts as inbox plus error and zero, so 10 and 3
     * give 13 and 0. The estimates are overwritten by fresh message counts per folder; if that
     * lookup fails, they are kept.
     */
    @Override
    public HashMap<String, Integer> moveMailsToInbox(final FetcherConnectionMap connectionMap) throws MailException {
        HashMap<String, Integer> countMap = new HashMap<String, Integer>();

        MailFolder inboxFolder = (MailFolder) connectionMap.getDefaultFolder();
        MailFolder errorFolder = (MailFolder) connectionMap.getErrorFolder();
        GraphServiceClient<Request> graphServiceClient = connectionMap.getGraphClientObject();

        Integer inbox = inboxFolder.totalItemCount;
        Integer error = errorFolder.totalItemCount;

        try {
            // Collects every page of the error folder before moving anything, so no listing runs
            // while the folder is changing.
            List<Message> messages = getMessagesList(errorFolder.id, graphServiceClient);

            for (Message message : messages) {
                graphServiceClient.me().messages(message.id)
                        .move(MessageMoveParameterSet
                                .newBuilder()
                                .withDestinationId(inboxFolder.id)
                                .build())
                        .buildRequest(new Option[0])
                        .post();
            }

            inbox += error;

            countMap.put("inbox", inbox);
            countMap.put("errorFolder", 0);

            try {
                logger.log(Level.INFO, "Going to get count of inbox and error folder again");
                Long count;
                count = graphServiceClient.me().mailFolders(inboxFolder.id).messages().count().buildRequest(new Option[0]).get();
                if (count != null) {
                    countMap.put("inbox", count.intValue());
                }
                count = graphServiceClient.me().mailFolders(errorFolder.id).messages().count().buildRequest(new Option[0]).get();
                if (count != null) {
                    countMap.put("errorFolder", count.intValue());
                }

            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in getting the count of folders");
            }

            return countMap;
        } catch (ClientException ce) {
            throw new MailException("Failed to move the message", ce);
        }
    }

    /**
     * Returns every message in a folder with the basic select, following next-page links until
     * there are none. A null folder id gives an empty list without any request.
     */
    private List<Message> getMessagesList(String folderId, GraphServiceClient<Request> graphServiceClient) throws ClientException {
        List<Message> messagesList = new LinkedList<Message>();

        if (folderId != null) {
            MessageCollectionPage messages = graphServiceClient
                    .me()
                    .mailFolders(folderId)
                    .messages()
                    .buildRequest(new Option[0])
                    .select(GraphUtil.getBasicSelect())
                    .get();

            while (messages != null) {
                messagesList.addAll(messages.getCurrentPage());
                if (messages.getNextPage() != null) {
                    messages = messages
                            .getNextPage()
                            .buildRequest(new Option[0])
                            .get();
                } else {
                    messages = null;
                }
            }
        }
        return messagesList;
    }

    /**
     * Reads the oldest message in the default folder and returns its subject, sender address and
     * formatted sent date.
     */
    @Override
    public HashMap<String, String> getSampleMail(final FetcherConnectionMap connectionMap) throws MailException {

        try {
            MailFolder defaultFolder = (MailFolder) connectionMap.getDefaultFolder();
            MessageCollectionPage messages = connectionMap.getGraphClientObject().me().mailFolders(defaultFolder.id).messages().buildRequest(new Option[0])
                    .select(GraphUtil.getSampleMailSelect())
                    .top(1)
                    .orderBy("createdDateTime")
                    .get();

            // An empty or missing page is reported as a MailException with code 407.
            if (messages == null || messages.getCurrentPage().isEmpty()) {
                throw new MailException("Mailbox is empty", null, 407);
            }

            Message message = messages.getCurrentPage().get(0);

            HashMap<String, String> mail = new HashMap<String, String>();

            mail.put("subject", message.subject);
            mail.put("fromAddress", message.from.emailAddress.address);
            mail.put("sentDate", getFormattedDate(message.sentDateTime));

            return mail;
        } catch (MailException me) {
            me.printStackTrace();
            throw me;
        } catch (ClientException ce) {
            ce.printStackTrace();
            throw new MailException("Exception in getting mails", ce);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new MailException("Exception in getting mails", ex);
        }
    }
}
