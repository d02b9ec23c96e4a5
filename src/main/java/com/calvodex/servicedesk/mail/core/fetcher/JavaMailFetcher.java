/*
 * Fetches mails from a JavaMail store in batches, hands each to a mail processor and then marks it
 * deleted, and moves messages between the default folder and an error folder. fetchAndProcessMails
 * reads the folder, session, store and pending count from a FetcherConnectionMap. It then loops:
 * it reconnects, fetches one batch, processes each message, closes the connection and waits before
 * the next batch. The schedule bean carries the live connection map and the current IncomingMail
 * between this class, the processor and moveMailsToErrorFolder. moveMails performs every
 * folder-to-folder transfer as a copy followed by deletion.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.sun.mail.imap.IMAPMessage;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.SharedByteArrayInputStream;

/**
 * Most JavaMail objects are kept in fields that loadFromConnectionMap overwrites each time a new
 * connection is opened.
 */
public class JavaMailFetcher extends MailFetcher {

	private static Logger logger = Logger.getLogger(JavaMailFetcher.class.getName());
	private Folder folder;
	private Session session;
	private Store store;
	private boolean isIMAP;
	/**
	 * Mails still to fetch in this run. It starts at the map's pending count and drops by the
	 * batch size after each batch.
	 */
	private long total_msg_count;

	public JavaMailFetcher() {
		sb.append("mailserver type => javamail").append("\n");
	}

	private void loadFromConnectionMap(FetcherConnectionMap connectionMap) {
		this.folder = (Folder) connectionMap.getDefaultFolder();
		this.session = connectionMap.getSessionObject();
		this.store = connectionMap.getStoreObject();
		this.isIMAP = connectionMap.isImapConnection();
		this.total_msg_count = connectionMap.getPendingCount().intValue();
	}

