/*
 * Stands in for the Microsoft Graph mail service (the /me/mailFolders and /me/messages calls of
 * graph.microsoft.com/v1.0): a small HTTP server on 127.0.0.1 holding one mailbox in memory, parsed
 * from .eml files with javax.mail. Any bearer token is accepted.
 */
package com.calvodex.replacement.graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphReplacementServer
{
    private static Logger logger = Logger.getLogger(GraphReplacementServer.class.getName());
    private static final Pattern EXTENDED_ID = Pattern.compile("id eq '(\\w+) (0x[0-9a-fA-F]+)'");
    private static final int PAGE_SIZE = 10;

    private final HttpServer server;
    private final Map<String, String> folders = new LinkedHashMap<>();
    private final Map<String, Mail> mails = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int sequence = 0;

    private static class Mail
    {
        String id;
        String folderId;
        byte[] mime;
        MimeMessage message;
        boolean read;
        Instant created;
        int order;
    }

    private GraphReplacementServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        addFolder("Inbox");
    }

    public static GraphReplacementServer start(int port) throws IOException
    {
        GraphReplacementServer replacement = new GraphReplacementServer(port);
        replacement.server.start();
        logger.log(Level.INFO, "Graph replacement listening on 127.0.0.1:{0}", String.valueOf(replacement.getPort()));
        return replacement;
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Every call answered, as "METHOD path body". */
    public List<String> getRequests()
    {
        return requests;
    }

    public synchronized String addFolder(String displayName)
    {
        String id = findFolder(displayName);
        if (id == null)
        {
            id = "folder" + (++sequence);
            folders.put(id, displayName);
        }
        return id;
    }

    /** Adds a raw MIME mail to the folder (display name or id), creating the folder if needed. */
    public synchronized String addMail(String folder, byte[] mime) throws Exception
    {
        Mail mail = new Mail();
        mail.order = ++sequence;
        mail.id = "msg" + mail.order;
        mail.folderId = findFolder(folder) != null ? findFolder(folder) : addFolder(folder);
        mail.mime = mime;
        mail.message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime));
        mail.created = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        mails.put(mail.id, mail);
        return mail.id;
    }

    private String findFolder(String idOrName)
    {
        for (Map.Entry<String, String> folder : folders.entrySet())
        {
            // Any folder's display name is matched here, ignoring case, whereas Graph resolves a
            // folder path segment only by its id or by one of its fixed well-known names such as
            // inbox, so other display names would give 404 there.
            if (folder.getKey().equals(idOrName) || folder.getValue().equalsIgnoreCase(idOrName))
            {
                return folder.getKey();
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String rawPath = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + URLDecoder.decode(rawPath + (rawQuery == null ? "" : "?" + rawQuery), StandardCharsets.UTF_8)
                + (body.isEmpty() ? "" : " " + body));
        try
        {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer "))
            {
                sendError(exchange, 401, "InvalidAuthenticationToken", "Access token is empty.");
                return;
            }
            int me = rawPath.indexOf("/me/");
            if (me < 0)
            {
                sendError(exchange, 400, "BadRequest", "Only /me/ is served");
                return;
            }
            String[] path = rawPath.substring(me + 4).split("/");
            for (int i = 0; i < path.length; i++)
            {
                path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            }
            Map<String, String> query = parseQuery(rawQuery);
            String route = method + " " + path[0] + "/" + path.length;
            if (path[0].equals("mailFolders"))
            {
                String folderId = path.length > 1 ? findFolder(path[1]) : null;
                if (path.length > 1 && folderId == null)
                {
                    sendError(exchange, 404, "ErrorItemNotFound", "The specified folder could not be found in the store.");
                }
                else if (route.equals("GET mailFolders/1"))
                {
                    JSONArray value = new JSONArray();
                    folders.keySet().forEach(id -> value.put(folderJSON(id)));
                    sendJSON(exchange, 200, new JSONObject().put("value", value));
                }
                else if (route.equals("GET mailFolders/2"))
                {
                    sendJSON(exchange, 200, folderJSON(folderId));
                }
                else if (route.equals("GET mailFolders/3") && path[2].equals("messages"))
                {
                    listMessages(exchange, folderId, query);
                }
                else if (route.equals("GET mailFolders/4") && path[3].equals("$count"))
                {
                    send(exchange, 200, "text/plain", String.valueOf(folderMails(folderId).size()).getBytes(StandardCharsets.UTF_8));
                }
                else
                {
                    sendError(exchange, 400, "BadRequest", "Unsupported request " + route);
                }
                return;
            }
            Mail mail = path[0].equals("messages") && path.length > 1 ? mails.get(path[1]) : null;
            if (mail == null)
            {
                sendError(exchange, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
            }
            else if (route.equals("PATCH messages/2"))
            {
                JSONObject patch = new JSONObject(body);
                // Only isRead is applied from the patch body and every other property sent is
                // ignored, whereas Graph updates any writable property it is given.
                if (patch.has("isRead"))
                {
                    mail.read = patch.getBoolean("isRead");
                }
                sendJSON(exchange, 200, messageJSON(mail, query));
            }
            else if (route.equals("DELETE messages/2"))
            {
                mails.remove(mail.id);
                send(exchange, 204, null, null);
            }
            else if (route.equals("POST messages/3") && path[2].endsWith("move"))
            {
                String destination = findFolder(new JSONObject(body).optString("destinationId"));
                if (destination == null)
                {
                    sendError(exchange, 404, "ErrorItemNotFound", "The destination folder could not be found.");
                    return;
                }
                // The mail keeps its id after the move, whereas Graph by default gives a moved
                // message a new id and returns that id in the 201 response.
                mail.folderId = destination;
                sendJSON(exchange, 201, messageJSON(mail, query));
            }
            else if (route.equals("GET messages/5") && path[2].equals("attachments") && path[4].equals("$value"))
            {
                List<Part> parts = new ArrayList<>();
                walk(mail.message, parts, new String[2]);
                // Attachment ids are positions in walk order rather than Graph's opaque ids; an
                // index past the end or a non-numeric id throws into the catch below and gives
                // 500, where Graph answers 404 for a missing attachment.
                Part part = parts.get(Integer.parseInt(path[3]));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (part.isMimeType("message/rfc822"))
                {
                    ((Part) part.getContent()).writeTo(out);
                }
                else
                {
                    part.getDataHandler().writeTo(out);
                }
                send(exchange, 200, "application/octet-stream", out.toByteArray());
            }
            else
            {
                sendError(exchange, 400, "BadRequest", "Unsupported request " + route);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Graph replacement failed on " + method + " " + rawPath, e);
            sendError(exchange, 500, "InternalServerError", String.valueOf(e.getMessage()));
        }
    }

    private List<Mail> folderMails(String folderId)
    {
        return mails.values().stream().filter(m -> m.folderId.equals(folderId)).collect(Collectors.toList());
    }

    private JSONObject folderJSON(String id)
    {
        List<Mail> inFolder = folderMails(id);
        // parentFolderId is always msgfolderroot and childFolderCount always 0, whereas Graph
        // reports each folder's real parent id and its number of child folders.
        return new JSONObject().put("id", id).put("displayName", folders.get(id)).put("parentFolderId", "msgfolderroot")
                .put("childFolderCount", 0).put("totalItemCount", inFolder.size())
                .put("unreadItemCount", inFolder.stream().filter(m -> !m.read).count());
    }

    private void listMessages(HttpExchange exchange, String folderId, Map<String, String> query) throws Exception
    {
        // Any $filter or $search in the query is ignored and every mail of the folder is listed,
        // whereas Graph narrows the list by them.
        List<Mail> list = folderMails(folderId);
        String orderBy = query.getOrDefault("$orderby", "receivedDateTime desc");
        Comparator<Mail> order = Comparator.comparing((Mail m) -> m.created).thenComparing(m -> m.order);
        // Only whether $orderby ends in " desc" is used; the property it names is ignored and
        // mails are always sorted by the time addMail stored them, then by insertion order,
        // whereas Graph sorts by the property given.
        list.sort(orderBy.endsWith(" desc") ? order.reversed() : order);
        int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
        int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(PAGE_SIZE)));
        JSONArray value = new JSONArray();
        for (Mail mail : list.subList(Math.min(skip, list.size()), Math.min(skip + top, list.size())))
        {
            value.put(messageJSON(mail, query));
        }
        JSONObject page = new JSONObject().put("value", value);
        if (skip + top < list.size())
        {
            Map<String, String> next = new LinkedHashMap<>(query);
            next.put("$skip", String.valueOf(skip + top));
            page.put("@odata.nextLink", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + exchange.getRequestURI().getRawPath() + "?" + next.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&")));
        }
        sendJSON(exchange, 200, page);
    }

    /** The message as Graph returns it, cut to $select, with $expand of attachments and extended properties. */
    private JSONObject messageJSON(Mail mail, Map<String, String> query) throws Exception
    {
        MimeMessage m = mail.message;
        List<Part> parts = new ArrayList<>();
        String[] body = new String[2];
        walk(m, parts, body);
        JSONObject json = new JSONObject().put("id", mail.id)
                .put("createdDateTime", mail.created.toString())
                .put("receivedDateTime", mail.created.toString())
                .put("sentDateTime", m.getSentDate() == null ? mail.created.toString() : m.getSentDate().toInstant().toString())
                .put("subject", m.getSubject() == null ? "" : m.getSubject())
                .put("internetMessageId", m.getMessageID())
                .put("parentFolderId", mail.folderId)
                .put("isRead", mail.read)
                .put("isReadReceiptRequested", m.getHeader("Disposition-Notification-To") != null)
                .put("hasAttachments", parts.stream().anyMatch(p -> !isInline(p)))
                .put("body", new JSONObject().put("contentType", body[0] != null ? "html" : "text")
                        .put("content", body[0] != null ? body[0] : body[1] != null ? body[1] : ""))
                .put("toRecipients", recipients(m.getRecipients(Message.RecipientType.TO)))
                .put("ccRecipients", recipients(m.getRecipients(Message.RecipientType.CC)))
                .put("bccRecipients", recipients(m.getRecipients(Message.RecipientType.BCC)))
                .put("replyTo", recipients(m.getHeader("Reply-To") == null ? null : m.getReplyTo()));
        JSONArray from = recipients(m.getFrom());
        if (from.length() > 0)
        {
            json.put("from", from.get(0));
            json.put("sender", m.getSender() == null ? from.get(0) : recipients(new Address[] {m.getSender()}).get(0));
        }
        if (query.containsKey("$select"))
        {
            List<String> select = List.of((query.get("$select") + ",id").split("\\s*,\\s*"));
            new ArrayList<>(json.keySet()).stream().filter(k -> !select.contains(k)).forEach(json::remove);
        }
        String expand = query.getOrDefault("$expand", "");
        if (expand.matches("(^|.*,)\\s*attachments\\s*(,.*|$)"))
        {
            JSONArray attachments = new JSONArray();
            for (int i = 0; i < parts.size(); i++)
            {
                attachments.put(attachmentJSON(parts.get(i), String.valueOf(i)));
            }
            json.put("attachments", attachments);
        }
        if (expand.contains("singleValueExtendedProperties"))
        {
            JSONArray properties = new JSONArray();
            Matcher matcher = EXTENDED_ID.matcher(expand);
            while (matcher.find())
            {
                int tag = Integer.decode(matcher.group(2));
                String id = matcher.group(1) + " " + matcher.group(2);
                if (tag == 0x7D)
                {
                    properties.put(new JSONObject().put("id", id).put("value", transportHeaders(mail.mime)));
                }
                else if (tag == 0xE08)
                {
                    properties.put(new JSONObject().put("id", id).put("value", String.valueOf(mail.mime.length)));
                }
            }
            json.put("singleValueExtendedProperties", properties);
        }
        return json;
    }

    /** Collects the attachment parts and the first html (body[0]) and plain text (body[1]) bodies. */
    private static void walk(Part part, List<Part> attachments, String[] body) throws Exception
    {
        String disposition = part.getDisposition();
        if (part.isMimeType("multipart/*"))
        {
            Multipart multipart;
            int count;
            try
            {
                multipart = (Multipart) part.getContent();
                count = multipart.getCount();
            }
            catch (MessagingException e)
            {
                // A multipart that cannot be split is shown as its raw text.
                body[1] = body[1] == null ? new String(part.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1) : body[1];
                return;
            }
            for (int i = 0; i < count; i++)
            {
                walk(multipart.getBodyPart(i), attachments, body);
            }
        }
        else if (part.isMimeType("text/*") && !Part.ATTACHMENT.equalsIgnoreCase(disposition) && part.getFileName() == null)
        {
            int index = part.isMimeType("text/html") ? 0 : 1;
            body[index] = body[index] == null ? String.valueOf(part.getContent()) : body[index];
        }
        else
        {
            attachments.add(part);
        }
    }

    private static boolean isInline(Part part)
    {
        try
        {
            return !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) && part.getHeader("Content-ID") != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static JSONObject attachmentJSON(Part part, String id) throws Exception
    {
        JSONObject json = new JSONObject().put("id", id).put("isInline", isInline(part))
                .put("contentType", part.getContentType().split(";")[0].trim().toLowerCase());
        if (part.isMimeType("message/rfc822"))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MimeMessage inner = (MimeMessage) part.getContent();
            inner.writeTo(out);
            return json.put("@odata.type", "#microsoft.graph.itemAttachment")
                    .put("name", inner.getSubject() == null ? "" : inner.getSubject()).put("size", out.size());
        }
        byte[] content;
        try (InputStream in = part.getInputStream())
        {
            content = in.readAllBytes();
        }
        String contentId = part.getHeader("Content-ID") == null ? null : part.getHeader("Content-ID")[0].replaceAll("[<>]", "");
        String name = part.getFileName() == null ? "attachment" : MimeUtility.decodeText(part.getFileName());
        return json.put("@odata.type", "#microsoft.graph.fileAttachment").put("name", name).put("size", content.length)
                .put("contentId", contentId).put("contentBytes", Base64.getEncoder().encodeToString(content));
    }

    private static JSONArray recipients(Address[] addresses)
    {
        JSONArray list = new JSONArray();
        for (Address address : addresses == null ? new Address[0] : addresses)
        {
            InternetAddress internet = (InternetAddress) address;
            list.put(new JSONObject().put("emailAddress", new JSONObject().put("address", internet.getAddress())
                    .put("name", internet.getPersonal() != null ? internet.getPersonal() : internet.getAddress())));
        }
        return list;
    }

    /** The raw header block of the mail, as the transport headers property holds it. */
    private static String transportHeaders(byte[] mime)
    {
        String text = new String(mime, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        end = end < 0 ? text.indexOf("\n\n") : end;
        return (end < 0 ? text : text.substring(0, end)) + "\r\n";
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException
    {
        sendJSON(exchange, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    private static void sendJSON(HttpExchange exchange, int status, JSONObject json) throws IOException
    {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        if (contentType != null)
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            if (body != null)
            {
                out.write(body);
            }
        }
    }

    /** Usage: GraphReplacementServer port [file.eml ...] [-f folderName file.eml ...]; files go to Inbox until -f. */
    public static void main(String[] args) throws Exception
    {
        GraphReplacementServer replacement = start(Integer.parseInt(args[0]));
        String folder = "Inbox";
        for (int i = 1; i < args.length; i++)
        {
            if (args[i].equals("-f"))
            {
                folder = args[++i];
                replacement.addFolder(folder);
            }
            else
            {
                replacement.addMail(folder, Files.readAllBytes(Paths.get(args[i])));
            }
        }
        for (String id : replacement.folders.keySet())
        {
            logger.log(Level.INFO, "Folder {0}", replacement.folderJSON(id));
        }
    }
}
