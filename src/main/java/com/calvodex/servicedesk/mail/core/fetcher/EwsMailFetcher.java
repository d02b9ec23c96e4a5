/*
 * Pulls mail from an Exchange inbox through EWS in pages, hands each message to the shared
 * processor and soft-deletes it, and also moves a message to the error folder, moves error-folder
 * mail back to the inbox, and reads the oldest inbox message as a sample. fetchAndProcessMails
 * takes the pending count and connection from the schedule bean's connection map and repeats find,
 * load and process until that count runs down. It reconnects before each later page and stores the
 * new map on the bean. Each message is wrapped in an IncomingMail, either from its parsed MIME
 * bytes or from a bound EmailMessage depending on the bean's flag, and is set on the bean before
 * processing so that moveMailsToErrorFolder can read the same message back.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

public class EwsMailFetcher extends MailFetcher {

    private static Logger logger = Logger.getLogger(EwsMailFetcher.class.getName());

    /**
     * Records the server type in the inherited sb buffer.
     */
    public EwsMailFetcher() {
        sb.append("mailserver type => ews").append("\n");
    }

    /**
     * One shared JavaMail session with empty properties, used only as the parsing context when the
     * MIME path builds a MimeMessage from raw bytes.
     */
    private static final Session MAILSESSION = Session.getInstance(new Properties());

    @Override
    public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException {

        // Counts messages attempted across all pages of this run; it numbers the log lines, and
        // once non-zero it makes each later page reconnect first.
        int counter = 0;

        // Nothing is fetched unless the fetching schedule is marked as running.
        if (mailUtilities.isMailFetchingScheduleRunning()) {

            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            ExchangeService service = connectionMap.getExchangeServiceObject();

            // The pending count is read once; the loop then subtracts the requested page size per
            // page instead of asking the mailbox again. If getPageSize returned 50, 50, then 20
            // for 120 pending mails, the count would go 120, 70, 20, 0 and the loop would end
            // after three pages.
            long total_msg_count = connectionMap.getPendingCount();
            logger.log(Level.INFO, "total_msg_count : " + total_msg_count);

            long max_process_count = getPageSize(total_msg_count);

            ItemView view;
            FindItemsResults<Item> inboxEmailResults;
            IncomingMail incomingMail = null;
            boolean canProcessUsingMime = scheduleBean.canProcessUsingMime();

            while (total_msg_count > 0) {

                try {
                    // The first page reuses the connection already on the bean. Each later page
                    // gets a fresh EWS connection map, ends the run if its result is not 1, and
                    // replaces the bean's map so later calls on the bean use the new connection.
                    if (counter != 0) {
                        connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(false, "ews");

                        if (connectionMap.getConnectionResult() != 1L) {
                            logger.log(Level.INFO, "Failed to connect to ExchangeService");
                            return;
                        }

                        service = connectionMap.getExchangeServiceObject();
                        scheduleBean.setConnectionMap(connectionMap);
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Failed to connect to ExchangeService");
                    return;
                }

                try {
                    // No offset is set on the view: each find asks for the oldest messages still
                    // in the inbox. It relies on the previous page's messages having left, either
                    // deleted or moved to the error folder.
                    view = new ItemView((int) max_process_count);
                    view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
                    inboxEmailResults = service.findItems(WellKnownFolderName.Inbox, view);

                    PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties,
                            new PropertyDefinitionBase[]{ItemSchema.MimeContent});
                    // Loads the chosen properties for all found items in one batch call. A failure
                    // here, like a failed find, is logged and ends the run.
                    service.loadPropertiesForItems(inboxEmailResults, propertySet);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception in getting the mails from the mailbox");
                    ex.printStackTrace();
                    return;
                }

                // For each message, the steps run as wrap, log, recent check, mark read, process,
                // then delete. An exception that is not a FetcherException is written to the mail
                // log, and the loop goes on with the next message.
                for (Item inboxItem : inboxEmailResults.getItems()) {
                    long startTime = System.currentTimeMillis();
                    try {
                        String messSubject=null,messMsgId=null;
                        logger.log(Level.INFO, "Going to process using MIME ?::{0}",canProcessUsingMime);
                        // The MIME path parses the loaded bytes and keeps both the MimeMessage and
                        // the EWS item. moveMailsToErrorFolder needs that stored item in this
                        // mode.
                        if(canProcessUsingMime){
                            MimeMessage mimeMessage = new MimeMessage(MAILSESSION,new ByteArrayInputStream(inboxItem.getMimeContent().getContent()));
                            messSubject = mimeMessage.getSubject();
                            messMsgId = mimeMessage.getMessageID();                    
                            incomingMail=new IncomingMail(mimeMessage,inboxItem);
                        }else{
                            // This path binds the item and then the EmailMessage, two extra server
                            // calls per message. IncomingMail holds only the EmailMessage, which
                            // moveMailsToErrorFolder later casts to Item.
                            Item inboxBoundItem = Item.bind(service, inboxItem.getId(), PropertySet.FirstClassProperties);
                            EmailMessage emailMessage = EmailMessage.bind(service, inboxBoundItem.getId()); 
                            messSubject = emailMessage.getSubject();
                            messMsgId = emailMessage.getInternetMessageId();
                            incomingMail=new IncomingMail(emailMessage);
                        }
                        // Both modes read MimeContent here, which is why it is requested with the
                        // first-class properties above. The bytes are decoded as UTF-8, as MailAPI
                        // encodes them again, whatever the platform default charset.
                        String messageContent = new String(inboxItem.getMimeContent().getContent(), StandardCharsets.UTF_8);
                        incomingMail.setEwsMimeContent(messageContent);

                        logger.log(Level.INFO, "----------------------------------------------------------");
                        logger.log(Level.INFO, "                      S T A R T E W S                          ");
                        logger.log(Level.INFO, "----------------------------------------------------------");
                        logger.log(Level.INFO, "Process Status:: Start processing message : " + (counter + 1));

                        logger.log(Level.INFO, "Processing message with subject : " + messSubject + " and messageid : " + messMsgId);
                    
                        logMessageStart(counter, messMsgId, messSubject);  
                        
                        // A message id seen recently is not processed again, but it is still
                        // marked read and deleted below.
                        boolean isRecentMail = isRecentMail(messMsgId);

                        // The bean carries the current mail into the processor and into
                        // moveMailsToErrorFolder, which reads it back from there.
                        scheduleBean.setIncomingMail(incomingMail);
                        
                        // Marking as read is best effort. Any failure, including a failed cast for
                        // an item that is not an EmailMessage, is printed and processing goes on.
                        try {
                            ((EmailMessage) inboxItem).setIsRead(true);
                            inboxItem.update(ConflictResolutionMode.AlwaysOverwrite);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        
                        // The id joins the recent list only after processEMail returns normally. A
                        // FetcherException it throws goes to handleMailException instead.
                        try {
                            if (!isRecentMail) {
                                mp.processEMail(scheduleBean);
                                addToRecentlyProcessed(messMsgId);
                            } else {
                                logger.log(Level.INFO, "The mail with messageid : " + messMsgId + " is recently processed and hence the same mail will not be processed again.");
                            }
                        } catch (FetcherException me) {
                            handleMailException(scheduleBean, me);
                        }
                        
                        logger.log(Level.INFO, "Before setting the flag to DELETED...");
                        try {
                            // Deletion is skipped for a mail that processing moved to the error
                            // folder. Only after a successful soft delete are the quota flag
                            // cleared and the id recorded on the bean as processed.
                            if (!incomingMail.isMailMovedToErrorFolder()) {
                                logger.log(Level.INFO, "delete mode start");
                                inboxItem.delete(DeleteMode.SoftDelete);
                                MailAPI.getInstance().clearOutofQuotaFlag();
                                logger.log(Level.INFO, "delete mode end");
                                scheduleBean.addToProcessedMessageIds(messMsgId);
                            } else {
                                logger.log(Level.INFO, "The message has already been moved to error folder. So, not setting the delete flag.");
                            }
                        } catch (Exception e) {
                            // A delete failure is wrapped and marked as a delete-flag failure
                            // before it goes to handleMailException.
                            FetcherException me = new FetcherException("Exception while setting delete flag", e);
                            me.setDeleteFlagException(true);
                            handleMailException(scheduleBean, me);
                        }

                    } catch (FetcherException me) {
                        // Only a FetcherException marked to stop fetching propagates out of the
                        // method. Any other one just ends handling of this message.
                        if (me.isStopMailFetching()) {
                            throw me;
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error in accessing : message[" + counter + "]");
                        e.printStackTrace();

                        // The subject is read again as best effort, so the mail log entry can name
                        // the failed message by its counter index.
                        String subject = "";
                        try {
                            subject = inboxItem.getSubject();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        String msg = "Error in accessing a mail[" + counter + "]. \nSubject of the mail : " + subject;
                        MailAPI.getInstance().populateMailLog(new FetcherException("An error occurred while processing an email\n" + msg, null));
                    }

                    // The counter also advances for failed messages, so it counts attempts rather
                    // than successes.
                    counter++;
                    long timeTaken = System.currentTimeMillis() - startTime;
                    logMessageEnd(timeTaken);
                    logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms for {2}", new Object[]{counter, timeTaken, incomingMail == null ? "null" : incomingMail.getMessageId()});
                    logger.log(Level.INFO, "Going to update the pending mail count");
                }

                // Waits five seconds after each page before reconnecting and fetching the next
                // one.
                sleepInMilliseconds(5000L);

                // Subtracts the page size that was requested, not the number of items the find
                // actually returned.
                total_msg_count -= max_process_count;
                max_process_count = getPageSize(total_msg_count);
            }
        }
    }

    /**
     * Picks the EWS item by the same mode flag that built the IncomingMail: the stored item in
     * MIME mode, or else the message itself cast to Item. Any failure becomes a FetcherException.
     */
    @Override
    public void moveMailsToErrorFolder(final MailScheduleBean scheduleBean) throws FetcherException {
        try {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            Folder errorFolder = (Folder) connectionMap.getErrorFolder();
            Item emailMessage = (scheduleBean.canProcessUsingMime()?scheduleBean.getIncomingMail().getEwsItem():(Item) scheduleBean.getIncomingMail().getMessage());
            moveMails(errorFolder, Collections.singletonList(emailMessage));
        } catch (Exception ex) {
            throw new FetcherException("Failed to move the mail to error folder", ex);
        }
    }

    /**
     * Moves items one call at a time. The first failure stops the loop, and the moves already made
     * stay done.
     */
    private static void moveMails(Folder targetFolder, List<Item> messageList) throws Exception {
        FolderId folderId = targetFolder.getId();
        for (Item item : messageList) {
            item.move(folderId);
        }
    }

    /**
     * Moves error-folder mail back to the inbox and returns the new folder counts. It first
     * estimates them as inbox total plus moved count and zero, so an inbox of 10 with 3 errors
     * gives 13 and 0. These are then overwritten with counts from a fresh connection map; if that
     * lookup fails, the estimates are kept.
     */
    @Override
    public HashMap<String, Integer> moveMailsToInbox(final FetcherConnectionMap connectionMap) throws MailException {
        try {
            Folder errorFolder = (Folder) connectionMap.getErrorFolder();
            Folder inbox = (Folder) connectionMap.getDefaultFolder();
            long errorMailsCount = connectionMap.getErrorMailsCount();

            // The view is sized to the stored error count, so only that many error-folder items
            // are found and moved.
            ItemView view = new ItemView((int) errorMailsCount);
            FindItemsResults<Item> findItemsResults = errorFolder.findItems(view);
            long inboxCount = inbox.getTotalCount() + errorMailsCount;

            moveMails(inbox, findItemsResults.getItems());

            HashMap<String, Integer> countMap = new HashMap<String, Integer>();

            countMap.put("inbox", (int) inboxCount);
            countMap.put("errorFolder", 0);

            try {
                FetcherConnectionMap conMap = null;
                Long count;
                logger.log(Level.INFO, "Going to get count of inbox and error folder again");

                conMap = MailUtilities.getInstance().getIncomingConnectionMap(true, "ews");
                count = conMap.getPendingCount();
                if (count != null) {
                    countMap.put("inbox", count.intValue());
                }
                count = conMap.getErrorMailsCount();
                if (count != null) {
                    countMap.put("errorFolder", count.intValue());
                }

            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in getting the count of folders");
            }

            return countMap;
        } catch (Exception ex) {
            throw new MailException("Failed to move mails to inbox", ex);
        }
    }

    /**
     * Reads the oldest inbox message with its first-class properties and returns its subject,
     * sender address and formatted sent date. An empty inbox makes get(0) fail, which surfaces as
     * the generic MailException.
     */
    @Override
    public HashMap<String, String> getSampleMail(final FetcherConnectionMap connectionMap) throws MailException {

        try {
            ExchangeService service = connectionMap.getExchangeServiceObject();

            ItemView view = new ItemView(1);
            view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
            FindItemsResults<Item> findResults = service.findItems(WellKnownFolderName.Inbox, view);

            service.loadPropertiesForItems(findResults, PropertySet.FirstClassProperties);

            EmailMessage message = (EmailMessage) findResults.getItems().get(0);

            HashMap<String, String> mail = new HashMap<String, String>();

            mail.put("subject", message.getSubject());
            mail.put("fromAddress", message.getFrom().getAddress());
            mail.put("sentDate", getFormattedDate(message.getDateTimeSent()));

            return mail;

        } catch (Exception ex) {
            throw new MailException("Failed to get messages", ex);
        }
    }
}
