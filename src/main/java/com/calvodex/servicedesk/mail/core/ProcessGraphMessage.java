/*
 * Fills an IncomingMail from a Microsoft Graph message in two passes chosen by its propertyType.
 * The BASIC pass sets addresses, subject, ids, threading headers, dates, the header map and the
 * size. The OTHER pass sets the X- headers, the body and the attachments. Each field is filled
 * only when the pass's property set contains it. Attached mails are handed as MIME to
 * ProcessMailMessage, so they are handled the same way as in JavaMail fetches.
 */
package com.calvodex.servicedesk.mail.core;

import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants.MailProperty;
import com.calvodex.servicedesk.mailutils.MailConstants.PropertyType;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.SingleValueLegacyExtendedProperty;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Loads a mail fetched through Microsoft Graph into its IncomingMail: addresses, dates, body and
 * attachments from the Graph message, the other headers from its transport headers (extended property
 * String 0x007D) and the size from LONG 0x0E08.
 */
public class ProcessGraphMessage
{
    private static Logger logger = Logger.getLogger(ProcessGraphMessage.class.getName());
    /**
     * The private constructor and package-private accessor keep the single instance reachable only
     * from this package, e.g. from MailPropertyLoader.
     */
    private static ProcessGraphMessage processGraphMessage = new ProcessGraphMessage();
    private static MailAPI mailAPI = MailAPI.getInstance();

    private ProcessGraphMessage()
    {
    }

    static ProcessGraphMessage getInstance()
    {
        return processGraphMessage;
    }

