/*
 * Singleton helper used while handling each mail. It parses MIME text back into a MimeMessage,
 * normalises addresses, and converts between plain text and HTML. It also checks attachment
 * streams for the test signature and the size limit without consuming them. Failures are written
 * to the MailFetchingLog table, and admins get notices that are guarded against repeats: the
 * connectivity notice uses a counter kept in MailFetcher, and the quota notice uses a flag on this
 * instance that clearOutofQuotaFlag resets.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.Attachment;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Mail helpers shared by the fetchers and the loaders: address and MIME decoding, body conversion,
 * attachment checks, the mail log and the notifications about fetching problems.
 */
public class MailAPI
{
    private static Logger logger = Logger.getLogger(MailAPI.class.getName());
    private static MailAPI instance = new MailAPI();
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /**
     * Because this flag is on the singleton, every caller in the JVM shares it until
     * clearOutofQuotaFlag runs.
     */
    private boolean outOfQuotaNotified = false;

    public static MailAPI getInstance()
    {
        return instance;
    }

    public MimeMessage getMimeMessageFromMimeContent(String mime)
    {
        try
        {
            // The text is re-encoded as UTF-8 and parsed with an empty Session. Any exception,
            // including a NullPointerException for a null argument, returns null, so callers must
            // check for null.
            return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Cannot parse the MIME content: {0}", ex.getMessage());
            return null;
        }
    }

    public boolean canCheckReferencesAgainstNotification()
    {
        // A missing setting counts as true, and any value other than "true" (ignoring case)
        // disables the check.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("CHECK_REFERENCES", "EMAIL_PROCESSING", "true"));
    }

