/*
 * Builds MIME messages from literal text, wraps each in an IncomingMail with a processing mode and
 * an attachment size limit, and runs it through MailPropertyLoader via a MailScheduleBean, then
 * checks the fields the load filled in. The parse helper carries every test; its shorter overload
 * uses processboth and a limit of 1 << 20 = 1,048,576 bytes. part builds one section under the
 * boundary B, so each multipart body is a chain of part calls closed by "--B--".
 */
package com.calvodex.servicedesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailPropertyLoader;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * Job 2: headers, bodies, attachments, inline images and forwarded mails, parsed through ProcessMailMessage.
 */
public class MailParsingTest
{
    static final String HEAD = "From: \"Ann\" <Ann@Example.com>\nTo: support@servicedesk.local\nMessage-ID: <p1@x>\nMIME-Version: 1.0\n";
    /**
     * Attached as eicar.com, this content is expected to be reported in avScanDetails rather than
     * listed as an attachment.
     */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    static IncomingMail parse(String raw, String msgConfig, long maxBytes) throws Exception
    {
        // ISO-8859-1 turns each char below 256 into exactly one byte, so literal characters such
        // as ü and ß reach the parser as the single bytes that a Latin-1 or windows-1252 charset
        // header declares.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)));
        IncomingMail mail = new IncomingMail(message);
        // Mode and size limit are set on the mail before the bean is loaded, and the tests that
        // vary them expect different results, so the load reads them.
        mail.processMsgFileConfig = msgConfig;
        mail.maxAttachmentSizeInBytes = maxBytes;
        MailScheduleBean bean = new MailScheduleBean();
        bean.setIncomingMail(mail);
        MailPropertyLoader.getInstance().loadProperties(bean);
        return mail;
    }

    static IncomingMail parse(String raw) throws Exception
    {
        return parse(raw, "processboth", 1 << 20);
    }

    static String part(String type, String headers, String body)
    {
        // Each part starts with its boundary line and Content-Type, then any extra headers, which
        // must end in a newline, then the blank line that opens the body.
        return "--B\nContent-Type: " + type + "\n" + headers + "\n" + body + "\n";
    }

    @Test
    public void headersAndBodies() throws Exception
    {
        IncomingMail mail = parse(HEAD + "Subject: Re: =?UTF-8?B?w6lsw6hWZQ==?= =?ISO-8859-1?Q?caf=E9?=\nIn-Reply-To:\n <a@x>\n"
                + "References: <r1@x>,\n <a@x>\nContent-Type: text/plain; charset=ISO-8859-1\nContent-Transfer-Encoding: quoted-printable\n\nCaf=E9 <b>x</b>\nline2\n");
        // The address comes back lower-cased and the display name without its quotes.
        assertEquals("ann@example.com", mail.getFromAddress());
        assertEquals("Ann", mail.getSenderName());
        // Adjacent encoded words are joined with no space between them, as RFC 2047 requires,
        // while the space after "Re:" stays.
        assertEquals("Re: élèVecafé", mail.subject);
        assertEquals("<a@x>", mail.getInReplyTo().trim());
        // The folded, comma-separated References header comes back as ids separated by single
        // spaces.
        assertEquals("<r1@x> <a@x>", mail.getReferencesHeader());
        assertEquals("Café <b>x</b>\nline2", mail.plainTextContent);
        // HTML built from a plain-only mail escapes angle brackets and turns each inner newline
        // into <br>, with none for the final newline; the replace accepts é either as the raw
        // character or as an entity.
        assertEquals("Café &lt;b&gt;x&lt;/b&gt;<br>line2", mail.htmlContent.replace("&eacute;", "é"));

        assertEquals("שלום", parse(HEAD + "Subject: =?ISO-8859-8-I?B?+ezl7Q==?=\n\nx\n").subject);
        mail = parse(HEAD + "Subject: h\nContent-Type: text/html; charset=windows-1252\n\n<html><body><p>Gr\u00fc\u00dfe &amp; more</p>two</body></html>\n");
        // For an HTML-only mail the plain text drops tags, unescapes &amp; and puts a newline
        // where the paragraph closes.
        assertEquals("Grüße & more\ntwo", mail.plainTextContent);
        assertTrue(mail.htmlContent.contains("<p>Grüße &amp; more</p>"));

        mail = parse(HEAD + "Subject: alt\nContent-Type: multipart/alternative; boundary=B\n\n"
                + part("text/plain; charset=UTF-8", "Content-Transfer-Encoding: base64\n", "UGzDpGluIHRleHQ=")
                + part("text/html; charset=UTF-8", "", "<div>Html text</div>") + "--B--\n");
        // In an alternative block each form comes from its own part, the base64 plain part being
        // decoded with its UTF-8 charset.
        assertEquals("Pläin text", mail.plainTextContent);
        assertEquals("<div>Html text</div>", mail.htmlContent);
    }