    void loadProperties(MailScheduleBean scheduleBean) throws FetcherException
    {
        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        PropertyType propertyType = incomingMail.propertyType;
        // Without a pass type, nothing is loaded.
        if (propertyType == null)
        {
            return;
        }
        Message message = (Message) incomingMail.getMessage();
        // Parsed before branching, so both passes read it. A mail without the transport-header
        // property yields empty headers, and every header lookup then returns null.
        InternetHeaders headers = getTransportHeaders(message);
        if (propertyType == PropertyType.BASIC_PROPERTIES)
        {
            // The sender fields stay unset when Graph returns no from address.
            if (propertyType.contains(MailProperty.FROM_ADDRESS) && message.from != null && message.from.emailAddress != null)
            {
                incomingMail.setFromAddress(message.from.emailAddress.address);
            }
            if (propertyType.contains(MailProperty.SENDER_NAME) && message.from != null && message.from.emailAddress != null)
            {
                incomingMail.setSenderName(message.from.emailAddress.name);
            }
            if (propertyType.contains(MailProperty.TO_ADDRESS))
            {
                // An empty or missing list passes null; see getAddresses.
                incomingMail.setToAddress(getAddresses(message.toRecipients));
            }
            if (propertyType.contains(MailProperty.CC_ADDRESS))
            {
                incomingMail.setCcAddress(getAddresses(message.ccRecipients));
            }
            if (propertyType.contains(MailProperty.BCC_ADDRESS))
            {
                incomingMail.setBccAddress(getAddresses(message.bccRecipients));
            }
            if (propertyType.contains(MailProperty.REPLY_ADDRESS))
            {
                incomingMail.setReplyAddress(getAddresses(message.replyTo));
            }
            if (propertyType.contains(MailProperty.SUBJECT))
            {
                incomingMail.subject = message.subject;
            }
            if (propertyType.contains(MailProperty.MESSAGE_ID))
            {
                incomingMail.setMessageId(message.internetMessageId);
            }
            if (propertyType.contains(MailProperty.INREPLYTO_HEADER))
            {
                incomingMail.setInReplyTo(getHeader(headers, "In-Reply-To"));
            }
            if (propertyType.contains(MailProperty.REFERENCES_HEADER))
            {
                // Commas are removed so the ids are separated by whitespace alone, as for the other mails.
                String references = getHeader(headers, "References");
                // Example: "<m1>, <m2>" becomes "<m1> <m2>"; a missing header stays null.
                incomingMail.setReferencesHeader(references == null ? null : references.replaceAll(",", ""));
            }
            if (propertyType.contains(MailProperty.RECEIVED_DATE) && message.receivedDateTime != null)
            {
                // Graph's date-time values are stored as epoch milliseconds; a missing date leaves
                // the field unset.
                incomingMail.setReceivedDate(message.receivedDateTime.toInstant().toEpochMilli());
            }
            if (propertyType.contains(MailProperty.SENT_DATE) && message.sentDateTime != null)
            {
                incomingMail.setSentDate(message.sentDateTime.toInstant().toEpochMilli());
            }
            if (propertyType.contains(MailProperty.ALL_HEADERS))
            {
                // Keys are lower-cased header names. A name that appears more than once, such as
                // Received, keeps only its last value, because later puts overwrite earlier ones.
                HashMap<String, String> headersMap = new HashMap<>();
                Enumeration<Header> all = headers.getAllHeaders();
                while (all.hasMoreElements())
                {
                    Header header = all.nextElement();
                    headersMap.put(header.getName().toLowerCase(), header.getValue());
                }
                incomingMail.setAllHeaders(headersMap);
            }
            if (propertyType.contains(MailProperty.MAILSIZE))
            {
                // No size property gives 0. A value that is not a whole number makes
                // Integer.valueOf throw NumberFormatException, which is not wrapped in
                // FetcherException.
                String size = getExtendedProperty(message, 0x0E08);
                incomingMail.setMailSize(size == null ? 0 : Integer.valueOf(size.trim()));
            }
            logger.log(Level.INFO, "Graph mail {0} from {1} : {2}", new Object[] {incomingMail.getMessageId(), incomingMail.getFromAddress(), incomingMail.subject});
        }
        else if (propertyType == PropertyType.OTHER_PROPERTIES)
        {
            if (propertyType.contains(MailProperty.XMAILER))
            {
                incomingMail.xMailer = getHeader(headers, "X-Mailer");
            }
            if (propertyType.contains(MailProperty.XCOMMENTS))
            {
                incomingMail.xComments = getHeader(headers, "X-Comments");
            }
            if (propertyType.contains(MailProperty.XCOMMENTS2))
            {
                incomingMail.xComments2 = getHeader(headers, "X-Comments2");
            }
            if (propertyType.contains(MailProperty.XPRIORITY))
            {
                incomingMail.xPriority = getHeader(headers, "X-Priority");
            }
            // A missing body or content leaves all body fields untouched.
            if (propertyType.contains(MailProperty.MAILCONTENT) && message.body != null && message.body.content != null)
            {
                String content = message.body.content;
                // Only one of hasHtml and hasTxt is set. The other form of the body is derived
                // through MailAPI: plain text from HTML, or HTML from plain text.
                if (message.body.contentType == BodyType.HTML)
                {
                    incomingMail.hasHtml = true;
                    incomingMail.htmlContent = content;
                    incomingMail.plainTextContent = mailAPI.retrievePlaincontent(content);
                }
                else
                {
                    incomingMail.hasTxt = true;
                    incomingMail.plainTextContent = content;
                    incomingMail.htmlContent = mailAPI.replaceTxtToHtml(content);
                }
            }
            if (propertyType.contains(MailProperty.ATTACHMENT) || propertyType.contains(MailProperty.INLINE))
            {
                try
                {
                    extractAttachments(scheduleBean, incomingMail, message);
                }
                catch (FetcherException fetcherException)
                {
                    // FetcherException passes through unchanged and anything else is wrapped, so
                    // callers see only FetcherException from attachment handling.
                    throw fetcherException;
                }
                catch (Exception ex)
                {
                    throw new FetcherException("Exception while extracting attachments and inline images", ex);
                }
            }
            // Runs on every OTHER pass, whether or not the body was requested.
            mailAPI.handlePlainTextMails(incomingMail);
        }
    }

