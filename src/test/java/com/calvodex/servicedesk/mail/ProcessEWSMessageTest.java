/*
 * Feeds raw MIME text into the EWS replacement server, reads it back through the EWS Java client
 * as an EmailMessage, and runs it through MailPropertyLoader the way MailParsingTest does for a
 * MimeMessage. load carries every test: it adds one mail, finds it with its MIME content, builds
 * the IncomingMail from the bound message plus that content, applies the processing mode and
 * deletes the item again. The tests compare addresses, headers, bodies, attachment lists and
 * inline maps across the three processing modes.
 */
package com.calvodex.servicedesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.replacement.ews.EwsReplacementServer;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailPropertyLoader;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ProcessEWSMessage on EmailMessages bound through the real client from the EWS replacement server,
 * as EwsMailFetcher hands them over without MIME processing.
 */
public class ProcessEWSMessageTest
{
    /**
     * Prepended to every mail by load, so the raw text passed in starts with the remaining
     * headers; its Date is what getSentDate is checked against.
     */
    static final String HEAD = "From: \"Ann\" <Ann@Example.com>\nTo: support@servicedesk.local\nDate: Mon, 14 Dec 2026 10:00:00 +0000\nMIME-Version: 1.0\n";
    static EwsReplacementServer ews;
    static ExchangeService service;

    @BeforeAll
    static void start() throws Exception
    {
        // The client URL is built from getPort(), so it follows whichever port the server reports.
        ews = EwsReplacementServer.start(0);
        service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        service.setCredentials(new WebCredentials("support", "support"));
        service.setUrl(new URI("http://127.0.0.1:" + ews.getPort() + "/EWS/Exchange.asmx"));
    }

    @AfterAll
    static void stop()
    {
        service.close();
        ews.stop();
    }

    static IncomingMail load(String raw, String msgConfig) throws Exception
    {
        ews.addMail("Inbox", (HEAD + raw).getBytes(StandardCharsets.UTF_8));
        // Only one item is requested; it is the new mail because every load deletes its item
        // before returning and nothing else adds to the Inbox.
        FindItemsResults<Item> found = service.findItems(WellKnownFolderName.Inbox, new ItemView(1));
        // MimeContent is not among the first-class properties, so it is asked for explicitly for
        // setEwsMimeContent below.
        service.loadPropertiesForItems(found, new PropertySet(BasePropertySet.FirstClassProperties, ItemSchema.MimeContent));
        Item item = found.getItems().get(0);
        IncomingMail mail = new IncomingMail(EmailMessage.bind(service, item.getId()));
        // The MIME bytes are decoded as UTF-8, matching how load encoded them.
        mail.setEwsMimeContent(new String(item.getMimeContent().getContent(), StandardCharsets.UTF_8));
        mail.processMsgFileConfig = msgConfig;
        MailScheduleBean bean = new MailScheduleBean();
        bean.setIncomingMail(mail);
        MailPropertyLoader.getInstance().loadProperties(bean);
        // Soft-deleting keeps the Inbox empty between calls; without it the next single-item
        // search could return an earlier mail.
        item.delete(DeleteMode.SoftDelete);
        return mail;
    }

    static String part(String type, String headers, String body)
    {
        return "--B\nContent-Type: " + type + "\n" + headers + "\n" + body + "\n";
    }

    @Test
    public void addressesHeadersAndBodies() throws Exception
    {
        IncomingMail mail = load("Cc: Carol <Carol@Example.com>\nBcc: Dave@Example.com\nReply-To: Help <Reply@Example.com>\n"
                + "Subject: =?UTF-8?B?VlBOIGvDtnB0?=\nMessage-ID: <e1@x>\nIn-Reply-To: <a@x>\nReferences: <r1@x>,\n <a@x>\nX-Priority: 1\n"
                + "Content-Type: multipart/alternative; boundary=B\n\n" + part("text/plain", "", "Plain")
                + part("text/html", "", "<p>Html &amp; <b>bold</b></p>") + "--B--\n", "processboth");
        // Addresses come back lower-cased and the sender name without its address.
        assertEquals("ann@example.com", mail.getFromAddress());
        assertEquals("Ann", mail.getSenderName());
        assertEquals("support@servicedesk.local", mail.getToAddress());
        assertEquals("carol@example.com", mail.getCcAddress());
        assertEquals("dave@example.com", mail.getBccAddress());
        assertEquals("reply@example.com", mail.getReplyAddress());
        assertEquals("VPN köpt", mail.subject);
        assertEquals("<e1@x>", mail.getMessageId());
        assertEquals("<a@x>", mail.getInReplyTo());
        assertEquals("<r1@x> <a@x>", mail.getReferencesHeader());
        // The Date header from HEAD as epoch milliseconds; it is given at +0000, so no zone offset
        // enters.
        assertEquals(1797242400000L, mail.getSentDate());
        // The check only needs some received date and a size above 300 bytes, which the headers
        // and two parts together exceed.
        assertTrue(mail.getReceivedDate() > 0 && mail.getMailSize() > 300);
        assertEquals("1", mail.xPriority);
        // Header names are looked up in lower case.
        assertTrue(mail.getAllHeaders().get("content-type").startsWith("multipart/alternative"));
        assertEquals("<p>Html &amp; <b>bold</b></p>", mail.htmlContent);
        // Here the plain text is derived from the HTML, tags dropped and &amp; unescaped, even
        // though the mail has its own plain part.
        assertEquals("Html & bold", mail.plainTextContent);

        mail = load("Subject: plain\nContent-Type: text/plain\n\nline <1>\nline 2\n", "processboth");
        // A plain-only mail gets HTML with angle brackets escaped and every newline, the final one
        // included, turned into <br>, unlike the MIME parse in MailParsingTest.
        assertEquals("line &lt;1&gt;<br>line 2<br>", mail.htmlContent);
    }

