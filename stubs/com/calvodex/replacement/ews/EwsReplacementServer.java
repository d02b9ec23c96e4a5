// Stands in for an Exchange (EWS) server: answers the SOAP requests the ews-java-api client sends
// for mail fetching, from a mailbox held in memory and loaded from .eml files.
package com.calvodex.replacement.ews;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Mailbox folders: msgfolderroot, Inbox, the recoverable-items "Deletions" folder (where DeleteItem
 * puts items, as SoftDelete does) and any folder named by addMail or addFolder.
 * Started by hand: {@code EwsReplacementServer <port> [<folder>=]<file.eml> ... [<folder>=]}.
 */
public class EwsReplacementServer
{
    private static Logger logger = Logger.getLogger(EwsReplacementServer.class.getName());
    private static final Session SESSION = Session.getInstance(new Properties());
    /**
     * Every answer carries this fixed ServerVersionInfo, and the SOAP header of a request is never
     * read, so RequestServerVersion and impersonation change nothing here, unlike Exchange, which
     * reports its own version and acts on the impersonated mailbox.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">"
            + "<s:Header><t:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\" Version=\"Exchange2010_SP2\"/></s:Header><s:Body>";
    // Properties a FindItem does not return even for AllProperties
    private static final Set<String> NOT_FOUND_BY_FIND = Set.of("item:Body", "item:Attachments", "item:InternetMessageHeaders");

    private final List<Box> boxes = new ArrayList<Box>();
    private final Map<String, Mail> items = new HashMap<String, Mail>();
    private final Map<String, Att> attachments = new HashMap<String, Att>();
    private int lastId;
    private long lastReceived;
    private HttpServer http;

    private static class Box
    {
        String id;
        String name;
        String wellKnown;
        List<Mail> mails = new ArrayList<Mail>();
    }

    private static class Mail
    {
        String id;
        int changeKey = 1;
        Box box;
        byte[] mime;
        MimeMessage msg;
        Date received;
        boolean read;
        String html;
        String text;
        String itemClass = "IPM.Note";
        List<Att> atts = new ArrayList<Att>();
    }

    private static class Att
    {
        String id;
        String name;
        String type;
        String cid;
        boolean inline;
        byte[] content;
        Mail item;
    }

    private static class Shape
    {
        boolean all;
        boolean find;
        Set<String> extra = new HashSet<String>();

        boolean want(String uri)
        {
            return extra.contains(uri) || all && !"item:MimeContent".equals(uri) && !(find && NOT_FOUND_BY_FIND.contains(uri));
        }
    }

    public static void main(String[] args) throws Exception
    {
        EwsReplacementServer server = start(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++)
        {
            int eq = args[i].indexOf('=');
            String folder = eq < 0 ? "Inbox" : args[i].substring(0, eq);
            String file = args[i].substring(eq + 1);
            if (file.isEmpty())
            {
                server.addFolder(folder);
            }
            else
            {
                server.addMail(folder, Files.readAllBytes(Paths.get(file)));
            }
        }
        logger.log(Level.INFO, "EWS replacement on http://127.0.0.1:{0}/EWS/Exchange.asmx", String.valueOf(server.getPort()));
    }

    public static EwsReplacementServer start(int port) throws IOException
    {
        EwsReplacementServer server = new EwsReplacementServer();
        server.box("Top of Information Store", "msgfolderroot");
        server.box("Inbox", "inbox");
        server.box("Deletions", "recoverableitemsdeletions");
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The one context at "/" answers a request on any path and checks no credentials, unlike
        // Exchange, which rejects a request without valid credentials with HTTP 401.
        server.http.createContext("/", server::handle);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();
        return server;
    }

    public void stop()
    {
        http.stop(0);
    }

    /** The port listened on (start(0) takes a free one). */
    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public synchronized void addFolder(String name)
    {
        if (find(name) == null)
        {
            box(name, null);
        }
    }

