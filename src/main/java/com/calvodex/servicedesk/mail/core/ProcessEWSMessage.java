/*
 * Copies the properties a fetch run asks for from an Exchange Web Services EmailMessage into an
 * IncomingMail, in two kinds of call chosen by the mail's property type. A BASIC_PROPERTIES call
 * fills addresses, subject, ids, dates, size and a lower-cased header map. An OTHER_PROPERTIES
 * call fills priority and body, then extracts attachments and inline images. Signed mails and
 * mails with octet-stream inline attachments are instead re-parsed from their raw MIME text and
 * handed to ProcessMailMessage. Attached mail items are flattened into the parent: an envelope
 * block is appended to the HTML body, their own attachments are extracted recursively, and the raw
 * item can also be stored as an attachment.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeader;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeaderCollection;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;

import org.json.JSONException;

public class ProcessEWSMessage
{
	private static Logger logger = Logger.getLogger(ProcessEWSMessage.class.getName());
	/**
	 * One shared instance, handed out by getInstance; the class keeps no per-mail state in fields,
	 * so all mail data travels through the IncomingMail argument.
	 */
	private static ProcessEWSMessage processEWSMessage = new ProcessEWSMessage();
	private static MailAPI mailAPI = MailAPI.getInstance();
	private ProcessEWSMessage()
	{
	}

	static ProcessEWSMessage getInstance()
	{
		return processEWSMessage;
	}
	/**
	 * Matches headers such as "content-type : TEXT/HTML; charset=utf-8" in any case and with
	 * spaces around the colon; isPlainTextMail treats a mail as plain text only when no such
	 * header is found.
	 */
	static Pattern htmlContentTypePattern = Pattern.compile("Content-Type\\s*:\\s*text/html[;]*",Pattern.CASE_INSENSITIVE);
	/**
	 * Fills only the properties that the mail's property type contains, each inside its own try
	 * block, so a failure in one step is logged and the next step still runs. FetcherException
	 * escapes only from the mail content step and from attachment extraction.
	 */
	void loadProperties(MailScheduleBean mailScheduleBean) throws FetcherException
	{
		IncomingMail incomingMail = mailScheduleBean.getIncomingMail();
		MailConstants.PropertyType propertyType = incomingMail.propertyType;
		if(propertyType!=null)
		{
			EmailMessage emailMessage = (EmailMessage)incomingMail.getMessage();
			if(propertyType==MailConstants.PropertyType.BASIC_PROPERTIES)
			{
				if (propertyType.contains(MailConstants.MailProperty.FROM_ADDRESS))
				{
					try
					{

						incomingMail.setFromAddress(emailMessage.getFrom().getAddress());
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting fromaddress");
						e.printStackTrace();
					}
				}
				if (propertyType.contains(MailConstants.MailProperty.TO_ADDRESS))
				{
					try
					{
						// Recipients come from the parsed MIME message when one exists, and only
						// otherwise from the EWS recipient list; when the MIME message has no TO
						// header the to address is left unchanged.
						MimeMessage message = incomingMail.getEwsMimeMessage();
						if(message !=null)
						{
							Address[] addresses=message.getRecipients(Message.RecipientType.TO);
							if(addresses !=null)
							{
								incomingMail.setToAddress(mailAPI.addressToString(addresses));
							}

						}
						else
						{
							logger.log(Level.INFO,"TO Address is got from EWS API as EWS MimeMessage is null");
							incomingMail.setToAddress(getRequiredAddress(emailMessage.getToRecipients()));
						}
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting toaddress :: ",e);
					}
				}
				if (propertyType.contains(MailConstants.MailProperty.CC_ADDRESS))
				{
					try
					{

						MimeMessage message = incomingMail.getEwsMimeMessage();
						if(message !=null)
						{
							Address[] addresses=message.getRecipients(Message.RecipientType.CC);
							if(addresses !=null)
							{
								incomingMail.setCcAddress(mailAPI.addressToString(addresses));
							}
						}
						else
						{
							logger.log(Level.INFO,"CC Address is got from EWS API as EWS MimeMessage is null");
							incomingMail.setCcAddress(getRequiredAddress(emailMessage.getCcRecipients()));

						}
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting ccaddress :: ",e);
					}

				}
				if (propertyType.contains(MailConstants.MailProperty.BCC_ADDRESS))
				{
					try
					{
						// BCC is always read from the EWS list, with no MIME branch, because
						// getRequiredAddress is the only source used for it here.
						incomingMail.setBccAddress(getRequiredAddress(emailMessage.getBccRecipients()));
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting bccaddress ::");
					}
				}
				if (propertyType.contains(MailConstants.MailProperty.SUBJECT))
				{
					try
					{
						incomingMail.subject = emailMessage.getSubject();
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting subject ::");
					}
					logger.log(Level.INFO,"       subject : "+incomingMail.subject);    
				}
				if (propertyType.contains(MailConstants.MailProperty.MESSAGE_ID))
				{
					try
					{
						incomingMail.setMessageId(emailMessage.getInternetMessageId());
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting uniqueMailID ::");
					}
					logger.log(Level.INFO,"       uniqueMailID : "+incomingMail.getMessageId());
				}
				if (propertyType.contains(MailConstants.MailProperty.INREPLYTO_HEADER))
				{
					try
					{
						incomingMail.setInReplyTo(emailMessage.getInReplyTo());
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting inReplyTo ::");
					}
					logger.log(Level.INFO,"       inReplyTo : "+incomingMail.getInReplyTo());
				}
				if (propertyType.contains(MailConstants.MailProperty.REFERENCES_HEADER))
				{
					try
					{
						String referencesHeader =emailMessage.getReferences();
						if(referencesHeader!=null)
						{
							// Strips every comma from the header, e.g. "<a@x>,<b@y>" becomes
							// "<a@x><b@y>", so the stored ids are left separated only by whatever
							// other characters the header already held.
							referencesHeader =  referencesHeader.replaceAll(",","");
						}
						incomingMail.setReferencesHeader(referencesHeader);
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting referencesHeader ::");
					}
					logger.log(Level.INFO,"       referencesHeader : "+incomingMail.getReferencesHeader());
				}
				if (propertyType.contains(MailConstants.MailProperty.REPLY_ADDRESS))
				{
					try
					{
						incomingMail.setReplyAddress(getRequiredAddress(emailMessage.getReplyTo()));
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting replyaddress ::");
					}
				}
				if (propertyType.contains(MailConstants.MailProperty.RECEIVED_DATE))
				{
					try
					{
						incomingMail.setReceivedDate(emailMessage.getDateTimeReceived().getTime());
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting sentdate ::");
					}
					logger.log(Level.INFO,"       receivedDate : "+incomingMail.getReceivedDate());
				}
				if (propertyType.contains(MailConstants.MailProperty.SENT_DATE))
				{
					try
					{
						incomingMail.setSentDate(emailMessage.getDateTimeSent().getTime());
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting sentdate ::");
					}
					logger.log(Level.INFO,"       sentDate : "+incomingMail.getSentDate());
				}
				if (propertyType.contains(MailConstants.MailProperty.SENDER_NAME))
				{
					try
					{
						incomingMail.setSenderName(emailMessage.getSender().getName());
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting sendersname::");
					}
				}
				if (propertyType.contains(MailConstants.MailProperty.ALL_HEADERS))
				{
					try
					{
						HashMap<String, String> headersMap = new HashMap<String, String>();
						InternetMessageHeaderCollection headers = emailMessage.getInternetMessageHeaders();
						if(headers!=null)
						{
							for(InternetMessageHeader header : headers)
							{
								// Header names are lower-cased so lookups such as
								// get("content-type") match whatever case the sender used; when a
								// name repeats, put keeps only the last value.
								headersMap.put(header.getName().toLowerCase(), header.getValue());
							}
						}
						incomingMail.setAllHeaders(headersMap);
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting all headers :");//No I18N
					}
				}
				if (propertyType.contains(MailConstants.MailProperty.MAILSIZE))
				{
					try
					{
						incomingMail.setMailSize(emailMessage.getSize());
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting size ::");
					}
					logger.log(Level.INFO,"       mailSize : "+incomingMail.getMailSize());
				}
			}
			else if(propertyType==MailConstants.PropertyType.OTHER_PROPERTIES)
			{
				if (propertyType.contains(MailConstants.MailProperty.XPRIORITY))
				{
					try
					{

						// If the headers hold no X-Priority entry, find returns nothing usable,
						// the call throws, and xPriority keeps its earlier value after the error
						// is logged.
						incomingMail.xPriority  =(emailMessage.getInternetMessageHeaders()).find("X-Priority").getValue();
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Exception in getting xpriority ::");
					}
					logger.log(Level.INFO,"       xpriority : "+incomingMail.xPriority);
				}
				if (propertyType.contains(MailConstants.MailProperty.MAILCONTENT))
				{
					try
					{
						// In this file the header map is set only by the ALL_HEADERS step of a
						// BASIC_PROPERTIES call; the value read here is not used further in this
						// method.
						String contentType = incomingMail.getAllHeaders().get("content-type"); //No I18N
						boolean isSigned =MailAPI.isSignedMail(incomingMail, emailMessage);
						if(isSigned || MailAPI.hasOctetStreamInlineAttachment(emailMessage))
						{
							if(isSigned)
							{
								logger.log(Level.INFO,"SIGNED EMAIL Processing via EWS API for extracting mail content, inline image and attachment properties");//No I18N
							}
							else
							{
								logger.log(Level.INFO,"One of the Attachments has content-type as octet-stream,So Processing using Mime-content");//No I18N
							}
							// The raw MIME text is turned into UTF-8 bytes and parsed with an
							// empty Session, so ProcessMailMessage reads the body and parts the
							// same way it does for mails fetched as MIME.
							ByteArrayInputStream bis = new ByteArrayInputStream(incomingMail.getEwsMimeContent().getBytes(StandardCharsets.UTF_8));
							MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), bis);
							ProcessMailMessage.getInstance().processMailContent(incomingMail, message);							
							mailAPI.handlePlainTextMails(incomingMail);
						}
						else
						{			
							// Plain text is taken from the body string, while the HTML form starts
							// from the body's toString; plain-text mails are converted with
							// handlePlainTextMails before replaceTxtToHtml runs on the result.
							MessageBody mb = emailMessage.getBody();
							String mailContent = mb.toString();
							String content=MessageBody.getStringFromMessageBody(mb);
							incomingMail.plainTextContent =  mailAPI.retrievePlaincontent(content);
							if(isPlainTextMail(incomingMail))
							{	
								mailContent = mailAPI.handlePlainTextMails(mailContent);
							}
							incomingMail.htmlContent = mailAPI.replaceTxtToHtml(mailContent);
						}
					} catch (FetcherException fetcherException) {
						// Rethrown before the generic catch below so a fetch failure reaches the
						// caller instead of being logged as a content error.
						throw fetcherException;
					} catch(Exception e){
						logger.log(Level.SEVERE,"Exception in getting mailcontent");
					}
				}
				// This repeats the signed and octet-stream test from the content step so that
				// those mails, already handled through the MIME path, are not extracted a second
				// time here; otherwise extraction runs when attachments or inline images were
				// requested.
				if(!(MailAPI.isSignedMail(incomingMail, emailMessage)) && !MailAPI.hasOctetStreamInlineAttachment(emailMessage) &&
						(propertyType.contains(MailConstants.MailProperty.ATTACHMENT) || propertyType.contains(MailConstants.MailProperty.INLINE)))
				{
					try
					{
						extractAttachmentsAndInlineImages(incomingMail, emailMessage);
					}
					catch(Exception ex)
					{
						// Any extraction failure is wrapped, so the caller sees a single
						// FetcherException type for this step.
						throw new FetcherException("Exception while extracting attachments and inline images",ex );
					}
				}
			}
		}
	}

	/**
	 * Extracts attachment and inline image into incoming mail for an EmailMessage
	 * @param incomingMail - IncomingMail
	 * @param emailMessage - EmailMessage - If ItemAttachment was encountered for an EmailMessage
	 * 											then that EmailMessage would be further dissected for the content.
	 *
	 */

	public void extractAttachmentsAndInlineImages(IncomingMail incomingMail, EmailMessage emailMessage) throws Exception
	{
		// Both the has-attachments flag and the actual collection size are checked, so extraction
		// proceeds if either reports attachments.
		if (emailMessage.getHasAttachments() || emailMessage.getAttachments().getItems().size()>0)
		{
			AttachmentCollection attachments = emailMessage.getAttachments();
			String contentType = incomingMail.getAllHeaders().get("content-type"); //No I18N
			for (Attachment attachment : attachments)
			{
				if(attachment instanceof FileAttachment)
				{
					// Each file attachment is loaded fully into memory and then exposed as a
					// buffered stream over a byte array; closing a ByteArrayInputStream has no
					// effect, so the stream handed to addInlineImage or addAttachment still reads
					// after the finally block runs.
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					ByteArrayInputStream targetStream = null;
					try
					{
						FileAttachment fAtt = (FileAttachment) attachment;
						fAtt.load(byteStream);
						targetStream = new ByteArrayInputStream(byteStream.toByteArray());
						BufferedInputStream bis = new BufferedInputStream(targetStream);
						String fileName = attachment.getName();

						// In a signed mail the smime.p7m part carries the signature, so it is
						// skipped; continue still passes through the finally block, which closes
						// the streams.
						if(MailAPI.isSignedMail(incomingMail, emailMessage) && "smime.p7m".equalsIgnoreCase(fileName))
						{
							logger.log(Level.INFO,"'smime.p7m' attachment file got skipped from extraction since it was not attached by the user.");
							continue;
						}
						if(attachment.getIsInline()) 
						{
							if(incomingMail.propertyType.contains(MailConstants.MailProperty.INLINE))
							{
								// The "cid:" prefix gives the same form that an HTML body uses to
								// reference an inline image, e.g. content id "img1" gives
								// "cid:img1".
								String cidVal = "cid:"+attachment.getContentId();
								String attachmentContentType = attachment.getContentType();
								incomingMail.addInlineImage(fileName, cidVal, bis, attachmentContentType);
							}
						}
						else
						{
							if(incomingMail.propertyType.contains(MailConstants.MailProperty.ATTACHMENT))
							{
								incomingMail.addAttachment(fileName, bis, false);
							}
						}
					}
					finally
					{
						byteStream.close();
						if(targetStream!=null)
							targetStream.close();
					}
				}
				else if(attachment instanceof ItemAttachment)
				{
					if(incomingMail.propertyType.contains(MailConstants.MailProperty.ATTACHMENT))
					{
						// Attached mail items are processed only when attachments were requested,
						// even when only their inline images would be of interest.
						extractItemAttachment(incomingMail, (ItemAttachment) attachment);
					}
				}
				else
				{
					// Attachments of any other type are logged and skipped, so the loop goes on
					// with the remaining attachments.
					logger.log(Level.SEVERE,"Attachment for an email item is not of type FileAttachment or ItemAttachment! Such attachments are not supported yet!");
				}
			}
		}
	}
	
	/**
     * Append the envelope to the content
     * @param incomingMail
     * @param innerMessage
     * @throws Exception
     */
	
    private void appendEnvelope(IncomingMail incomingMail, EmailMessage innerMessage) throws Exception
    {
		// Builds a plain-text header block for an attached mail and appends its HTML form to the
		// parent's htmlContent, after whatever body text is already there.
		String appendContent = "";
		// An attached draft or unsent item may have no sent date, sender or from address.
		// tryGetProperty leaves such a value null instead of throwing, for the checks below.
		OutParam<Date> sent = new OutParam<Date>();
		OutParam<EmailAddress> sender = new OutParam<EmailAddress>();
		OutParam<EmailAddress> from = new OutParam<EmailAddress>();
		innerMessage.tryGetProperty(Date.class, ItemSchema.DateTimeSent, sent);
		innerMessage.tryGetProperty(EmailAddress.class, EmailMessageSchema.Sender, sender);
		innerMessage.tryGetProperty(EmailAddress.class, EmailMessageSchema.From, from);
		String sentDate = sent.getParam() != null ? sent.getParam().toString() : null;
		String sendersName = sender.getParam() != null ? sender.getParam().getName() : null;
		String sendersId = sender.getParam() != null ? sender.getParam().getAddress() : null;
		String fromAddress = from.getParam() != null ? from.getParam().getAddress() : null;
		// Address lists are joined by getRequiredAddress; an empty list gives an empty string,
		// which the isEmpty checks below use to drop that line.
		String replyAddress = getRequiredAddress(innerMessage.getReplyTo());
		String toAddress = getRequiredAddress(innerMessage.getToRecipients());
		String ccAddress = getRequiredAddress(innerMessage.getCcRecipients());
		String bccAddress = getRequiredAddress(innerMessage.getBccRecipients());
		String subject = innerMessage.getSubject();
		// The inner body is taken as-is from toString and added after the Contents banner.
		String msgContent = innerMessage.getBody().toString();
		appendContent += "\n\n========================= Forwarded Mail =========================\n\n";//No I18N
		// This line shows the outer mail's message id, read from incomingMail, not an id of the
		// attached item.
		appendContent += "    Message ID :  " + incomingMail.getMessageId() + "\n";//No I18N
		// A missing sent date is printed as UNKNOWN, while missing sender, from and subject values
		// omit their lines entirely.
		appendContent += "     Sent Date :  " + (sentDate != null ? sentDate : "UNKNOWN") + "\n";//No I18N
		if (!(MailUtilities.isNullOrEmptyString(fromAddress)))
		{
			appendContent += "          From :  " + fromAddress + "\n";//No I18N
		}
		
		if (!(MailUtilities.isNullOrEmptyString(sendersName)))
		{
			appendContent += "Name of Sender :  " + sendersName + "\n";//No I18N
		}
		
		if (!(MailUtilities.isNullOrEmptyString(sendersId)))
		{
			appendContent += " Sender MailID :  " + sendersId + "\n";//No I18N
		}
		
		if (!replyAddress.isEmpty())
		{
			appendContent += "      Reply To :  " + replyAddress + "\n";//No I18N
		}
		
		if (!toAddress.isEmpty())
		{
			appendContent += "            To :  " + toAddress + "\n";//No I18N
		}
		if (!ccAddress.isEmpty())
		{
			appendContent += "            Cc :  " + ccAddress + "\n";//No I18N
		}
		if (!bccAddress.isEmpty())
		{
			appendContent += "           Bcc :  " + bccAddress + "\n";//No I18N
		}
		if (!(MailUtilities.isNullOrEmptyString(subject)))
		{
			appendContent += "       Subject :  " + subject + "\n";//No I18N
		}
		appendContent += "\n------------------------- Contents -------------------------\n\n";//No I18N
		appendContent += msgContent;
		incomingMail.htmlContent = incomingMail.htmlContent + mailAPI.replaceTxtToHtml(appendContent);
	}

	/**
	 * Extract the inner mail message present in the itemAttachment and adds them
	 * to the incomingMail object. This method handles only EmailMessages present inside
	 * ItemAttachments.
	 * @param incomingMail - IncomingMail
	 * @param itemAttachment - ItemAttachment
	 *
	 */
    
	private void extractItemAttachment(IncomingMail incomingMail, ItemAttachment itemAttachment)
	{
		try
		{
			// Loading MimeContent here is what lets writeItemAttachmentIntoFile later read the raw
			// bytes of the inner message.
			itemAttachment.load(new PropertyDefinitionBase[]{ItemSchema.MimeContent});
			Item item = itemAttachment.getItem();
			if(item instanceof EmailMessage)
			{
				EmailMessage innerMessage = (EmailMessage) item;
				// processMsgFileConfig picks the handling: "processboth" does both steps,
				// "processcontentalone" only the inline envelope and content,
				// "processattachmentalone" only the stored file; any other value does nothing with
				// the item.
				if ("processboth".equals(incomingMail.processMsgFileConfig) || "processcontentalone".equals(incomingMail.processMsgFileConfig))
				{
					// Order matters: the envelope is appended first, then the inner mail's own
					// attachments are extracted (which may recurse into further nested items), and
					// only then the closing banner, so nested content sits between the banners.
					appendEnvelope(incomingMail, innerMessage);
					logger.log(Level.FINE,"content after envelope:::"+ incomingMail.htmlContent);
					extractAttachmentsAndInlineImages(incomingMail, innerMessage);
					incomingMail.htmlContent = incomingMail.htmlContent + mailAPI.replaceTxtToHtml("\n\n====================== End of Forwarded Mail ======================\n\n"); //No I18N
				}
				if("processboth".equals(incomingMail.processMsgFileConfig) || "processattachmentalone".equals(incomingMail.processMsgFileConfig))
				{
					writeItemAttachmentIntoFile(incomingMail,innerMessage);
				}
			}
			else
			{
				logger.log(Level.SEVERE,"ItemAttachment for an email item is not of type EmailMessage! Such attachments are not supported yet!");
			}
		}
		catch(JSONException j) //JSON errors
		{
			// Errors are logged and not rethrown, so one unreadable item attachment does not stop
			// the caller's loop over the remaining attachments.
			logger.log(Level.SEVERE,"Error in constructing a json structure from for an item attachment of an email item!",j.getMessage());
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error in reading an item attachment of an email item and its individual attributes!#@#$$%%@",e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the EmailMessage of type ItemAttachment as an attachment to the incomingMail
	 * @param incomingMail - IncomingMail
	 * @param innerMessage - EmailMessage
	 *
	 */
    
	private void writeItemAttachmentIntoFile(IncomingMail incomingMail, EmailMessage innerMessage)
	{
		// Stores the attached mail's raw MIME bytes as an attachment named after its subject; a
		// mail with a null or empty subject is not stored and only an info line is logged.
		ByteArrayInputStream byteStream = null;
		try
		{
			String itemFileName = innerMessage.getSubject(); //Get the name of the mail as subject
			if(!MailUtilities.isNullOrEmptyString(itemFileName))
			{
				byte[] fileContent = innerMessage.getMimeContent().getContent(); //Gets the EmailMessage object as raw byte content
				byteStream = new ByteArrayInputStream(fileContent);
				BufferedInputStream bis = new BufferedInputStream(byteStream);
				// Passes true as the third argument, where the file-attachment path passes false.
				incomingMail.addAttachment(itemFileName, bis, true);
			}
			else
			{
				logger.log(Level.INFO,"No subject found for file attachment of type .msg. Unable to write the file.");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if(byteStream!=null)
					byteStream.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private String getRequiredAddress(EmailAddressCollection addresses)
	{
		int count = 0;
		StringBuilder sb = new StringBuilder();
		for (EmailAddress emailAddress : addresses)
		{
			String singleAddress = emailAddress.getAddress();
			if (count > 0)
			{
				sb.append(",");
			}
			sb.append(singleAddress.toLowerCase().trim());
			count++;
		}

		return sb.toString();
	}

	/**
	 * Keeps the current To and Cc values unless checkForDuplicateAddress finds a repeated address,
	 * in which case both are re-read from the raw MIME text; with empty MIME content nothing is
	 * set.
	 */
	private void setToCcAddressFromMimeContent(IncomingMail incomingMail)
	{
		String mimeContent = incomingMail.getEwsMimeContent();
		String toAddress = incomingMail.getToAddress();
		String ccAddress = incomingMail.getCcAddress();
		try
		{
			if (MailUtilities.isNullOrEmptyString(mimeContent))
			{
				return;
			}
			if (checkForDuplicateAddress(toAddress, ccAddress))
			{
				logger.log(Level.INFO,"Going to get To && Cc address from the mimeContent");
				String toContent = "", ccContent = "";

				// Only the exact spellings "To: " and "CC: " are matched, and each value runs up
				// to the next ": ", which is the next header's separator. For "To: A <a@x>, B
				// <b@y>\r\nCC: C <c@z>\r\nSubject: hi", toContent becomes "A <a@x>, B <b@y>\r\nCC"
				// and ccContent "C <c@z>\r\nSubject", both of which getAddressString reduces to
				// the bracketed addresses.
				if (mimeContent.contains("To: "))
				{
					toContent = mimeContent.substring(mimeContent.indexOf("To: ") + 4);
					toContent = toContent.substring(0, toContent.indexOf(": "));
				}
				if (mimeContent.contains("CC: "))
				{
					ccContent = mimeContent.substring(mimeContent.indexOf("CC: ") + 4);
					ccContent = ccContent.substring(0, ccContent.indexOf(": "));
				}

				ccAddress = getAddressString(ccContent);
				toAddress = getAddressString(toContent);
			}
			incomingMail.setToAddress(toAddress);
			incomingMail.setCcAddress(ccAddress);
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO,"Exception occurred while trying to get the to, cc addresses from mimecontent");
			ex.printStackTrace();
		}

	}

	/**
	 * Splits on commas and keeps the text between the first "<" and the first ">" of each piece,
	 * e.g. "A <a@x>, B <b@y>" gives "a@x,b@y"; the leading comma from the loop is dropped by
	 * substring(1), and an empty input gives "".
	 */
	private String getAddressString(String content)
	{

		if (!"".equals(content))
		{
			StringBuilder builder = new StringBuilder();
			String[] addresses = content.split(",");
			for (String add : addresses)
			{
				add = add.substring(add.indexOf("<") + 1, add.indexOf(">"));
				builder.append(",").append(add);
			}
			return builder.substring(1);
		}
		return "";
	}

	/**
	 * Returns true when any address occurs twice across the To and Cc lists taken together,
	 * compared as exact strings; e.g. "a@x,b@y" and "a@x" give true, while "a@x" and " a@x" give
	 * false because the space is kept.
	 */
	private boolean checkForDuplicateAddress(String toAddress, String ccAddress)
	{
		Set<String> addressSet = new HashSet<String>();
		if (toAddress != null && !"".equals(toAddress))
		{
			String[] addressArray = toAddress.split(",");
			if(addressArray.length>0)
			{
				for (String address : addressArray)
				{
					if (!addressSet.add(address))
					{
						return true;
					}
				}
			}
		}
		if (ccAddress != null && !"".equals(ccAddress))
			{
			String[] addressArray = ccAddress.split(",");
			if(addressArray.length>0)
			{
				for (String address : addressArray)
				{
					if (!addressSet.add(address))
					{
						return true;
					}
				}
			}
			}

		return false;
	}
	
	private boolean isPlainTextMail(IncomingMail incomingMail) 
	{
		boolean isPlainTextMail = false;
		try
		{
			// A null MIME text makes the matcher call throw; the exception is caught and the
			// method returns false, so such a mail is treated as HTML.
			Matcher m = htmlContentTypePattern.matcher(incomingMail.getEwsMimeContent());
			isPlainTextMail = !m.find();
			logger.log(Level.INFO,"isPlainTextMail {0}",isPlainTextMail);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return isPlainTextMail;
	}
}
