/*
 * Names the mail properties a loader can read, and splits them into two contiguous groups by
 * declaration order.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.EnumSet;

public class MailConstants
{
    /**
     * EnumSet.range follows declaration order, so moving or inserting a constant changes which
     * group it falls in. MAILSIZE and XMAILER form the boundary between the groups.
     */
    public enum MailProperty
    {
        FROM_ADDRESS, TO_ADDRESS, CC_ADDRESS, BCC_ADDRESS, SUBJECT, MESSAGE_ID, INREPLYTO_HEADER, REFERENCES_HEADER,
        REPLY_ADDRESS, RECEIVED_DATE, SENT_DATE, SENDER_NAME, ALL_HEADERS, MAILSIZE,
        XMAILER, XCOMMENTS, XCOMMENTS2, XPRIORITY, FLAGSTATUS, MAILCONTENT, ATTACHMENT, INLINE
    }

    /**
     * The two groups of properties a loader reads, basic headers first, then the others.
     */
    public enum PropertyType
    {
        /**
         * Both ends of each range are included: FROM_ADDRESS to MAILSIZE gives 14 properties, and
         * XMAILER to INLINE gives 8.
         */
        BASIC_PROPERTIES(EnumSet.range(MailProperty.FROM_ADDRESS, MailProperty.MAILSIZE)),
        OTHER_PROPERTIES(EnumSet.range(MailProperty.XMAILER, MailProperty.INLINE));

        private final EnumSet<MailProperty> properties;

        PropertyType(EnumSet<MailProperty> properties)
        {
            this.properties = properties;
        }

        public boolean contains(MailProperty property)
        {
            return properties.contains(property);
        }
    }
}