    @Test
    public void attachmentsInlineImagesAndForwardedMail() throws Exception
    {
        String forwarded = "From: Grace <grace@example.com>\nTo: frank@example.com\nSubject: Server down\n"
                + "Date: Sun, 13 Dec 2026 22:00:00 +0000\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=C\n\n--C\n"
                + "Content-Type: text/plain\n\nDown since 21:00.\n--C\nContent-Type: text/plain; name=log.txt\n"
                + "Content-Disposition: attachment; filename=log.txt\n\ndisk full\n--C--";
        String raw = "Subject: att\nContent-Type: multipart/mixed; boundary=B\n\n"
                + part("multipart/related; boundary=R", "", "--R\nContent-Type: text/html\n\n<img src=\"cid:img1@x\">\n--R\n"
                        + "Content-Type: image/png\nContent-Transfer-Encoding: base64\nContent-ID: <img1@x>\n\niVBORw0K\n--R--")
                + part("application/pdf; name=a.pdf", "Content-Disposition: attachment; filename=a.pdf\n", "%PDF")
                + part("message/rfc822", "", forwarded) + "--B--\n";
        IncomingMail mail = load(raw, "processboth");
        // With processboth the list holds the top-level PDF, then the attachment taken out of the
        // forwarded mail, then the forwarded mail itself as its subject plus .eml.
        assertEquals(List.of("a.pdf", "log.txt", "Server down.eml"), mail.attachmentList);
        assertEquals(List.of("cid:img1@x"), List.copyOf(mail.inlineCidVsFileNameMap.keySet()));
        assertTrue(mail.hasAttachments && mail.hasInline);
        // The forwarded mail is also written into the HTML between the Forwarded Mail and End of
        // Forwarded Mail markers, its sender after "From :" and two spaces.
        assertTrue(mail.htmlContent.contains("Forwarded Mail") && mail.htmlContent.contains("From :  grace@example.com")
                && mail.htmlContent.contains("Down since 21:00.") && mail.htmlContent.contains("End of Forwarded Mail"));

        mail = load(raw, "processattachmentalone");
        // processattachmentalone keeps the .eml but neither pulls log.txt out of it nor writes its
        // text into the body.
        assertEquals(List.of("a.pdf", "Server down.eml"), mail.attachmentList);
        assertFalse(mail.htmlContent.contains("Forwarded Mail"));
        mail = load(raw, "processcontentalone");
        // processcontentalone pulls log.txt out of the forwarded mail and drops the .eml.
        assertEquals(List.of("a.pdf", "log.txt"), mail.attachmentList);

        // an attached draft: no sender and no From
        mail = load("Subject: draft\nContent-Type: multipart/mixed; boundary=B\n\n" + part("text/plain", "", "See the draft.")
                + part("message/rfc822", "", "To: frank@example.com\nSubject: Unsent\nContent-Type: text/plain\n\nDraft text") + "--B--\n", "processboth");
        // A forwarded mail with no From is still written into the body and named after its
        // subject.
        assertTrue(mail.htmlContent.contains("Forwarded Mail") && mail.htmlContent.contains("Draft text"));
        assertEquals(List.of("Unsent.eml"), mail.attachmentList);
    }

    @Test
    public void signedAndOctetStreamInlineMailsGoThroughMime() throws Exception
    {
        IncomingMail mail = load("Subject: signed\nContent-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; boundary=B\n\n"
                + part("text/plain", "", "Reset my password.")
                + part("application/pkcs7-signature; name=smime.p7s", "Content-Disposition: attachment; filename=smime.p7s\n", "MIIB")
                + "--B--\n", "processboth");
        // The plain text comes from the signed body part.
        assertEquals("Reset my password.", mail.plainTextContent);
        assertFalse(mail.attachmentList.contains("smime.p7m"));

        mail = load("Subject: octet\nContent-Type: multipart/related; boundary=B\n\n" + part("text/html", "", "<img src=\"cid:o1@x\">")
                + part("application/octet-stream; name=pic.png", "Content-ID: <o1@x>\nContent-Disposition: inline; filename=pic.png\n", "data")
                + "--B--\n", "processboth");
        // through MIME a non-image part is kept as an attachment, where the EWS path would take it inline
        assertEquals(List.of("pic.png"), mail.attachmentList);
        // No cid entry is made, since the part went to the attachment list instead.
        assertTrue(mail.inlineCidVsFileNameMap.isEmpty());
    }
}