    public JSONObject mapToJSONObject(Map<String, ?> map)
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet())
        {
            Object value = entry.getValue();
            // Nested maps become JSON objects and strings pass through unchanged. Every other
            // value, including numbers and null, is written as the literal "stream", so numbers
            // are not kept.
            json.put(entry.getKey(), value instanceof Map ? new JSONObject((Map<?, ?>) value) : value instanceof String ? value : "stream");
        }
        return json;
    }

    public boolean isDebuggerEnabled()
    {
        // This is true only while FINE or a finer level is loggable for this class's logger, so it
        // follows the logging configuration at run time.
        return logger.isLoggable(Level.FINE);
    }

    public String replaceSpecialCharactersForMailAttachments(String fileName, boolean isEml)
    {
        // Replaces : * ? " < > | and control characters with _, then trims the result; slashes are
        // kept. With isEml, ".eml" is appended even if the name already ends with it.
        String name = fileName.replaceAll("[:*?\"<>|\\p{Cntrl}]", "_").trim();
        return isEml ? name + ".eml" : name;
    }

    public String getNanoTimedFileName(String fileName)
    {
        int dot = fileName.lastIndexOf('.');
        // Inserts the nanoTime before the last dot, so "a.pdf" becomes "a_<nanos>.pdf". With no
        // dot, or a leading dot as in ".env" (dot == 0), the suffix goes at the end instead.
        return dot > 0 ? fileName.substring(0, dot) + "_" + System.nanoTime() + fileName.substring(dot) : fileName + "_" + System.nanoTime();
    }

    /**
     * Checks the start of the file for the EICAR test signature, leaving the stream unread.
     */
    public boolean isVirusDetected(String fileName, BufferedInputStream bis, IncomingMail mail)
    {
        try
        {
            byte[] head = new byte[128];
            // The mark allows one byte more than the read can take, so reset returns to the start
            // and the caller can still read the whole attachment.
            bis.mark(head.length + 1);
            // For a file shorter than 128 bytes this returns fewer bytes, and only those n bytes
            // are compared.
            int n = bis.readNBytes(head, 0, head.length);
            bis.reset();
            // ISO-8859-1 maps each byte to exactly one char, so this compares byte for byte.
            if (new String(head, 0, n, StandardCharsets.ISO_8859_1).startsWith(EICAR))
            {
                mail.avScanDetails.put(fileName, "EICAR-Test-File");
                mail.putInStrippedAttachmentMap("VIRUS", fileName, "EICAR-Test-File");
                return true;
            }
        }
        catch (Exception ex)
        {
            // A read or reset failure is logged and reported as no detection.
            logger.log(Level.WARNING, "Virus check failed for " + fileName, ex);
        }
        return false;
    }

    /**
     * Refuses a file larger than the mail's attachment size limit, leaving the stream unread.
     */
    public boolean isValidAttachment(String originalName, String fileName, BufferedInputStream bis, IncomingMail mail)
    {
        try
        {
            long limit = mail.maxAttachmentSizeInBytes;
            // The loop below reads at most limit + 1 bytes, so this mark is large enough for the
            // reset to succeed.
            bis.mark((int) limit + 1);
            byte[] buf = new byte[8192];
            long size = 0;
            int n;
            // Each read asks for at most limit + 1 - size bytes, so size never passes limit + 1.
            // Example: with limit 5 and a 7-byte file, the first read asks for min(8192, 6) = 6
            // bytes, size becomes 6, the loop ends, and 6 > 5 refuses the file.
            while (size <= limit && (n = bis.read(buf, 0, (int) Math.min(buf.length, limit + 1 - size))) > 0)
            {
                size += n;
            }
            bis.reset();
            if (size > limit)
            {
                logger.log(Level.INFO, "Attachment {0} exceeds {1} MB, dropped", new Object[]{originalName, mail.maxAttachmentSizeInMB});
                mail.putInStrippedAttachmentMap("SIZE_EXCEEDED", fileName, originalName);
                return false;
            }
            return true;
        }
        catch (Exception ex)
        {
            // Any exception, including a failed reset, rejects the attachment without adding it to
            // the stripped map.
            logger.log(Level.WARNING, "Cannot read attachment " + originalName, ex);
            return false;
        }
    }

    public String addressToString(Address[] addrs)
    {
        StringBuilder sb = new StringBuilder();
        for (Address a : addrs)
        {
            String s = a instanceof InternetAddress ? ((InternetAddress) a).getAddress() : a.toString();
            if (s != null)
            {
                sb.append(sb.length() > 0 ? "," : "").append(s.toLowerCase().trim());
            }
        }
        return sb.toString();
    }

    public String decodeMime(String s) throws UnsupportedEncodingException
    {
        return MimeUtility.decodeText(s);
    }

    public String replaceTxtToHtml(String text)
    {
        // null gives an empty string, and both \r\n and \n become <br>.
        return text == null ? "" : text.replaceAll("\r?\n", "<br>");
    }

    public String retrievePlaincontent(String html)
    {
        if (html == null)
        {
            return "";
        }
        // Style, script and head elements are removed together with their contents first, so their
        // text never reaches the result. The backreference makes each element end only at its own
        // closing tag.
        String text = html.replaceAll("(?is)<(style|script|head)[^>]*>.*?</\\1>", "");
        // Block endings become newlines before all other tags are stripped. Entities are decoded
        // last, so escaped text such as &lt;b&gt; is kept as literal text instead of being removed
        // as a tag.
        text = text.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</tr>|</h[1-6]>", "\n").replaceAll("(?s)<[^>]*>", "");
        return StringEscapeUtils.unescapeHtml4(text).trim();
    }

    /**
     * For a text-only mail the HTML body is rebuilt from the escaped plain text.
     */
    public void handlePlainTextMails(IncomingMail mail)
    {
        // Only mails that have text and no HTML are changed; an existing HTML body is left
        // untouched.
        if (mail.hasTxt && !mail.hasHtml)
        {
            // The text is escaped first and <br> added after, because the reverse order would
            // escape the inserted tags.
            mail.htmlContent = replaceTxtToHtml(handlePlainTextMails(mail.plainTextContent));
        }
    }

    public String handlePlainTextMails(String content)
    {
        return StringEscapeUtils.escapeHtml4(content);
    }

    public static boolean isSignedMail(IncomingMail mail, EmailMessage msg)
    {
        // Reads the lower-case "content-type" key from the mail's header map. A missing header
        // becomes an empty string, which gives false.
        String contentType = mail.getAllHeaders().get("content-type");
        contentType = contentType == null ? "" : contentType.toLowerCase();
        return contentType.contains("multipart/signed") || contentType.contains("pkcs7-mime");
    }

    public static boolean hasOctetStreamInlineAttachment(EmailMessage msg)
    {
        try
        {
            for (Attachment attachment : msg.getAttachments())
            {
                // Returns true at the first inline attachment declared as
                // application/octet-stream, compared without regard to case.
                if (attachment.getIsInline() && "application/octet-stream".equalsIgnoreCase(attachment.getContentType()))
                {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            // If the attachments cannot be read, the failure is logged and the method reports that
            // none was found.
            logger.log(Level.INFO, "Cannot read the attachments: {0}", ex.getMessage());
        }
        return false;
    }

    /**
     * Writes one entry to the mail log (table MailFetchingLog), with the mail's details when known.
     */
    public void populateMailLog(MailException e)
    {
        try
        {
            // Only a FetcherException carries a mail, so any other MailException is logged with an
            // empty MAILDETAILS column.
            IncomingMail mail = e instanceof FetcherException ? ((FetcherException) e).incomingMail : null;
            Row row = new Row("MailFetchingLog");
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            row.set("LOGTIME", System.currentTimeMillis());
            // When there is a cause, the text of the root exception follows the message on a new
            // line.
            row.set("MESSAGE", e.getMessage() + (e.getCause() != null ? "\n" + MailUtilities.getRootException(e) : ""));
            row.set("MAILDETAILS", mail == null ? "" : mail.getBasicDetails());
            WritableDataObject dobj = new WritableDataObject();
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        }
        catch (Exception ex)
        {
            // Failures while writing the log are swallowed, so recording one error never raises
            // another.
            logger.log(Level.WARNING, "Cannot write the mail log", ex);
        }
    }

    /**
     * Notifies the administrators on the first failed connection after a successful one.
     */
    public void notifyConnectivityIssue()
    {
        // The counter lives in MailFetcher and goes up on every failure. Only the call that finds
        // null or 0 sends a notice, so the notice is sent again only after the counter is set back
        // to 0 or null.
        Long retries = MailFetcher.getConnectivityRetryValue();
        retries = retries == null ? 0L : retries;
        MailFetcher.setConnectivityRetryValue(retries + 1);
        if (retries == 0L)
        {
            notifyAdmins("ERROR : Unable to connect to the incoming mail server",
                    "Mail fetching could not connect to the incoming mail server. It will be retried on the next schedule.<br>"
                            + "Please check the settings in Admin >> Mail Server Settings.");
        }
    }

    public void notifyOutOfQuota(FetcherException e)
    {
        // Only the first call after start-up, or after clearOutofQuotaFlag, sends a notice; later
        // calls do nothing.
        if (!outOfQuotaNotified)
        {
            outOfQuotaNotified = true;
            notifyAdmins("ERROR : Recoverable Items folder out of quota", e.getMessage());
        }
    }

    private void notifyAdmins(String title, String html)
    {
        try
        {
            // A failed notification is only logged, so neither notifier passes the error on to its
            // caller.
            WorkOrderUtil.getInstance().notifySystemError(title, html);
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Cannot notify the administrators: " + title, ex);
        }
    }

    public void clearOutofQuotaFlag()
    {
        outOfQuotaNotified = false;
    }
}