    @Test
    public void attachmentsAndInlineImages() throws Exception
    {
        String png = "Content-Transfer-Encoding: base64\n";
        // The 8-byte limit passed last lets the 3-byte text attachments through and strips the
        // 10-byte big.bin.
        IncomingMail mail = parse(HEAD + "Subject: att\nContent-Type: multipart/mixed; boundary=B\n\n"
                + part("text/html", "", "<img src=\"cid:img1@x\"><img src=\"logo.png\">")
                + part("image/png", png + "Content-ID: <img1@x>\n", "iVBORw0K")
                + part("image/png", png + "Content-ID: <img2@x>\nContent-Location: logo.png\n", "iVBORw0K")
                + part("text/plain; name=\"../a:b?.txt\"", "Content-Disposition: attachment; filename=\"../a:b?.txt\"\n", "one")
                + part("text/plain", "Content-Disposition: attachment; filename=\"a_b_.txt\"\n", "two")
                + part("application/octet-stream", "Content-Disposition: attachment; filename=\"big.bin\"\n", "0123456789")
                + part("application/octet-stream", "Content-Disposition: attachment; filename=\"eicar.com\"\n", EICAR)
                + "--B--\n", "processboth", 8);
        // Only the two text attachments are listed: big.bin is stripped for size and eicar.com
        // goes to avScanDetails.
        assertEquals(2, mail.attachmentList.size());
        assertEquals("a_b_.txt", mail.attachmentList.get(0));
        // Both file names end up as the same name, so the second one listed gets an underscore and
        // a number before its extension.
        assertTrue(mail.attachmentList.get(1).matches("a_b__\\d+\\.txt"));
        assertTrue(mail.getStrippedAttachmentMap("SIZE_EXCEEDED").containsKey("big.bin"));
        assertTrue(mail.avScanDetails.containsKey("eicar.com"));
        // An image referenced by cid is keyed by its cid: reference and stored under a generated
        // .png name; one matched by Content-Location keeps that name as both key and value.
        assertTrue(mail.inlineCidVsFileNameMap.get("cid:img1@x").endsWith(".png"));
        assertEquals("logo.png", mail.inlineCidVsFileNameMap.get("logo.png"));
        assertTrue(mail.hasAttachments && mail.hasInline);
    }

    @Test
    public void forwardedMessage() throws Exception
    {
        String raw = HEAD + "Subject: fwd\nContent-Type: multipart/mixed; boundary=B\n\n" + part("text/plain", "", "see below")
                + part("message/rfc822", "Content-Disposition: attachment\n", "From: old@x\nSubject: Old issue\nDate: Mon, 14 Dec 2026 10:00:00 +0000\n\nold body")
                + "--B--\n";
        IncomingMail both = parse(raw);
        // The attached message/rfc822 part is saved under its subject plus .eml.
        assertEquals("Old issue.eml", both.attachmentList.get(0));
        assertTrue(both.plainTextContent.contains("Forwarded Mail") && both.plainTextContent.contains("old body"));
        // processcontentalone puts the forwarded text in the body and adds no attachment;
        // processattachmentalone does the reverse.
        IncomingMail contentOnly = parse(raw, "processcontentalone", 1 << 20);
        assertTrue(contentOnly.attachmentList.isEmpty() && contentOnly.plainTextContent.contains("old body"));
        IncomingMail attachmentOnly = parse(raw, "processattachmentalone", 1 << 20);
        assertFalse(attachmentOnly.plainTextContent.contains("old body"));
        assertEquals(1, attachmentOnly.attachmentList.size());

        // the forwarded mail's alternative block has only a plain text
        IncomingMail twoBlocks = parse(HEAD + "Subject: two\nContent-Type: multipart/mixed; boundary=B\n\n"
                + part("multipart/alternative; boundary=A", "", "--A\nContent-Type: text/plain\n\nfirst plain\n--A\nContent-Type: text/html\n\n<p>first html</p>\n--A--")
                + part("message/rfc822", "", "From: old@x\nSubject: Older\nContent-Type: multipart/alternative; boundary=C\n\n--C\nContent-Type: text/plain\n\nsecond plain\n--C--")
                + "--B--\n");
        // indexOf equals lastIndexOf only when the text occurs at most once, so the outer
        // alternative's HTML must not be repeated when the second block follows.
        assertEquals(twoBlocks.htmlContent.indexOf("first html"), twoBlocks.htmlContent.lastIndexOf("first html"));
        // The forwarded alternative that has only plain text still contributes its text to the
        // HTML.
        assertTrue(twoBlocks.htmlContent.contains("second plain"));
    }
}