	@Override
	public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException {
		FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();

		loadFromConnectionMap(connectionMap);

		logger.log(Level.INFO, "total_msg_count : " + total_msg_count);
		long counter = 0L;
		long max_process_count = number_of_emails_to_fetch;

		try {
			// The connection that came with the schedule bean is closed up front; each pass of the
			// loop opens its own connection.
			mailUtilities.closeResources(folder, store);
			if ((mailUtilities.isMailFetchingScheduleRunning()) && (total_msg_count > 0L)) {
				// Caps the first batch at the pending count, so the first pass asks for no more
				// messages than were counted.
				if (total_msg_count <= max_process_count)
					max_process_count = total_msg_count;
				logger.log(Level.INFO, "Processing mails from 1 to " + max_process_count);
				while (total_msg_count > 0L) {

					try {
						// Reconnects on every pass, because the previous pass closed its folder
						// and store.
						connectionMap = mailUtilities.getIncomingConnectionMap(false, "javamail");
						// Any result other than 1 counts as a failed connection, and the run ends
						// without throwing.
						if (connectionMap.getConnectionResult().longValue() != 1L) {
							logger.log(Level.SEVERE, "Not able to connect store");
							mailUtilities.closeResources(connectionMap);
							return;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					loadFromConnectionMap(connectionMap);
					// Keeps the bean pointing at the live connection, which moveMailsToErrorFolder
					// and closeResources read.
					scheduleBean.setConnectionMap(connectionMap);
					Message messObj = null;
					Message[] messages;
					try {
						// Starts at 1 on every pass, so each pass expects the previous pass's
						// messages to be gone from the front of the folder.
						messages = this.folder.getMessages(1, (int) max_process_count);
					} catch (MessagingException excep) {
						logger.log(Level.SEVERE, "Exception when getting mails.", excep);
						throw new FetcherException("Error when getting specified messages from the folder", excep, false, true);
					} catch (IndexOutOfBoundsException arrayE) {

						String errorMsg = "Mail count mismatch while processing mails in ServiceDesk application. ";
						errorMsg = errorMsg
								+ " Possible reason : More than one application might be pointing to same mail box for mail processing. ";
						errorMsg = errorMsg
								+ " Please check if any test installation of ServiceDesk application is pointing to the same mail box.";

						logger.log(Level.SEVERE, errorMsg);
						throw new FetcherException(errorMsg, arrayE, false, true);
					} catch (Exception ex) {

						String errorMsg = "General Exception - Exception when trying to get messages. SO RETURNING...";
						logger.log(Level.SEVERE, errorMsg);
						throw new FetcherException(errorMsg, ex);
					}

					int msgLength = messages.length;

					for (int i = 0; i < msgLength; i++) {
						long startTime = System.currentTimeMillis();
						String messSubject = "";
						String messMsgId = "";
						boolean isRecentMail;
						IncomingMail incomingMail;
						try {
							logger.log(Level.INFO, "----------------------------------------------------------");
							logger.log(Level.INFO, "                      S T A R T                           ");
							logger.log(Level.INFO, "----------------------------------------------------------");
							logger.log(Level.INFO, "Process Status:: Start processing message : " + (i + 1));

							messObj = messages[i];
							// For IMAP the message is copied into an in-memory MimeMessage for
							// parsing. The original IMAPMessage stays on the IncomingMail so
							// moveMailsToErrorFolder can move it.
							if (this.isIMAP) {
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								messObj.writeTo(bos);
								bos.close();

								SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());
								MimeMessage cmsg = new MimeMessage(this.session, bis);
								bis.close();

								incomingMail = new IncomingMail(cmsg);
								incomingMail.setImapMessage(messObj);

								messSubject = cmsg.getSubject();
								messMsgId = cmsg.getMessageID();
							} else {
								incomingMail = new IncomingMail(messObj);

								messSubject = messObj.getSubject();
								messMsgId = ((MimeMessage) messObj).getMessageID();
							}
							scheduleBean.setIncomingMail(incomingMail);

							// Looked up by message id, so a mail handled recently is not passed to
							// the processor again.
							isRecentMail = isRecentMail(messMsgId);
						} catch (Exception ex) {
							// A message that cannot be read is logged and counted, but it is
							// neither processed nor flagged, so it stays in the folder.
							String msg = "Error in accessing : message[" + i + "]";
							logger.log(Level.SEVERE, msg);
							MailAPI.getInstance().populateMailLog(new FetcherException("An error occurred while processing an email\n" + msg, null));
							counter += 1L;
							long timeTaken = System.currentTimeMillis() - startTime;
							logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms",
									new Object[] { Long.valueOf(counter), Long.valueOf(timeTaken) });
							continue;
						}

						logger.log(Level.INFO, "Processing message with subject : " + messSubject + " and messageid : " + messMsgId);
						logMessageStart(counter, messMsgId, messSubject);
						try {
							if (!isRecentMail) {
								logger.log(Level.INFO, "Calling mail processor");
								this.mp.processEMail(scheduleBean);
								// Reached only when processEMail returns without a
								// FetcherException, so failed mails are not recorded as recently
								// processed.
								addToRecentlyProcessed(messMsgId);
							} else {
								logger.log(Level.INFO, "The mail with messageid : " + messMsgId
										+ " is recently processed and hence the same mail will not be processed again.");
							}
						} catch (FetcherException me) {
							// A processing failure goes to handleMailException and does not stop
							// the batch; the delete step below still runs.
							handleMailException(scheduleBean, me);
						}

						logger.log(Level.INFO, "Before setting the flag to DELETED...");
						try {
							// A mail already moved to the error folder is not flagged here. Every
							// other mail, including a skipped recent duplicate, is marked DELETED.
							if (!incomingMail.isMailMovedToErrorFolder()) {
								messObj.setFlag(Flags.Flag.DELETED, true);
								scheduleBean.addToProcessedMessageIds(messMsgId);
							} else {
								logger.log(Level.INFO, "The message has already been moved to error folder. So, not setting delete flag.");
							}
						} catch (Exception e) {
							FetcherException me = new FetcherException("Exception occurred while setting delete flag", e);
							me.setDeleteFlagException(true);
							handleMailException(scheduleBean, me);
						}

						counter += 1L;
						long timeTaken = System.currentTimeMillis() - startTime;
						logMessageEnd(timeTaken);
						logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms", new Object[] { Long.valueOf(counter), Long.valueOf(timeTaken) });
					}

					logger.log(Level.INFO, "Before close resources ...");
					this.total_msg_count -= max_process_count;

					logger.log(Level.INFO, "Remaining mails to be fetched in this iteration will be {0}..", Long.valueOf(this.total_msg_count));
					// Between batches the connection is closed and the loop waits five seconds
					// before reconnecting. The last batch is shrunk to the remainder.
					if (this.total_msg_count > 0L) {
						mailUtilities.closeResources(this.folder, this.store);
						sleepInMilliseconds(5000L);

						if (this.total_msg_count < max_process_count) {
							max_process_count = this.total_msg_count;
						}
					}
				}
			}
		} finally {
			// Runs on every exit, including the early returns after a failed reconnect.
			mailUtilities.closeResources(this.folder, this.store);
		}
	}