    /** Delivers a mail into the named folder (created when missing), as received now. */
    public synchronized void addMail(String folder, byte[] mime) throws MessagingException, IOException
    {
        addFolder(folder);
        Mail m = parse(mime);
        m.id = "I" + (++lastId);
        lastReceived = Math.max(System.currentTimeMillis(), lastReceived + 1);
        m.received = new Date(lastReceived);
        for (Att a : m.atts)
        {
            if (a.item != null)
            {
                a.item.received = m.received; // a forwarded mail without a Date header is sent "now" too
            }
        }
        items.put(m.id, m);
        moveTo(m, find(folder));
    }

    /** Number of items in the named folder ("Deletions" holds the soft-deleted ones). */
    public synchronized int count(String folder)
    {
        return find(folder).mails.size();
    }

    private Box box(String name, String wellKnown)
    {
        Box b = new Box();
        b.id = "F" + (++lastId);
        b.name = name;
        b.wellKnown = wellKnown;
        boxes.add(b);
        return b;
    }

    private Box find(String name)
    {
        for (Box b : boxes)
        {
            if (b.name.equalsIgnoreCase(name))
            {
                return b;
            }
        }
        return null;
    }

    private static void moveTo(Mail m, Box to)
    {
        if (m.box != null)
        {
            m.box.mails.remove(m);
        }
        m.box = to;
        to.mails.add(m);
    }

    private Mail parse(byte[] mime) throws MessagingException, IOException
    {
        Mail m = new Mail();
        m.mime = mime;
        m.msg = new MimeMessage(SESSION, new ByteArrayInputStream(mime));
        try
        {
            walk(m.msg, m);
        }
        catch (MessagingException ex)
        {
            logger.log(Level.INFO, "Mail kept with its MIME only, its structure cannot be read: {0}", ex.getMessage());
        }
        if (m.msg.isMimeType("multipart/signed"))
        {
            // Exchange keeps a clear-signed mail as one smime.p7m attachment holding the whole MIME
            m.atts.clear();
            Att a = attach(m, "smime.p7m", "multipart/signed");
            a.content = mime;
            m.itemClass = "IPM.Note.SMIME.MultipartSigned";
        }
        return m;
    }