    /**
     * File attachments come with their bytes in the message. An attached mail (item attachment) is
     * read as MIME from the attachment's $value and handled like an attached message/rfc822 part.
     */
    private void extractAttachments(MailScheduleBean scheduleBean, IncomingMail incomingMail, Message message) throws Exception
    {
        if (message.attachments == null)
        {
            return;
        }
        // Only the attachment page already on the message is read; no further pages are fetched.
        for (Attachment attachment : message.attachments.getCurrentPage())
        {
            // Attachments that are neither file nor item attachments are skipped.
            if (attachment instanceof FileAttachment)
            {
                FileAttachment file = (FileAttachment) attachment;
                // Missing contentBytes give an empty stream rather than a null one.
                BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(file.contentBytes == null ? new byte[0] : file.contentBytes));
                // An inline file is never added as an attachment. It goes to the inline images
                // when INLINE is requested and is dropped otherwise.
                if (Boolean.TRUE.equals(file.isInline))
                {
                    if (incomingMail.propertyType.contains(MailProperty.INLINE))
                    {
                        // The content id gets a "cid:" prefix, e.g. "img1" becomes "cid:img1", the
                        // form HTML bodies use to reference inline parts.
                        incomingMail.addInlineImage(file.name, "cid:" + file.contentId, bis, file.contentType);
                    }
                }
                else if (incomingMail.propertyType.contains(MailProperty.ATTACHMENT))
                {
                    incomingMail.addAttachment(file.name, bis, false);
                }
            }
            else if (attachment instanceof ItemAttachment && incomingMail.propertyType.contains(MailProperty.ATTACHMENT))
            {
                // The raw MIME of the attached mail is fetched from the attachment's $value over
                // the connection's Graph client. A failure here is outside the try below, so it
                // stops extraction and reaches the caller wrapped as FetcherException.
                InputStream in = scheduleBean.getConnectionMap().getGraphClientObject()
                        .customRequest("/me/messages/" + message.id + "/attachments/" + attachment.id + "/$value", InputStream.class)
                        .buildRequest().get();
                MimeBodyPart part = new MimeBodyPart();
                // Wrapped in a message/rfc822 part with attachment disposition, so
                // ProcessMailMessage treats it as an attached mail.
                part.setContent(new MimeMessage(Session.getInstance(new Properties()), in), "message/rfc822");
                part.setHeader("Content-Type", "message/rfc822");
                part.setDisposition(Part.ATTACHMENT);
                try
                {
                    ProcessMailMessage.getInstance().processMailContent(incomingMail, part);
                }
                catch (Exception ex)
                {
                    // As in the multipart loop of ProcessMailMessage: an attached mail that cannot be read is logged and the
                    // outer mail goes on.
                    logger.log(Level.WARNING, "Attached mail " + attachment.name + " could not be processed", ex);
                }
            }
        }
    }

    private InternetHeaders getTransportHeaders(Message message) throws FetcherException
    {
        // A missing property is parsed as empty text, giving an InternetHeaders with no headers.
        String text = getExtendedProperty(message, 0x007D);
        try
        {
            return new InternetHeaders(new ByteArrayInputStream((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        }
        catch (MessagingException e)
        {
            // Parse errors are wrapped, so the loader fails with FetcherException.
            throw new FetcherException("Exception while reading the transport headers", e);
        }
    }

    /** The value of the single-value extended property with this tag (ids read like "String 0x7d"). */
    private String getExtendedProperty(Message message, int tag)
    {
        if (message.singleValueExtendedProperties != null)
        {
            for (SingleValueLegacyExtendedProperty property : message.singleValueExtendedProperties.getCurrentPage())
            {
                // Compares the number after the first space: "String 0x7d" decodes to 0x7d and
                // matches tag 0x007D. Text after the space that is not a number makes
                // Integer.decode throw NumberFormatException. The first match wins; no match, or
                // no properties, gives null.
                if (property.id != null && property.id.contains(" ") && Integer.decode(property.id.substring(property.id.indexOf(' ') + 1)) == tag)
                {
                    return property.value;
                }
            }
        }
        return null;
    }

    /** The first non-empty value of the header, unfolded, or null. */
    private String getHeader(InternetHeaders headers, String name)
    {
        String[] values = headers.getHeader(name);
        for (String value : values == null ? new String[0] : values)
        {
            // Blank values are skipped, so an empty first occurrence does not hide a later filled
            // one; unfold joins folded lines.
            if (!value.trim().isEmpty())
            {
                return MimeUtility.unfold(value);
            }
        }
        return null;
    }

    /** Lower-cased bare addresses joined with ",", as the EWS loader gives them; null when there are none. */
    private String getAddresses(List<Recipient> recipients)
    {
        if (recipients == null || recipients.isEmpty())
        {
            return null;
        }
        // Recipients without an address are dropped, so a list with none usable gives an empty
        // string rather than null. Two recipients give their lower-cased, trimmed addresses
        // separated by a bare comma.
        return recipients.stream().filter(r -> r.emailAddress != null && r.emailAddress.address != null)
                .map(r -> r.emailAddress.address.toLowerCase().trim()).collect(Collectors.joining(","));
    }
}