	@Override
	public void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException {
		try {

			FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();

			if (!connectionMap.isImapConnection()) {
				throw new Exception("This connection is not IMAP");
			}
			IncomingMail incomingMail = scheduleBean.getIncomingMail();
			IMAPMessage imapMessage = incomingMail.getImapMessage();
			Folder inbox = (Folder) connectionMap.getDefaultFolder();
			Folder errorFolder = (Folder) connectionMap.getErrorFolder();
			Message[] msgArr = { imapMessage };
			moveMails(inbox, errorFolder, msgArr);
		} catch (Exception ex) {

			throw new FetcherException("Failed to move the mail to error folder", ex);
		}
	}

	@Override
	public HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException {
		if (connectionMap.isImapConnection()) {
			try {
				HashMap<String, Integer> countMap = new HashMap();
				Folder inbox = (Folder) connectionMap.getDefaultFolder();
				Folder errorFolder = (Folder) connectionMap.getErrorFolder();
				// READ_WRITE is needed by setFlags and expunge in moveMails.
				errorFolder.open(Folder.READ_WRITE);
				Message[] msgs = errorFolder.getMessages();
				moveMails(errorFolder, inbox, msgs);
				countMap.put("inbox", Integer.valueOf(inbox.getMessageCount()));
				countMap.put("errorFolder", Integer.valueOf(errorFolder.getMessageCount()));
				return countMap;
			} catch (MessagingException me) {
				throw new MailException("Exception occurred while moving mails to inbox", me);
			}
		}
		throw new MailException("Not an IMAP connection", null, 404);
	}

	/**
	 * Emulates a move with a copy, a delete flag and an expunge. The source must be open
	 * READ_WRITE, and the expunge also removes any other source messages already flagged DELETED.
	 */
	public static void moveMails(Folder source, Folder target, Message[] msgs) throws MessagingException {
		source.copyMessages(msgs, target);
		source.setFlags(msgs, new Flags(Flags.Flag.DELETED), true);
		source.expunge();
	}

	@Override
	public void closeResources(MailScheduleBean mailScheduleBean) {
		mailUtilities.closeResources(mailScheduleBean.getConnectionMap());
	}

	@Override
	public HashMap<String, String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException {
		try {
			Folder folder = (Folder) connectionMap.getDefaultFolder();
			HashMap<String, String> mail = new HashMap();
			folder.open(Folder.READ_WRITE);
			Message[] message = folder.getMessages(1, 1);
			MimeMessage messObj = (MimeMessage) message[0];
			mail.put("subject", messObj.getSubject());
			Address[] address;
			String fromAddress;
			if ((address = messObj.getFrom()) != null) {
				// Only the first From address is used, and reparsing its string form keeps just
				// the bare address without the personal name.
				InternetAddress in = new InternetAddress(address[0].toString());
				fromAddress = in.getAddress();
			} else {
				fromAddress = "Not Provided";
			}
			mail.put("fromAddress", fromAddress);
			mail.put("sentDate", getFormattedDate(messObj.getSentDate()));
			return mail;
		} catch (MessagingException me) {
			throw new MailException("Failed to get messages", me);
		} catch (Exception ex) {
			throw new MailException("Failed to get sentdate value", ex);
		} finally {
			mailUtilities.closeResources(connectionMap);
		}
	}
}
