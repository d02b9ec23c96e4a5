/*
 * Queues page messages per user id in a static map and hands them out when the user's page polls
 * with a GET. sendUserPageMessage appends a message to the user's list. takeUserPageMessages
 * removes the whole list in one step before converting it, so a message taken by one request is
 * not returned to a later one.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * Page messages per user. The product pushes them to the user's open pages; here they wait
 * until the signed-in user's page asks: a GET returns the user's messages and clears them.
 */
public class NotificationServlet extends HttpServlet
{
    private static Logger logger = Logger.getLogger(NotificationServlet.class.getName());
    /**
     * The concurrent map and copy-on-write lists let senders and polling requests run on different
     * threads without external locking.
     */
    private static final Map<String, List<Message>> PENDING = new ConcurrentHashMap<>();

    public static void sendUserPageMessage(String userId, Message message, String module, String entityId)
    {
        // module and entityId are used only in this log line.
        logger.fine("Page message for user " + userId + " on " + module + " " + entityId);
        // computeIfAbsent creates the list atomically, so two first messages for the same user end
        // up in one list.
        PENDING.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(message);
    }

    /** The user's waiting page messages, removed from the queue. */
    public static JSONArray takeUserPageMessages(String userId)
    {
        JSONArray messages = new JSONArray();
        // Uses remove rather than get, so the messages are cleared in the same step they are read;
        // a user with nothing pending gets an empty array.
        List<Message> pending = PENDING.remove(userId);
        if (pending != null)
        {
            pending.forEach(message -> messages.put(message.toJSON()));
        }
        return messages;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("application/json; charset=UTF-8");
        // The key is built with String.valueOf, so the map lookup works only if senders pass the
        // user id in the same string form; a null id becomes "null".
        response.getWriter().write(takeUserPageMessages(String.valueOf(ServiceDeskUtil.getInstance().getUserId())).toString());
    }
}
