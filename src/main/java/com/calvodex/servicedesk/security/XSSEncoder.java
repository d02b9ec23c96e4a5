/*
 * One shared encoder that prepares text for HTML output by swapping six characters for entities,
 * one input character at a time.
 */
package com.calvodex.servicedesk.security;

public class XSSEncoder
{
    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance()
    {
        return INSTANCE;
    }

    /**
     * The text with HTML's special characters escaped; null stays null.
     */
    public String getEscapedString(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        // A single pass over the input means an ampersand written as part of an entity is never
        // escaped again: "<a/>" becomes "&lt;a&#x2F;&gt;".
        for (char c : text.toCharArray())
        {
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#x27;"); break;
                case '/': escaped.append("&#x2F;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
