/*
 * Returns fixed, comma-separated $select field lists for Graph message requests, ranging from the
 * full set of fields down to the message id alone.
 */
package com.calvodex.servicedesk.mailutils.graph;

/**
 * The $select lists of the Graph message requests.
 */
public class GraphUtil
{
    public static String getAllSelect()
    {
        return "id,subject,internetMessageId,isReadReceiptRequested,from,sender,toRecipients,ccRecipients,bccRecipients,"
                + "replyTo,sentDateTime,receivedDateTime,body,hasAttachments,importance,flag,internetMessageHeaders";
    }

    public static String getBasicSelect()
    {
        // With only the id selected, any other message field read from such a response will be
        // absent.
        return "id";
    }

    public static String getSampleMailSelect()
    {
        return "id,subject,from,sentDateTime";
    }
}