    private void walk(Part p, Mail m) throws MessagingException, IOException
    {
        if (p.isMimeType("multipart/*"))
        {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++)
            {
                walk(mp.getBodyPart(i), m);
            }
            return;
        }
        String disposition = p.getDisposition();
        String name = p.getFileName();
        boolean attached = name != null || Part.ATTACHMENT.equalsIgnoreCase(disposition);
        if (!attached && p.isMimeType("text/html") && m.html == null)
        {
            m.html = String.valueOf(p.getContent());
        }
        else if (!attached && p.isMimeType("text/plain") && m.text == null)
        {
            m.text = String.valueOf(p.getContent());
        }
        else if (p.isMimeType("message/rfc822"))
        {
            Mail inner = parse(p.getInputStream().readAllBytes());
            attach(m, inner.msg.getSubject(), "message/rfc822").item = inner;
        }
        else
        {
            String type = new ContentType(p.getContentType()).getBaseType().toLowerCase();
            Att a = attach(m, name == null ? "ATT" + (m.atts.size() + 1) : MimeUtility.decodeText(name), type);
            a.content = p.getInputStream().readAllBytes();
            String cid = ((MimePart) p).getContentID();
            if (cid != null)
            {
                a.cid = cid.replaceAll("^<|>$", "");
                a.inline = !Part.ATTACHMENT.equalsIgnoreCase(disposition);
            }
        }
    }

    private Att attach(Mail m, String name, String type)
    {
        Att a = new Att();
        a.id = "A" + (++lastId);
        a.name = name;
        a.type = type;
        attachments.put(a.id, a);
        m.atts.add(a);
        return a;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] out;
        int status = 200;
        try (InputStream in = exchange.getRequestBody())
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = one(factory.newDocumentBuilder().parse(in).getDocumentElement(), "Body");
            out = answer(children(body).get(0)).getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "EWS request failed", e);
            status = 500;
            out = (HEAD + "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring></s:Fault></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized String answer(Element op) throws Exception
    {
        String name = op.getLocalName();
        logger.log(Level.FINE, "EWS {0}", name);
        StringBuilder sb = new StringBuilder();
        switch (name)
        {
            case "FindItem":
                findItem(op, sb);
                break;
            case "GetItem":
                Shape shape = shape(one(op, "ItemShape"), false);
                for (Element id : all(op, "ItemId"))
                {
                    Mail m = items.get(id.getAttribute("Id"));
                    if (ok(sb, name, m != null))
                    {
                        sb.append("<m:Items>");
                        item(sb, m, shape);
                        sb.append("</m:Items>");
                        end(sb, name);
                    }
                }
                break;
            case "UpdateItem":
                for (Element change : all(op, "ItemChange"))
                {
                    Mail m = items.get(one(change, "ItemId").getAttribute("Id"));
                    if (ok(sb, name, m != null))
                    {
                        for (Element set : all(change, "SetItemField"))
                        {
                            // Only a SetItemField on message:IsRead takes effect, and other set,
                            // append or delete changes and ConflictResolution are ignored, yet the
                            // change key still rises and Success is answered, while Exchange
                            // applies each change.
                            if ("message:IsRead".equals(one(set, "FieldURI").getAttribute("FieldURI")))
                            {
                                m.read = Boolean.parseBoolean(one(set, "IsRead").getTextContent().trim());
                            }
                        }
                        m.changeKey++;
                        sb.append("<m:Items><t:Message>").append(itemId(m)).append("</t:Message></m:Items>");
                        sb.append("<m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>");
                        end(sb, name);
                    }
                }
                break;
            case "DeleteItem":
                for (Element id : all(op, "ItemId"))
                {
                    Mail m = items.get(id.getAttribute("Id"));
                    if (ok(sb, name, m != null))
                    {
                        // The DeleteType attribute is not read, so every delete moves the item to
                        // the recoverable Deletions folder, while Exchange puts a
                        // MoveToDeletedItems delete in the Deleted Items folder.
                        moveTo(m, well("recoverableitemsdeletions"));
                        end(sb, name);
                    }
                }
                break;
            case "MoveItem":
                Box to = folder(children(one(op, "ToFolderId")).get(0));
                for (Element id : all(one(op, "ItemIds"), "ItemId"))
                {
                    Mail m = items.get(id.getAttribute("Id"));
                    if (ok(sb, name, m != null && to != null))
                    {
                        // The item keeps its id and change key in the new folder, whereas Exchange
                        // gives a moved item a new ItemId.
                        moveTo(m, to);
                        sb.append("<m:Items><t:Message>").append(itemId(m)).append("</t:Message></m:Items>");
                        end(sb, name);
                    }
                }
                break;
            case "GetFolder":
                for (Element id : children(one(op, "FolderIds")))
                {
                    Box b = folder(id);
                    if (ok(sb, name, b != null))
                    {
                        sb.append("<m:Folders>");
                        folder(sb, b);
                        sb.append("</m:Folders>");
                        end(sb, name);
                    }
                }
                break;
            case "FindFolder":
                findFolder(op, sb);
                break;
            case "GetAttachment":
                Shape attShape = shape(one(op, "AttachmentShape"), false);
                for (Element id : all(op, "AttachmentId"))
                {
                    Att a = attachments.get(id.getAttribute("Id"));
                    if (ok(sb, name, a != null))
                    {
                        sb.append("<m:Attachments>");
                        attachment(sb, a, attShape);
                        sb.append("</m:Attachments>");
                        end(sb, name);
                    }
                }
                break;
            default:
                // Operations not listed, such as SyncFolderItems, CreateItem or Subscribe, throw
                // here and come back as a SOAP fault with HTTP 500, where Exchange serves them.
                throw new IllegalArgumentException("Operation not served: " + name);
        }
        return HEAD + "<m:" + name + "Response><m:ResponseMessages>" + sb + "</m:ResponseMessages></m:" + name
                + "Response></s:Body></s:Envelope>";
    }

    private void findItem(Element op, StringBuilder sb) throws MessagingException
    {
        Box b = folder(children(one(op, "ParentFolderIds")).get(0));
        if (!ok(sb, "FindItem", b != null))
        {
            return;
        }
        List<Mail> list = new ArrayList<Mail>(b.mails);
        // Items always come oldest first by receipt time, and Restriction, SortOrder, Traversal
        // and the BasePoint of the paged view are never read, while Exchange filters and orders by
        // them.
        list.sort(Comparator.comparing((Mail m) -> m.received));
        Element page = one(op, "IndexedPageItemView");
        int offset = page == null ? 0 : Integer.parseInt(page.getAttribute("Offset"));
        int max = page == null || page.getAttribute("MaxEntriesReturned").isEmpty() ? list.size()
                : Integer.parseInt(page.getAttribute("MaxEntriesReturned"));
        int from = Math.min(offset, list.size());
        int to = Math.min(from + max, list.size());
        sb.append("<m:RootFolder IndexedPagingOffset=\"").append(to).append("\" TotalItemsInView=\"").append(list.size())
                .append("\" IncludesLastItemInRange=\"").append(to == list.size()).append("\"><t:Items>");
        Shape shape = shape(one(op, "ItemShape"), true);
        for (Mail m : list.subList(from, to))
        {
            item(sb, m, shape);
        }
        sb.append("</t:Items></m:RootFolder>");
        end(sb, "FindItem");
    }

    private void findFolder(Element op, StringBuilder sb)
    {
        // Folders hang flat under msgfolderroot; only a DisplayName equality restriction is read
        Element constant = one(op, "Constant");
        List<Box> found = new ArrayList<Box>();
        for (Box b : boxes)
        {
            // Neither ParentFolderIds nor Traversal is read, so every folder but the root and
            // Deletions is listed whatever parent was asked for, unlike Exchange, which lists the
            // children of the given folder.
            if (!Set.of("msgfolderroot", "recoverableitemsdeletions").contains(String.valueOf(b.wellKnown))
                    && (constant == null || b.name.equalsIgnoreCase(constant.getAttribute("Value"))))
            {
                found.add(b);
            }
        }
        ok(sb, "FindFolder", true);
        sb.append("<m:RootFolder IndexedPagingOffset=\"").append(found.size()).append("\" TotalItemsInView=\"")
                .append(found.size()).append("\" IncludesLastItemInRange=\"true\"><t:Folders>");
        for (Box b : found)
        {
            folder(sb, b);
        }
        sb.append("</t:Folders></m:RootFolder>");
        end(sb, "FindFolder");
    }

    private static boolean ok(StringBuilder sb, String op, boolean found)
    {
        if (found)
        {
            sb.append("<m:").append(op).append("ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>");
        }
        else
        {
            // Every failed lookup of an item, attachment or folder reports ErrorItemNotFound,
            // whereas Exchange uses other codes for other cases, such as ErrorInvalidIdMalformed
            // for an id it cannot read.
            sb.append("<m:").append(op).append("ResponseMessage ResponseClass=\"Error\"><m:MessageText>The specified object was not found in the store.</m:MessageText>")
                    .append("<m:ResponseCode>ErrorItemNotFound</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>");
            end(sb, op);
        }
        return found;
    }

    private static void end(StringBuilder sb, String op)
    {
        sb.append("</m:").append(op).append("ResponseMessage>");
    }

    private Box well(String wellKnown)
    {
        for (Box b : boxes)
        {
            if (wellKnown.equalsIgnoreCase(b.wellKnown))
            {
                return b;
            }
        }
        return null;
    }

    private Box folder(Element id)
    {
        String value = id.getAttribute("Id");
        if ("DistinguishedFolderId".equals(id.getLocalName()))
        {
            return well(value);
        }
        for (Box b : boxes)
        {
            if (b.id.equals(value))
            {
                return b;
            }
        }
        return null;
    }

    private static void folder(StringBuilder sb, Box b)
    {
        int unread = 0;
        for (Mail m : b.mails)
        {
            unread += m.read ? 0 : 1;
        }
        // The request's FolderShape is never read, and the change key is always 1 however the
        // folder's mails change, unlike Exchange, whose folder change key follows its content.
        sb.append("<t:Folder><t:FolderId Id=\"").append(b.id).append("\" ChangeKey=\"1\"/>");
        el(sb, "DisplayName", b.name);
        el(sb, "TotalCount", String.valueOf(b.mails.size()));
        el(sb, "UnreadCount", String.valueOf(unread));
        sb.append("</t:Folder>");
    }

    private static String itemId(Mail m)
    {
        return "<t:ItemId Id=\"" + m.id + "\" ChangeKey=\"" + m.changeKey + "\"/>";
    }

    private static Shape shape(Element e, boolean find)
    {
        Shape s = new Shape();
        s.find = find;
        Element base = e == null ? null : one(e, "BaseShape");
        // BaseShape Default is treated as AllProperties, so anything but IdOnly returns every
        // property, where the Exchange Default shape leaves many of them out.
        s.all = base == null || !"IdOnly".equals(base.getTextContent().trim());
        if (e != null)
        {
            for (Element uri : all(e, "FieldURI"))
            {
                s.extra.add(uri.getAttribute("FieldURI"));
            }
            Element mime = one(e, "IncludeMimeContent");
            if (mime != null && "true".equals(mime.getTextContent().trim()))
            {
                s.extra.add("item:MimeContent");
            }
        }
        return s;
    }

    private static void item(StringBuilder sb, Mail m, Shape s) throws MessagingException
    {
        MimeMessage msg = m.msg;
        sb.append("<t:Message>");
        if (s.want("item:MimeContent"))
        {
            sb.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(Base64.getEncoder().encodeToString(m.mime)).append("</t:MimeContent>");
        }
        if (m.id != null)
        {
            sb.append(itemId(m));
        }
        prop(sb, s, "item:ItemClass", "ItemClass", m.itemClass);
        prop(sb, s, "item:Subject", "Subject", msg.getSubject());
        if (s.want("item:Body"))
        {
            // The requested BodyType is not read: the HTML part is sent when one exists, else the
            // plain part, while Exchange converts the body to the type asked for.
            String body = m.html != null ? m.html : m.text != null ? m.text : "";
            sb.append("<t:Body BodyType=\"").append(m.html != null ? "HTML" : "Text").append("\">").append(esc(body)).append("</t:Body>");
        }
        if (s.want("item:Attachments") && !m.atts.isEmpty())
        {
            sb.append("<t:Attachments>");
            for (Att a : m.atts)
            {
                attachment(sb, a, null);
            }
            sb.append("</t:Attachments>");
        }
        prop(sb, s, "item:DateTimeReceived", "DateTimeReceived", date(m.received));
        prop(sb, s, "item:Size", "Size", String.valueOf(m.mime.length));
        prop(sb, s, "item:InReplyTo", "InReplyTo", header(msg, "In-Reply-To"));
        if (s.want("item:InternetMessageHeaders"))
        {
            sb.append("<t:InternetMessageHeaders>");
            for (Enumeration<Header> e = msg.getAllHeaders(); e.hasMoreElements();)
            {
                Header h = e.nextElement();
                sb.append("<t:InternetMessageHeader HeaderName=\"").append(esc(h.getName()).replace("\"", "&quot;")).append("\">")
                        .append(esc(MimeUtility.unfold(h.getValue()))).append("</t:InternetMessageHeader>");
            }
            sb.append("</t:InternetMessageHeaders>");
        }
        prop(sb, s, "item:DateTimeSent", "DateTimeSent", date(msg.getSentDate() != null ? msg.getSentDate() : m.received));
        boolean hasAttachments = false;
        for (Att a : m.atts)
        {
            hasAttachments |= !a.inline;
        }
        prop(sb, s, "item:HasAttachments", "HasAttachments", String.valueOf(hasAttachments));
        Address sender = msg.getSender();
        mailboxes(sb, s, "message:Sender", "Sender", sender != null ? new Address[]{sender} : msg.getFrom(), true);
        mailboxes(sb, s, "message:ToRecipients", "ToRecipients", msg.getRecipients(Message.RecipientType.TO), false);
        mailboxes(sb, s, "message:CcRecipients", "CcRecipients", msg.getRecipients(Message.RecipientType.CC), false);
        mailboxes(sb, s, "message:BccRecipients", "BccRecipients", msg.getRecipients(Message.RecipientType.BCC), false);
        mailboxes(sb, s, "message:From", "From", msg.getFrom(), true);
        prop(sb, s, "message:InternetMessageId", "InternetMessageId", msg.getMessageID());
        prop(sb, s, "message:IsRead", "IsRead", String.valueOf(m.read));
        prop(sb, s, "message:References", "References", header(msg, "References"));
        String replyTo = header(msg, "Reply-To");
        mailboxes(sb, s, "message:ReplyTo", "ReplyTo", replyTo == null ? null : InternetAddress.parseHeader(replyTo, false), false);
        sb.append("</t:Message>");
    }

    /** Attachment metadata; with a shape (GetAttachment) also the content or the attached item. */
    private static void attachment(StringBuilder sb, Att a, Shape s) throws MessagingException
    {
        String tag = a.item == null ? "FileAttachment" : "ItemAttachment";
        sb.append("<t:").append(tag).append("><t:AttachmentId Id=\"").append(a.id).append("\"/>");
        el(sb, "Name", a.name);
        el(sb, "ContentType", a.type);
        el(sb, "ContentId", a.cid);
        el(sb, "Size", String.valueOf(a.item == null ? a.content.length : a.item.mime.length));
        el(sb, "IsInline", String.valueOf(a.inline));
        if (s != null && a.item != null)
        {
            item(sb, a.item, s);
        }
        else if (s != null)
        {
            el(sb, "Content", Base64.getEncoder().encodeToString(a.content));
        }
        sb.append("</t:").append(tag).append(">");
    }

    private static void mailboxes(StringBuilder sb, Shape s, String uri, String tag, Address[] list, boolean single)
    {
        if (list == null || list.length == 0 || !s.want(uri))
        {
            return;
        }
        sb.append("<t:").append(tag).append(">");
        for (int i = 0; i < (single ? 1 : list.length); i++)
        {
            InternetAddress a = (InternetAddress) list[i];
            sb.append("<t:Mailbox>");
            el(sb, "Name", a.getPersonal() != null ? a.getPersonal() : a.getAddress());
            el(sb, "EmailAddress", a.getAddress());
            // Every mailbox is reported with routing type SMTP and type OneOff, even where
            // Exchange would resolve the address to a mailbox of its directory.
            sb.append("<t:RoutingType>SMTP</t:RoutingType><t:MailboxType>OneOff</t:MailboxType></t:Mailbox>");
        }
        sb.append("</t:").append(tag).append(">");
    }

    private static void prop(StringBuilder sb, Shape s, String uri, String tag, String value)
    {
        if (s.want(uri))
        {
            el(sb, tag, value);
        }
    }

    private static void el(StringBuilder sb, String tag, String value)
    {
        if (value != null)
        {
            sb.append("<t:").append(tag).append(">").append(esc(value)).append("</t:").append(tag).append(">");
        }
    }

    private static String header(MimeMessage msg, String name) throws MessagingException
    {
        String value = msg.getHeader(name, " ");
        return value == null ? null : MimeUtility.unfold(value).trim();
    }

    private static String date(Date d)
    {
        return d == null ? null : d.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * Escapes only what XML needs: the client drops a whitespace-only piece of text between two
     * entities, so "&lt;a&gt; &lt;b&gt;" would reach it as "<a><b>".
     */
    private static String esc(String s)
    {
        return s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "").replace("&", "&amp;").replace("<", "&lt;")
                .replace("]]>", "]]&gt;").replace("\r", "&#13;");
    }

    private static List<Element> all(Element e, String localName)
    {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = e.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static Element one(Element e, String localName)
    {
        List<Element> list = all(e, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element e)
    {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                list.add((Element) n);
            }
        }
        return list;
    }
}
