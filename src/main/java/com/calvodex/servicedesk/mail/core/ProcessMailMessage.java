/*
 * Turns one fetched JavaMail message into the fields of an IncomingMail. loadProperties works in
 * one of two modes: it either copies envelope data (addresses, subject, message ids, threading
 * headers, dates, a header map and the size) or reads X-headers, flags and the body. The body is
 * walked recursively by processMailContent, which branches on MIME type. Text parts are decoded
 * into plainTextContent and htmlContent, multipart/alternative children are held in mc and hmc and
 * merged once, embedded messages get a forwarded-mail banner from appendEnvelope, and parts with
 * file names go to extractAttachments. extractAttachments checks the HTML gathered so far to
 * decide whether an image is inline, so an HTML part must be walked before the images it
 * references, and most failures only add markers to errorMessage or errorAttachment while
 * processing goes on.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants.MailProperty;
import com.calvodex.servicedesk.mailutils.MailConstants.PropertyType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class ProcessMailMessage {

    private static Logger logger = Logger.getLogger(ProcessMailMessage.class.getName());
    /**
     * Created eagerly when the class loads; the private constructor means getInstance always hands
     * out this one object. It keeps no per-message state of its own, since everything a call
     * changes lives on the IncomingMail passed in, so the same instance can be reused across
     * messages.
     */
    private static ProcessMailMessage processMailMessage = new ProcessMailMessage();

    /**
     * Shared helper used throughout for MIME word decoding, joining address arrays into a string
     * and converting between plain text and HTML.
     */
    private MailAPI mailAPI = MailAPI.getInstance();

    private ProcessMailMessage() {

    }

    /**
     * Package-private accessor for the shared instance; there is no other way to obtain one
     * because the constructor is private.
     */
    static ProcessMailMessage getInstance() {
        return processMailMessage;
    }

    /**
     * Fills the IncomingMail held by the schedule bean according to its propertyType:
     * BASIC_PROPERTIES reads envelope and header data, OTHER_PROPERTIES reads X-headers, flags and
     * the body. Each property is read in its own try block, so one bad header leaves that field
     * null or defaulted and the rest are still read. The only exception that leaves the method is
     * a FetcherException raised while processing content.
     */
    void loadProperties(MailScheduleBean scheduleBean) throws FetcherException {

        IncomingMail incomingMail = scheduleBean.getIncomingMail();
        PropertyType propertyType = incomingMail.propertyType;

        // With no propertyType set, the call does nothing and the IncomingMail is left as it was.
        if (propertyType != null) {

            Message m = (Message) incomingMail.getMessage();
            Address address[] = null;

            // The kind is compared by identity, so only these two values do anything; inside each
            // branch contains() decides which individual properties to read.
            if (propertyType == PropertyType.BASIC_PROPERTIES) {

                if (propertyType.contains(MailProperty.FROM_ADDRESS)) {
                    String fromAddress = null;

                    try {
                        if ((address = m.getFrom()) != null) {
                            InternetAddress in = new InternetAddress(address[0].toString());
                            fromAddress = in.getAddress();    // will get only plain mailID
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFromAddress()");
                        logger.log(Level.SEVERE, "Exception in getting fromAddress......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    // fromAddress stays null when the message has no From header or when parsing
                    // throws, and that null is what gets stored.
                    incomingMail.setFromAddress(fromAddress);
                }

                if (propertyType.contains(MailProperty.TO_ADDRESS)) {
                    String toAddress = null;

                    try {
                        // getRecipients returns null when the header is absent, in which case
                        // toAddress stays null; otherwise every To address is joined by
                        // addressToString into one string.
                        if ((address = m.getRecipients(Message.RecipientType.TO)) != null) {
                            toAddress = mailAPI.addressToString(address);
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setToAddress()");
                        logger.log(Level.SEVERE, "Exception in getting toAddress......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    incomingMail.setToAddress(toAddress);
                }

                if (propertyType.contains(MailProperty.CC_ADDRESS)) {
                    String ccAddress = null;

                    try {
                        // Same pattern as To: null when there is no Cc header, otherwise all Cc
                        // addresses joined into one string.
                        if ((address = m.getRecipients(Message.RecipientType.CC)) != null) {
                            ccAddress = mailAPI.addressToString(address);
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setCCAddress()");
                        logger.log(Level.SEVERE, "Exception in getting ccAddress......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    incomingMail.setCcAddress(ccAddress);
                }

                if (propertyType.contains(MailProperty.BCC_ADDRESS)) {

                    String bccAddress = null;
                    try {
                        // Bcc is usually absent from received mail, so this commonly stores null.
                        if ((address = m.getRecipients(Message.RecipientType.BCC)) != null) {
                            bccAddress = mailAPI.addressToString(address);
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setBCCAddress()");
                        logger.log(Level.SEVERE, "Exception in getting bccAddress......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    incomingMail.setBccAddress(bccAddress);

                }

                if (propertyType.contains(MailProperty.SUBJECT)) {
                    String subjectOfMail = null;
                    try {
                        subjectOfMail = m.getSubject();

                        if (!MailUtilities.isNullOrEmptyString(subjectOfMail)) {
                            // Only the text from the first "=?" onward is passed to decodeMime, so
                            // any plain prefix such as "Re: " is kept exactly as it was and only
                            // the encoded-word tail is decoded.
                            int index = subjectOfMail.indexOf("=?");
                            if (index >= 0) {
                                subjectOfMail = subjectOfMail.substring(0, index) + mailAPI.decodeMime(subjectOfMail.substring(index));
                            }
                        }
                    } catch (UnsupportedEncodingException usex) {
                        // Raised when an encoded word names a charset Java does not know. Only the
                        // ISO-8859-8-I case is retried; any other message is rethrown and lands in
                        // the inner catch below, which logs it and keeps the subject as read so
                        // far.
                        try {
                            if (!usex.getMessage().toLowerCase().contains("iso-8859-8-i")) {
                                throw usex;
                            }

                            logger.log(Level.WARNING, "Unsupported ISO-8859-8-I encoding encountered. Trying to use ISO-8859-8 (output may contain errors).");
                            // The charset label is rewritten in both upper and lower case so that
                            // the retry below asks decodeMime for ISO-8859-8, which Java supports,
                            // instead of the logical-order variant it does not.
                            subjectOfMail = subjectOfMail.replaceAll("=\\?ISO-8859-8-I\\?", "=\\?ISO-8859-8\\?");
                            subjectOfMail = subjectOfMail.replaceAll("=\\?iso-8859-8-i\\?", "=\\?iso-8859-8\\?");
                            int contentIndex = subjectOfMail.indexOf("=?");

                            if (contentIndex >= 0) {
                                subjectOfMail = subjectOfMail.substring(0, contentIndex) + mailAPI.decodeMime(subjectOfMail.substring(contentIndex));
                            }
                        } catch (Exception e) {
                            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSubject()");
                            logger.log(Level.SEVERE, "Exception in getting subjectOfMail......so setting Not Provided by default");
                            // The original UnsupportedEncodingException is printed here rather
                            // than the retry's exception. subjectOfMail keeps the raw,
                            // still-encoded subject returned by getSubject.
                            usex.printStackTrace();
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSubject()");
                        logger.log(Level.SEVERE, "Exception in getting subjectOfMail......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    // The raw or decoded subject is written straight to the field; a failure in
                    // getSubject itself leaves it null.
                    incomingMail.subject = subjectOfMail;
                    logger.log(Level.INFO, "         subjectOfMail : " + subjectOfMail);

                }

                if (propertyType.contains(MailProperty.MESSAGE_ID)) {
                    String uniqueMailID = null;
                    try {
                        // The cast assumes a MimeMessage; if the message is another Message
                        // subtype the ClassCastException is caught and null is stored.
                        uniqueMailID = ((MimeMessage) m).getMessageID();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setUniqueMailID()");
                        logger.log(Level.SEVERE, "Exception in getting uniqueMailID......");
                        e.printStackTrace();
                    }
                    incomingMail.setMessageId(uniqueMailID);
                    logger.log(Level.INFO, "         uniqueMailID : " + uniqueMailID);
                }

                if (propertyType.contains(MailProperty.INREPLYTO_HEADER)) {
                    String inReplyTo = null;
                    String headerArray[] = null;
                    try {
                        headerArray = m.getHeader("In-Reply-To");
                        if (headerArray != null) {
                            // Only the first In-Reply-To value is used; if that value is empty,
                            // inReplyTo stays null.
                            if (!(headerArray[0].equals(""))) {

                                inReplyTo = headerArray[0];
                                logger.log(Level.INFO, "inRT : " + inReplyTo);
                                StringReader sr = new StringReader(inReplyTo);
                                BufferedReader br = new BufferedReader(sr);
                                String s;
                                StringBuilder sb = new StringBuilder();

                                // Reading line by line and appending without separators removes
                                // the CRLF breaks of a folded header while keeping each
                                // continuation line's leading whitespace, so "<a@x>\r\n <b@x>"
                                // becomes "<a@x> <b@x>".
                                while ((s = br.readLine()) != null) {
                                    sb = sb.append(s);
                                }
                                sr.close();
                                inReplyTo = sb.toString();
                                logger.log(Level.INFO, "finalRef : " + inReplyTo);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setInReplyTo()");
                        logger.log(Level.SEVERE, "Exception in getting inReplyTo......");
                        e.printStackTrace();
                    }
                    incomingMail.setInReplyTo(inReplyTo);
                    logger.log(Level.INFO, "         inReplyTo : " + inReplyTo);
                }

                if (propertyType.contains(MailProperty.REFERENCES_HEADER)) {
                    String referencesHeader = null;
                    String headerArray[] = null;
                    try {
                        headerArray = m.getHeader("References");
                        if (headerArray != null) {
                            // As with In-Reply-To, only the first References value is used and an
                            // empty one leaves the field null.
                            if (!(headerArray[0].equals(""))) {
                                referencesHeader = headerArray[0];
                                logger.log(Level.INFO, "referencesHeader : " + referencesHeader);
                                StringReader sr = new StringReader(referencesHeader);
                                BufferedReader br = new BufferedReader(sr);
                                String s;
                                StringBuilder sb = new StringBuilder();
                                while ((s = br.readLine()) != null) {
                                    sb = sb.append(s);
                                }
                                sr.close();
                                referencesHeader = sb.toString();
                                // After unfolding, commas are stripped so ids separated by commas
                                // look like space-separated ones: "<a@x>, <b@x>" becomes "<a@x>
                                // <b@x>".
                                referencesHeader = referencesHeader.replaceAll(",", "");
                                logger.log(Level.INFO, "         final ref : " + referencesHeader);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReferencesHeader()");
                        logger.log(Level.INFO, "javax.mail.MessagingException");
                        logger.log(Level.SEVERE, "Exception in getting referencesHeader......");
                        e.printStackTrace();
                    }
                    incomingMail.setReferencesHeader(referencesHeader);
                    logger.log(Level.INFO, "         referencesHeader : " + referencesHeader);
                }

                if (propertyType.contains(MailProperty.REPLY_ADDRESS)) {
                    String replyTo = null;
                    try {
                        // Takes the bare address of the first Reply-To entry and runs it through
                        // decodeMime.
                        if ((address = m.getReplyTo()) != null) {
                            InternetAddress in = new InternetAddress(address[0].toString());
                            replyTo = in.getAddress();
                            replyTo = mailAPI.decodeMime(replyTo);
                        } else {
                            // "Not Provided" is stored only when getReplyTo returns null; if an
                            // exception is thrown, replyTo stays null instead.
                            replyTo = "Not Provided";
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReplyTo()");
                        logger.log(Level.SEVERE, "Exception in getting replyTo......");
                        e.printStackTrace();
                    }
                    incomingMail.setReplyAddress(replyTo);
                }

                if (propertyType.contains(MailProperty.RECEIVED_DATE)) {
                    // Starts at the current time in epoch milliseconds. A null received date or an
                    // exception keeps that value, so the stored date is never missing. Received
                    // dates are typically available only from stores such as IMAP.
                    long rcvdDate = new Date().getTime();
                    try {
                        Date date = m.getReceivedDate();
                        if(date == null) {
                            date = new Date();
                        }
                        rcvdDate = date.getTime();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setReceivedDate()");
                        logger.log(Level.SEVERE, "Exception in getting ReceivedDate...... {0}", e);
                        e.printStackTrace();
                    }
                    incomingMail.setReceivedDate(rcvdDate);
                    logger.log(Level.INFO, "         ReceivedDate : " + rcvdDate);
                }

                if (propertyType.contains(MailProperty.SENT_DATE)) {

                    // Same defaulting as the received date: the current time is stored when there
                    // is no sent date or reading it fails.
                    long sentDate = new Date().getTime();
                    try {
                        try {
                            Date date = m.getSentDate();
                            if(date == null) {
                                date = new Date();
                            }
                            sentDate = date.getTime();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSentDateInLong()");
                        logger.log(Level.SEVERE, "Exception in getting SentDateInLong......");
                        e.printStackTrace();
                    }
                    incomingMail.setSentDate(sentDate);
                    logger.log(Level.INFO, "         SentDate : " + sentDate);
                }

                if (propertyType.contains(MailProperty.SENDER_NAME)) {
                    String sendersName = null;
                    try {
                        if ((address = m.getFrom()) != null) {
                            InternetAddress in = new InternetAddress(address[0].toString());
                            // getPersonal returns only the display name, so a From header with a
                            // bare address and no name stores null.
                            sendersName = in.getPersonal();    // will get only display name
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setSendersName()");
                        logger.log(Level.SEVERE, "Exception in getting sendersName......so setting Not Provided by default");
                        e.printStackTrace();
                    }
                    incomingMail.setSenderName(sendersName);
                }

                if (propertyType.contains(MailProperty.ALL_HEADERS)) {

                    Enumeration enum1;
                    HashMap<String, String> headersMap = new HashMap<>();
                    try {
                        enum1 = m.getAllHeaders();
                        while (enum1.hasMoreElements()) {
                            Header header = (Header) enum1.nextElement();
                            // Header names are lowercased so lookups need not match the sender's
                            // case. A header that appears more than once, such as Received, keeps
                            // only the last value put for that name. A failure partway through
                            // still stores the headers gathered so far.
                            headersMap.put(header.getName().toLowerCase(), header.getValue());
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception in getting allHeader......"+e.getMessage());
                        e.printStackTrace();
                    }
                    incomingMail.setAllHeaders(headersMap);
                }

                if (propertyType.contains(MailProperty.MAILSIZE)) {
                    int mailSize = 0;

                    try {
                        // JavaMail reports -1 when the size cannot be determined; 0 is stored only
                        // when getSize throws.
                        mailSize = m.getSize();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "com.adventnet.servicedesk.mailutils : setMailSize()");
                        logger.log(Level.SEVERE, "Exception in getting mailSize......");
                        e.printStackTrace();
                    }
                    incomingMail.setMailSize(mailSize);

                    logger.log(Level.INFO, "         mailSize : " + mailSize);
                }
            } else if (propertyType == PropertyType.OTHER_PROPERTIES) {

                // Like the other single-valued X-headers, only the first X-Mailer value is taken
                // and an empty one leaves the field null.
                if (propertyType.contains(MailProperty.XMAILER)) {
                    String XMailer = null;
                    String headerArray[] = null;
                    try {
                        headerArray = m.getHeader("X-Mailer");
                        if (headerArray != null) {
                            if (!(headerArray[0].equals(""))) {
                                XMailer = headerArray[0];
                            }
                        }

                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXMailer()");
                        logger.log(Level.SEVERE, "Exception in getting XMailer......");
                        e.printStackTrace();
                    }
                    incomingMail.xMailer = XMailer;
                    logger.log(Level.INFO, "         XMailer : " + XMailer);
                }

                if (propertyType.contains(MailProperty.XCOMMENTS)) {
                    String XComments = null;
                    String headerArray[] = null;
                    try {
                        headerArray = m.getHeader("X-Comments");
                        if (headerArray != null) {
                            // Unlike X-Mailer, every X-Comments value is scanned and the first
                            // non-empty one is kept; if none is found the field stays null.
                            for (String xc : headerArray) {
                                if (!MailUtilities.isNullOrEmptyString(xc)) {
                                    XComments = xc;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXComments()");
                        logger.log(Level.SEVERE, "Exception in getting XComments......");
                        e.printStackTrace();
                    }
                    incomingMail.xComments = XComments;
                    logger.log(Level.INFO, "         XComments : " + XComments);
                }

                if (propertyType.contains(MailProperty.XCOMMENTS2)) {
                    String XComments2 = null;
                    String headerArray[] = null;
                    try {
                        headerArray = m.getHeader("X-Comments2");
                        if (headerArray != null) {
                            for (int i = 0; i < headerArray.length; i++) {
                                // Each value is logged while scanning, and the first non-empty
                                // X-Comments2 value is kept, as for X-Comments.
                                logger.log(Level.INFO, "         X-Comments2[" + i + "] : " + headerArray[i]);
                                String xc2 = headerArray[i];
                                if (!MailUtilities.isNullOrEmptyString(xc2)) {
                                    XComments2 = xc2;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXComments2()");
                        logger.log(Level.SEVERE, "Exception in getting XComments2......");
                        e.printStackTrace();
                    }
                    incomingMail.xComments2 = XComments2;
                    logger.log(Level.INFO, "         XComments2 : " + XComments2);
                }

                if (propertyType.contains(MailProperty.XPRIORITY)) {
                    String XPriority = null;
                    String headerArray[] = null;
                    try {
                        headerArray = m.getHeader("X-Priority");
                        if (headerArray != null) {
                            if (!(headerArray[0].equals(""))) {
                                XPriority = headerArray[0];
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setXPriority()");
                        logger.log(Level.SEVERE, "Exception in getting XPriority......");
                        e.printStackTrace();
                    }

                    incomingMail.xPriority = XPriority;
                    logger.log(Level.INFO, "         XPriority : " + XPriority);
                }

                if (propertyType.contains(MailProperty.FLAGSTATUS)) {
                    // Flag text is built by processFlags through setFlags, the same formatter
                    // appendEnvelope uses.
                    setFlags(incomingMail);
                }

                // The body is walked whenever text content, attachments or inline images were
                // asked for, because all three are found during the same recursive pass.
                if (propertyType.contains(MailProperty.MAILCONTENT) || propertyType.contains(MailProperty.ATTACHMENT) || propertyType.contains(MailProperty.INLINE)) {
                    try {
                        processMailContent(incomingMail, m);
                    } catch (FetcherException fetcherException) {
                        // A FetcherException from a broken multipart is passed on to the caller.
                        // Any other exception is only printed, so handlePlainTextMails still runs
                        // on whatever content was gathered before the failure.
                        throw fetcherException;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    mailAPI.handlePlainTextMails(incomingMail);
                }

            }
        }
    }

    /**
     * Stores the formatted flag string on incomingMail.flagStatus. On failure the field keeps its
     * earlier value, which the final log line then shows.
     */
    public void setFlags(IncomingMail incomingMail) {
        Message m = (Message) incomingMail.getMessage();
        try {
            incomingMail.flagStatus = processFlags(m.getFlags());
        } catch (MessagingException me) {
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFlags()");
            logger.log(Level.INFO, "javax.mail.MessagingException");
            logger.log(Level.SEVERE, "Exception in getting flag...... {0}", me);
            me.printStackTrace();
        } catch (Exception e) {
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : setFlags()");
            logger.log(Level.SEVERE, "Exception in getting flag......");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "         flagStatus : " + incomingMail.flagStatus);
    }

    /**
     * Returns the last path segment of a file name. The separator is "/" if the name contains one
     * and backslash otherwise, so "C:\docs\a.pdf" gives "a.pdf" and "dir/sub/a.txt" gives "a.txt".
     */
    public String filterFileName(String s) {

        String filteredFileName = null;

        try {
            String ch = "\\";
            if (s.contains("/")) {
                ch = "/";
            }
            StringTokenizer st = new StringTokenizer(s, ch);
            // Each token overwrites the last, leaving the final segment. A name with no separator
            // comes back unchanged, and a name made only of separators, such as "/", yields no
            // tokens and returns null.
            while (st.hasMoreTokens()) {
                filteredFileName = st.nextToken();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : filterFileName()");
            logger.log(Level.SEVERE, "Exception in getting filteredFileName......so returing the input argument");
            // A null argument makes contains throw, and this branch then returns the argument
            // itself, which is null.
            filteredFileName = s;
            e.printStackTrace();
        }

        return filteredFileName;
    }


    /**
     * Builds the "Forwarded Mail" banner that introduces an embedded message and appends it to
     * both plainTextContent and htmlContent. It is called once per nested message, from
     * processMailContent, just before that message's own parts are walked.
     */
    private void appendEnvelope(IncomingMail incomingMail, MimeMessage mimeMess) {

        String appendContent = "";

        String msgID = null;
        String frAdd = null;
        String sdrsName = null;
        String sdrsMailId = null;
        String rplyAddr = null;
        String toAddr = null;
        String ccAddr = null;
        String bccAddr = null;
        String sub = null;
        String stDateStr = null;
        String xMailer = null;
        String fs = null;

        try {
            // All header reads share one try block, so the first failure stops collection. Every
            // field not yet read stays null and is later left out of the banner, and an error
            // marker is added to errorMessage.
            msgID = mimeMess.getMessageID();

            Address add[] = null;
            if ((add = mimeMess.getFrom()) != null) {
                frAdd = mailAPI.addressToString(add);
            }

            // The joined From string is parsed again to split it into display name and bare
            // address for the two separate banner lines.
            InternetAddress in = new InternetAddress(frAdd);
            sdrsName = in.getPersonal();
            sdrsMailId = in.getAddress();
            if ((add = mimeMess.getReplyTo()) != null) {
                rplyAddr = mailAPI.addressToString(add);
            }
            if ((add = mimeMess.getRecipients(Message.RecipientType.TO)) != null) {
                toAddr = mailAPI.addressToString(add);
            }
            if ((add = mimeMess.getRecipients(Message.RecipientType.CC)) != null) {
                ccAddr = mailAPI.addressToString(add);
            }
            if ((add = mimeMess.getRecipients(Message.RecipientType.BCC)) != null) {
                bccAddr = mailAPI.addressToString(add);
            }
            sub = mimeMess.getSubject();
            // The raw Date header is used as written by the sender rather than a parsed Date, so
            // the banner shows the original text and time zone.
            stDateStr = mimeMess.getHeader("Date", null);
            fs = processFlags(mimeMess.getFlags());
            String headArray[] = mimeMess.getHeader("X-Mailer");
            if (headArray != null) {
                xMailer = headArray[0];
            }
        } catch (MessagingException me) {
            incomingMail.errorMessage += "\n\t$ERROR : appendEnvelope$";
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : appendEnvelope()");
            logger.log(Level.INFO, "javax.mail.MessagingException");
            logger.log(Level.SEVERE, "Exception in processing appendEnvelope......");
            me.printStackTrace();
        } catch (Exception e) {
            incomingMail.errorMessage += "\n\t$ERROR : appendEnvelope$";
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : appendEnvelope()");
            logger.log(Level.SEVERE, "Exception in processing appendEnvelope......");
            e.printStackTrace();
        }

        appendContent += "\n\n========================= Forwarded Mail =========================\n\n";

        // The Message ID line is always written, even when the id is null; Sent Date falls back to
        // "UNKNOWN". Every other line appears only when its value is non-null and non-empty.
        appendContent += "    Message ID :  " + msgID + "\n";
        appendContent += "     Sent Date :  " + (stDateStr != null ? stDateStr : "UNKNOWN") + "\n";
        if (xMailer != null && !xMailer.equals("")) {
            appendContent += "      X-Mailer :  " + xMailer + "\n";
        }
        // processFlags always inserts " --- " between system and user flags, so a string equal to
        // exactly " --- " means the message had no flags and the line is skipped.
        if (fs != null && (!fs.equals("") && !fs.equals(" --- "))) {
            appendContent += "         Flags :  " + fs + "\n";
        }
        if (frAdd != null && !frAdd.equals("")) {
            appendContent += "          From :  " + frAdd + "\n";
        }
        if (sdrsName != null && !sdrsName.equals("")) {
            appendContent += "Name of Sender :  " + sdrsName + "\n";
        }
        if (sdrsMailId != null && !sdrsMailId.equals("")) {
            appendContent += " Sender MailID :  " + sdrsMailId + "\n";
        }

        if (rplyAddr != null && !rplyAddr.equals("")) {
            appendContent += "      Reply To :  " + rplyAddr + "\n";
        }
        if (toAddr != null && !toAddr.equals("")) {
            appendContent += "            To :  " + toAddr + "\n";
        }
        if (ccAddr != null && !ccAddr.equals("")) {
            appendContent += "            Cc :  " + ccAddr + "\n";
        }
        if (bccAddr != null && !bccAddr.equals("")) {
            appendContent += "           Bcc :  " + bccAddr + "\n";
        }
        if (sub != null && !sub.equals("")) {
            appendContent += "       Subject :  " + sub + "\n";
        }
        appendContent += "\n------------------------- Contents -------------------------\n\n";
        incomingMail.plainTextContent += appendContent;
        // The same banner text goes into the HTML body after replaceTxtToHtml, so both bodies stay
        // in step.
        incomingMail.htmlContent += mailAPI.replaceTxtToHtml(appendContent);
    }

    private String processFlags(Flags flags) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Flags.Flag flag : flags.getSystemFlags()) {
                String s;
                if (flag == Flags.Flag.ANSWERED) {
                    s = "\\Answered";
                } else if (flag == Flags.Flag.DELETED) {
                    s = "\\Deleted";
                } else if (flag == Flags.Flag.DRAFT) {
                    s = "\\Draft";
                } else if (flag == Flags.Flag.FLAGGED) {
                    s = "\\Flagged";
                } else if (flag == Flags.Flag.RECENT) {
                    s = "\\Recent";
                } else if (flag == Flags.Flag.SEEN) {
                    s = "\\Seen";
                } else {
                    // Any system flag other than the six listed, such as USER, is written as
                    // "\None" so every flag still takes a slot.
                    s = "\\None";
                }
                sb.append(s);
            }
            sb.append(" --- ");
            for (String userFlag : flags.getUserFlags()) {
                String us;
                if (userFlag != null && !userFlag.equals("")) {
                    us = "\\" + userFlag;
                } else {
                    // An empty user-flag string is also written as "\None".
                    us = "\\None";
                }
                sb.append(us);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processFlags()");
            logger.log(Level.SEVERE, "Exception in processing processFlags......");
            e.printStackTrace();
        }

        // If reading the flags throws, whatever was built before the failure is returned; that can
        // be an empty string without the separator.
        return sb.toString();
    }

    /**
     * This method will read all parts and subparts of multipart message and
     * based on the property type will get plainTextContent body parts and
     * htmlContent Body parts and set to the variable of incomingMail.
     *
     * @param incomingMail
     * @param p
     * @throws java.lang.Exception
     */
    public void processMailContent(IncomingMail incomingMail, Part p) throws Exception {
        logger.log(Level.INFO, "Inside void processMailContent of ProcessMailMessage");
        logger.log(Level.SEVERE, "p : " + p);
        Multipart mp = null;
        // nested is set by the message/rfc822 branch just before it recurses into an embedded
        // message. The banner is written for that top part only, and the flag is cleared at once
        // so the embedded message's own children do not each get one.
        if (incomingMail.nested) {
            logger.log(Level.INFO, "Start Appending Envelope");
            appendEnvelope(incomingMail, (MimeMessage) p);
            incomingMail.nested = false;
        }
        // This lowercased copy is used only by the final attachment test; the branches above read
        // the raw content type, whose case-sensitive contains checks may miss unusually cased
        // types.
        String contentType = p.getContentType().toLowerCase();

        // Besides isMimeType, the raw header is searched for "text/" so that parts whose type
        // string JavaMail does not parse cleanly still count as text, as long as it is not a
        // multipart.
        if (p.isMimeType("text/*") || (!p.getContentType().contains("multipart") && p.getContentType().contains("text/"))) {
            logger.log(Level.INFO, "Inside text/*");
            String fileName = null;

            try {
                fileName = p.getFileName();
            } catch (MessagingException me) {
                incomingMail.errorMessage += "\n\t$ERROR : text/* - p.getFileName()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.INFO, "javax.mail.MessagingException");
                logger.log(Level.SEVERE, "Exception in text/* - p.getFileName()......");
                me.printStackTrace();
            } catch (Exception e) {
                incomingMail.errorMessage += "\n\t$ERROR : text/* - p.getFileName()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "Exception in text/* - p.getFileName()......");
                e.printStackTrace();
            }

            // A text part without a file name is body text; one with a file name is treated as an
            // attached text file.
            if (fileName == null || fileName.equals("")) {
                logger.log(Level.INFO, "Inside fileName == null");
                String partMimeType;

                // The category decides which body a part feeds. Text that is neither HTML nor
                // plain, such as text/enriched, sets both flags and is treated as plain text for
                // both bodies.
                if (p.isMimeType("text/html") || p.getContentType().contains("text/html")) {
                    logger.log(Level.INFO, "Category : text/html");
                    incomingMail.hasHtml = true;
                    partMimeType = "text/html";
                } else if (p.isMimeType("text/plain") || p.getContentType().contains("text/plain")) {
                    logger.log(Level.INFO, "Category : text/plain");
                    incomingMail.hasTxt = true;
                    partMimeType = "text/plain";
                } else {
                    logger.log(Level.INFO, "Category : text/else");
                    incomingMail.hasTxt = true;
                    incomingMail.hasHtml = true;
                    partMimeType = "text/else";
                }

                logger.log(Level.INFO, "partMimeType : " + partMimeType);

                StringBuilder stringbuf = new StringBuilder();

                try {
                    InputStream is = p.getInputStream();

                    // The charset is taken from the raw Content-Type by splitting on ";" and "="
                    // and skipping the first token, which is the type itself. For text/plain;
                    // format=flowed; charset="UTF-8" the tokens after the type are format, flowed,
                    // charset and "UTF-8", and the quotes are removed to give UTF-8. Without a
                    // charset parameter ISO-8859-1 is used.
                    String charset = "ISO-8859-1";
                    StringTokenizer tokenizer = new StringTokenizer(p.getContentType(), ";=");
                    String contentTypeToken = tokenizer.nextToken();

                    while (tokenizer.hasMoreTokens()) {
                        contentTypeToken = tokenizer.nextToken().trim();
                        if (contentTypeToken.toLowerCase().equals("charset") && tokenizer.hasMoreTokens()) {
                            charset = tokenizer.nextToken().trim();
                            charset = charset.replaceAll("\"", "");
                            charset = charset.replaceAll("'", "");
                            break;
                        }
                    }
                    // GBK is a superset of GB2312, so reading with GBK also handles characters
                    // that senders label GB2312 but take from the wider set.
                    if (charset.equalsIgnoreCase("GB2312")) {
                        charset = "GBK";
                    } else if (charset.equalsIgnoreCase("ISO-8859-8-I")) {
                        logger.log(Level.WARNING, "Unsupported ISO-8859-8-I encoding encountered. Trying to use ISO-8859-8 (output may contain errors).");
                        charset = "ISO-8859-8";
                    }
                    logger.log(Level.INFO, "charset " + charset);

                    BufferedReader in = null;
                    try {
                        in = new BufferedReader(new InputStreamReader(is, charset));
                    } catch (UnsupportedEncodingException ue) {
                        logger.log(Level.WARNING, "Converted charset (" + charset + ") does not work. Using default charset (output may contain errors)");
                        try
                        {
                            // MimeUtility.javaCharset maps MIME charset names to Java names; if
                            // that also fails, the platform default charset is used, as the second
                            // warning says.
                            charset = MimeUtility.javaCharset(charset);
                            in = new BufferedReader(new InputStreamReader(is, charset));
                        }
                        catch (UnsupportedEncodingException uex)
                        {
                            logger.log(Level.WARNING, "Converted charset (" + charset + ") does not work. Using default charset (output may contain errors)");
                            in = new BufferedReader(new InputStreamReader(is));
                        }
                    }

                    String token = "";
                    // readLine accepts CRLF, CR or LF, and each line is re-terminated with "\n",
                    // so the text always ends up with LF line endings.
                    while ((token = in.readLine()) != null) {
                        stringbuf.append(token);
                        stringbuf.append("\n");
                    }

                    String text = stringbuf.toString();

                    // Only the one newline added after the last line is removed: "Hi\r\nBye\r\n"
                    // ends up as "Hi\nBye".
                    if (!MailUtilities.isNullOrEmptyString(text) && text.endsWith("\n")) {
                        text = text.substring(0, text.length() - 1);
                    }

                    if (partMimeType.equals("text/html")) {
                        // Inside an alternative block the text is only held in hmc or mc,
                        // replacing any earlier part of the same kind; the block's merge step
                        // appends it once. Outside such a block each part is appended to both
                        // bodies right away.
                        if (incomingMail.multipart_alternative) {
                            incomingMail.hmc = text;
                        } else {
                            // An HTML part outside an alternative block supplies its own HTML, and
                            // a plain version is derived from it with retrievePlaincontent.
                            incomingMail.plainTextContent += mailAPI.retrievePlaincontent(text);
                            incomingMail.htmlContent += text;
                        }
                    } else if (partMimeType.equals("text/plain")) {
                        if (incomingMail.multipart_alternative) {
                            incomingMail.mc = text;
                        } else {
                            incomingMail.plainTextContent += text;
                            incomingMail.htmlContent += mailAPI.replaceTxtToHtml(text);
                        }
                    } else {
                        // For other text types inside an alternative block both held values are
                        // filled, the HTML one by converting the text.
                        if (incomingMail.multipart_alternative) {
                            incomingMail.mc = text;
                            incomingMail.hmc = mailAPI.replaceTxtToHtml(text);
                        } else {
                            incomingMail.plainTextContent += text;
                            incomingMail.htmlContent += mailAPI.replaceTxtToHtml(text);
                        }
                    }
                } catch (Exception ioe) {
                    // Any decoding or reading failure drops this part's text and only logs it;
                    // nothing is added to errorMessage and the walk goes on.
                    logger.log(Level.WARNING, "Problem in process mail content", ioe);
                }
            } else {
                // text part that carries a file name
                logger.log(Level.INFO, "Inside else of fileName == null :: contains Attachments");
                // A named text part is handed to extractAttachments, which saves it as an
                // attachment when attachments were requested.
                extractAttachments(incomingMail, p);
            }
        } else if (p.isMimeType("multipart/alternative")) {

            logger.log(Level.INFO, "Inside multipart/alternative");
            // level tracks multipart nesting depth; each branch that raises it lowers it again
            // before returning normally.
            incomingMail.level += 1;
            // Texts held from an earlier alternative block are dropped, so that only this
            // block's children are merged below.
            incomingMail.mc = "";
            incomingMail.hmc = "";

            try {
                mp = (Multipart) p.getContent();
                int count = 0;
                try {
                    count = mp.getCount();
                } catch (MessagingException me) {
                    incomingMail.errorMessage += "\n\t$ERROR : multipart/alternative - mp.getCount()$";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                    logger.log(Level.INFO, "javax.mail.MessagingException");
                    logger.log(Level.SEVERE, "Exception in multipart/alternative - mp.getCount()......");
                    me.printStackTrace();
                    // MessagingException is rethrown here and in the body-part loop, so it reaches
                    // the outer MessagingException handler below and ends the walk with a
                    // FetcherException. Other exceptions are recorded and the walk continues.
                    throw me;
                } catch (Exception e) {
                    incomingMail.errorMessage += "\n\t$ERROR : multipart/alternative - mp.getCount()$";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                    logger.log(Level.SEVERE, "Exception in multipart/alternative - mp.getCount()......");
                    e.printStackTrace();
                }

                logger.log(Level.INFO, "count : " + count);
                // multipart_alternative is set before each child and cleared after it, because a
                // child that is itself an alternative block clears the flag when it ends. Setting
                // it again keeps later siblings in buffering mode.
                for (int i = 0; i < count; i++) {
                    
                    incomingMail.multipart_alternative = true;
                    logger.log(Level.INFO, "i : " + i);
                    MimeBodyPart mbp = null;

                    try {
                        mbp = (MimeBodyPart) mp.getBodyPart(i);
                    } catch (IndexOutOfBoundsException iobe) {
                        incomingMail.errorMessage += "\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart(" + i + ")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.INFO, "java.lang.IndexOutOfBoundsException");
                        logger.log(Level.SEVERE, "Exception multipart/alternative - mp.getBodyPart(" + i + ").......");
                        iobe.printStackTrace();
                    } catch (MessagingException me) {
                        incomingMail.errorMessage += "\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart(" + i + ")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.INFO, "javax.mail.MessagingException");
                        logger.log(Level.SEVERE, "Exception multipart/alternative - mp.getBodyPart(" + i + ").......");
                        me.printStackTrace();
                        throw me;
                    } catch (Exception e) {
                        incomingMail.errorMessage += "\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart(" + i + ")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.SEVERE, "Exception multipart/alternative - mp.getBodyPart(" + i + ").......");
                        e.printStackTrace();
                    }
                    processMailContent(incomingMail, mbp);
                    incomingMail.multipart_alternative = false;
                   
                }
                
            } catch (IOException ioe) {
                incomingMail.errorMessage += "\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "java.io.IOException");
                logger.log(Level.SEVERE, "Exception multipart/alternative - p.getContent()......");
                ioe.printStackTrace();
            } catch (MessagingException me) {
                incomingMail.errorMessage += "\n\t$ERROR : multipart/alternative - MessagingException while handling the mail";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "javax.mail.MessagingException");
                logger.log(Level.SEVERE, "Exception multipart/alternative - p.getContent()......");
                me.printStackTrace();
                // A structural MessagingException aborts the whole content walk. The
                // FetcherException carries the accumulated errorMessage and is the exception
                // loadProperties passes on to its caller.
                throw new FetcherException(incomingMail.errorMessage, new MessagingException(incomingMail.errorMessage), true, true);
            } catch (Exception e) {
                incomingMail.errorMessage += "\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "Exception multipart/alternative - p.getContent()......");
                e.printStackTrace();
            }

            // The held texts are merged once. With both present each goes to its own body; with
            // only HTML the plain body is derived by retrievePlaincontent; with only plain text
            // the HTML body comes from replaceTxtToHtml; with neither, two empty strings are
            // appended, which changes nothing.
            if (!incomingMail.mc.equals("") && !incomingMail.hmc.equals("")) {
                incomingMail.plainTextContent += incomingMail.mc;
                incomingMail.htmlContent += incomingMail.hmc;
            } else if (incomingMail.mc.equals("") && !incomingMail.hmc.equals("")) {
                incomingMail.plainTextContent += mailAPI.retrievePlaincontent(incomingMail.hmc);
                incomingMail.htmlContent += incomingMail.hmc;
            } else if (!incomingMail.mc.equals("") && incomingMail.hmc.equals("")) {
                incomingMail.plainTextContent += incomingMail.mc;
                incomingMail.htmlContent += mailAPI.replaceTxtToHtml(incomingMail.mc);
            } else {
                incomingMail.plainTextContent += incomingMail.mc;
                incomingMail.htmlContent += incomingMail.hmc;
            }

            incomingMail.level -= 1;
        } else if (p.isMimeType("multipart/*")) {
            // Every other multipart kind, such as mixed or related, is walked child by child in
            // order without buffering, so each child adds to the bodies or to the attachments as
            // it is reached.
            logger.log(Level.INFO, "Inside multipart/*");
            incomingMail.level += 1;

            try {
                mp = (Multipart) p.getContent();
                int count1 = 0;
                try {
                    count1 = mp.getCount();
                } catch (MessagingException me) {
                    incomingMail.errorMessage += "\n\t$ERROR : multipart/* - mp.getCount()$";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                    logger.log(Level.SEVERE, "javax.mail.MessagingException");
                    logger.log(Level.SEVERE, "Exception in multipart/* - mp.getCount()......");
                    me.printStackTrace();
                    throw me;
                } catch (Exception e) {
                    incomingMail.errorMessage += "\n\t$ERROR : multipart/* - mp.getCount()$";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                    logger.log(Level.INFO, "Exception in multipart/* - mp.getCount()......");
                    e.printStackTrace();
                }

                logger.log(Level.INFO, "count1 : " + count1);
                for (int j = 0; j < count1; j++) {
                    logger.log(Level.INFO, "j : " + j);
                    MimeBodyPart mbp = null;

                    try {
                        mbp = (MimeBodyPart) mp.getBodyPart(j);
                    } catch (IndexOutOfBoundsException iobe) {
                        incomingMail.errorMessage += "\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart(" + j + ")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.SEVERE, "java.lang.IndexOutOfBoundsException");
                        logger.log(Level.INFO, "Exception multipart/* - mp.getBodyPart(" + j + ").......");
                        iobe.printStackTrace();
                    } catch (MessagingException me) {
                        incomingMail.errorMessage += "\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart(" + j + ")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.SEVERE, "javax.mail.MessagingException");
                        logger.log(Level.INFO, "Exception multipart/* - mp.getBodyPart(" + j + ").......");
                        me.printStackTrace();
                        throw me;
                    } catch (Exception e) {
                        incomingMail.errorMessage += "\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart(" + j + ")$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.INFO, "Exception multipart/* - mp.getBodyPart(" + j + ").......");
                        e.printStackTrace();
                    }
                    // The recursion shares the same IncomingMail, so state set by earlier
                    // siblings, such as hasHtml, is visible when later siblings such as images are
                    // examined.
                    processMailContent(incomingMail, mbp);
                }
            } catch (IOException ioe) {
                incomingMail.errorMessage += "\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "java.io.IOException");
                logger.log(Level.INFO, "Exception multipart/* - p.getContent()......");
                ioe.printStackTrace();
            } catch (MessagingException me) {
                incomingMail.errorMessage += "\n\t$ERROR : multipart/* - MessagingException while handling the mail";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.SEVERE, "javax.mail.MessagingException");
                logger.log(Level.INFO, "Exception multipart/* - p.getContent()......");
                me.printStackTrace();
                // Handled the same way as in the alternative branch: the walk ends with a
                // FetcherException carrying errorMessage.
                throw new FetcherException(incomingMail.errorMessage, new MessagingException(incomingMail.errorMessage), true, true);
            } catch (Exception e) {
                incomingMail.errorMessage += "\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                logger.log(Level.INFO, "Exception multipart/* - p.getContent()......");
                e.printStackTrace();
            }

            incomingMail.level -= 1;
        } else if (p.isMimeType("message/*")) {

            logger.log(Level.INFO, "Inside message/*");

            // An embedded message is handled only when attachments were requested; otherwise the
            // whole rfc822 part is skipped.
            if (p.isMimeType("message/rfc822")) {
                logger.log(Level.INFO, "Inside message/rfc822");

                if (incomingMail.propertyType.contains(MailProperty.ATTACHMENT)) {

                    //Extraction of .msg Attachments from Mail content
                    if ("ATTACHMENT".equalsIgnoreCase(p.getDisposition())) {

                        // processMsgFileConfig chooses what happens to an embedded message marked
                        // as an attachment: processboth saves it as a file and also inlines its
                        // content, processattachmentalone only saves it, and processcontentalone
                        // only inlines it.
                        if (("processboth".equals(incomingMail.processMsgFileConfig)) || ("processattachmentalone".equals(incomingMail.processMsgFileConfig))) {

                            Message embeddedMessage = (Message) p.getContent();
                            String embeddedMessageSubject = embeddedMessage.getSubject();
                            Part embeddedPart = (Part) p.getContent();

                            // The embedded message is serialized in full, headers included, into
                            // memory, and the stream over those bytes becomes the attachment
                            // content.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            embeddedPart.writeTo(bos);

                            InputStream is = null;
                            BufferedInputStream bis = null;

                            try {
                                is = new ByteArrayInputStream(bos.toByteArray());
                                bis   = new BufferedInputStream(is, incomingMail.buflen);

                                // The decoded subject of the embedded message is used as the
                                // attachment name; with no subject nothing is saved.
                                if (!MailUtilities.isNullOrEmptyString(embeddedMessageSubject)) {
                                    embeddedMessageSubject = mailAPI.decodeMime(embeddedMessageSubject);
                                    incomingMail.addAttachment(embeddedMessageSubject, bis, true);
                                } else {
                                    logger.log(Level.INFO, "No subject found for file attachment of type .msg. Unable to write the file.");
                                }
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception in processing an attachment of format .msg: {0}", e.getMessage());
                                e.printStackTrace();
                            } finally {
                                // Only the byte-array stream is closed here; bis was handed to
                                // addAttachment.
                                if (is != null) {
                                    is.close();
                                }
                            }
                        }
                    }

                    if (("processboth".equals(incomingMail.processMsgFileConfig)) || ("processcontentalone".equals(incomingMail.processMsgFileConfig))) {
                        incomingMail.level += 1;
                        // Setting nested makes the recursive call write the forwarded-mail banner
                        // before the embedded message's parts. The closing banner is appended to
                        // both bodies after the call returns.
                        incomingMail.nested = true;
                        processMailContent(incomingMail, (Part) p.getContent());
                        logger.log(Level.INFO, "End Appending Envelope");
                        incomingMail.plainTextContent += "\n\n====================== End of Forwarded Mail ======================\n\n";
                        incomingMail.htmlContent += mailAPI.replaceTxtToHtml("\n\n====================== End of Forwarded Mail ======================\n\n");
                        incomingMail.level -= 1;
                    }
                }
            } else {
                // Message types other than rfc822, such as delivery-status reports, are read as
                // raw ISO-8859-1 lines and appended only to the plain body.
                logger.log(Level.INFO, "Inside message/else");

                try {
                    try {
                        StringBuilder buffer = new StringBuilder();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream(), "ISO-8859-1"));
                        String tok = "";
                        while ((tok = rd.readLine()) != null) {
                            buffer.append(tok);
                            buffer.append("\n");
                        }
                        incomingMail.plainTextContent += buffer.toString();
                    } catch (IOException ioe) {
                        incomingMail.errorMessage += "\n\t$ERROR : message/else - dh.writeTo(baos) or baos.flush() or baos.close()$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.SEVERE, "java.io.IOException");
                        logger.log(Level.INFO, "Exception in message/else - dh.writeTo(baos) or baos.flush() or baos.close()......");
                        ioe.printStackTrace();
                    } catch (Exception e) {
                        incomingMail.errorMessage += "\n\t$ERROR : message/else - dh.writeTo(baos) or baos.flush() or baos.close()$";
                        logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                        logger.log(Level.INFO, "Exception in message/else - dh.writeTo(baos) or baos.flush() or baos.close()......");
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    incomingMail.errorMessage += "\n\t$ERROR : message/else - p.getDataHandler()$";
                    logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : processMailContent()");
                    logger.log(Level.INFO, "Exception in message/else - p.getDataHandler......");
                    e.printStackTrace();
                }
            }
        } else if (contentType.contains("application/") || (!contentType.contains("multipart") && contentType.contains("application/"))
                || p.isMimeType("image/*") || p.isMimeType("audio/*") || p.isMimeType("video/*")
                || p.isMimeType("x-url/*") || p.isMimeType("java/*") || p.getFileName() != null) {
            // The last branch sends application, image, audio, video and similar parts to
            // extractAttachments, and also any other part with a file name. Parts that match none
            // of the branches add nothing.
            extractAttachments(incomingMail, p);
        }
    } //processMailContent method ends here 

    /**
     * This method will extract attachment from mime part
     * @param incomingMail
     * @param ep
     */
    public void extractAttachments(IncomingMail incomingMail, Part ep) {
        // Decides whether a part is an inline image referenced by the HTML gathered so far, an
        // S/MIME signature to skip, or a regular attachment. The inline check runs first and sets
        // success, and only a part that was not inlined and has a file name is saved as an
        // attachment.
        try {
            logger.log(Level.INFO, "Inside extractAttachments...");
            String filename = ep.getFileName();
            logger.log(Level.FINE, "filename in extractAttachments : " + filename);
            // File names may be MIME encoded words, so they are decoded before being used as keys
            // or saved names.
            if (filename != null && !"".equals(filename)) {
                filename = mailAPI.decodeMime(filename);
                logger.log(Level.FINE, "filename after decoding is : " + filename);
            }
            boolean success = false;
            // Inline detection needs HTML already seen (hasHtml) and the INLINE property
            // requested. Only parts with a Content-ID are considered, and Content-Location is
            // checked only inside that same test.
            if (incomingMail.hasHtml && incomingMail.propertyType.contains(MailProperty.INLINE)) {
                String[] contentIds = ep.getHeader("Content-ID");
                if (contentIds != null) {
                    BufferedInputStream bis = new BufferedInputStream(ep.getInputStream(), incomingMail.buflen);
                    String[] contentTypes = ep.getHeader("Content-Type");
                    String[] contentLoc = ep.getHeader("Content-Location");
                    if (contentTypes != null && contentTypes.length > 0) {
                        String contentType = contentTypes[0];
                        logger.log(Level.INFO, " contentType {0}", new Object[]{contentType});
                        if (contentType.contains("image")) {
                            if (contentIds.length > 0) {
                                String id = contentIds[0];
                                // The Content-ID is turned into the form used in HTML references:
                                // "<img001@mail>" becomes "cid:img001@mail". Without a closing
                                // bracket, everything after the opening one is kept.
                                int idStartIndex = id.indexOf("<");
                                int idEndIndex = id.indexOf(">");
                                int dotIndex = id.indexOf(".");
                                logger.log(Level.FINE, "dotIndex {0}", dotIndex);                                
                                if (idEndIndex != -1) {
                                    id = "cid:" + id.substring(idStartIndex + 1, idEndIndex);

                                } else {
                                    id = "cid:" + id.substring(idStartIndex + 1);
                                }
                                // The id counts as referenced if it appears in hmc, which holds
                                // HTML still buffered inside an alternative block, or in
                                // htmlContent as a quoted value or right after "src=". Only then
                                // is the image added inline.
                                if ((incomingMail.hmc != null && incomingMail.hmc.contains(id)) || (incomingMail.htmlContent != null && incomingMail.htmlContent.contains("\"" + id + "\"")) || (incomingMail.htmlContent != null && incomingMail.htmlContent.contains("src=" + id))) {
                                    try {
                                        incomingMail.addInlineImage(filename, id, bis, contentType);
                                        success = true;
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    success = false;
                                }
                            }
                            String contentLocation = null;
                            // Newlines and tab continuation sequences are removed so a folded
                            // Content-Location header matches the quoted value in the HTML.
                            if (contentLoc != null && contentLoc.length > 0) {
                                contentLocation = contentLoc[0];
                                contentLocation = contentLocation.replaceAll("\n", "");
                                contentLocation = contentLocation.replaceAll("\r\t", "");
                            }
                            if (contentLocation != null) {
                                if ((incomingMail.hmc != null && incomingMail.hmc.contains("\"" + contentLocation + "\"")) || (incomingMail.htmlContent != null && incomingMail.htmlContent.contains("\"" + contentLocation + "\""))) {
                                    try {
                                        // A location without a dot gets an extension from the
                                        // image type, so "logo" sent as image/png is stored as
                                        // "logo.png"; other image types keep the bare location.
                                        if (!contentLocation.contains(".")) {
                                            if (contentType.contains("jpeg") || contentType.contains("jpg")) {
                                                contentLocation = contentLocation + ".jpg";
                                            } else if (contentType.contains("gif")) {
                                                contentLocation = contentLocation + ".gif";
                                            } else if (contentType.contains("png")) {
                                                contentLocation = contentLocation + ".png";
                                            } else if (contentType.contains("bmp")) {
                                                contentLocation = contentLocation + ".bmp";
                                            } else {
                                                logger.log(Level.INFO, "Unrecongized file extension. it should be valid inline Image :: {0}", contentLocation);
                                            }
                                        }
                                        // The location is mapped to itself, so the HTML reference
                                        // and the stored file name are the same string.
                                        incomingMail.inlineCidVsFileNameMap.put(contentLocation, contentLocation);
                                        if (success) {
                                            // If the cid match above already handed its stream to
                                            // addInlineImage, a new stream is opened so the
                                            // location entry does not share that stream.
                                            bis = new BufferedInputStream(ep.getInputStream(), incomingMail.buflen);
                                        }
                                        incomingMail.inlineFileNameVsStreamMap.put(contentLocation, bis);
                                        success = true;
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // S/MIME signature and envelope files are never saved as attachments, even when they
            // were not matched inline.
            if(filename != null && (filename.equalsIgnoreCase("smime.p7s") || filename.equalsIgnoreCase("smime.p7m"))){
                logger.log(Level.INFO, "{0} attachment file got skipped from extraction since it was not attached by the user.", filename);
                return;
            }
            else{
                // A named part that was not inlined is saved only when attachments were requested;
                // without that property it is dropped silently.
                if (!success && filename != null && !filename.equals("")) {

                    if (incomingMail.propertyType.contains(MailProperty.ATTACHMENT)) {

                        int fileSize;
                        InputStream is;
                        BufferedInputStream bis;

                        try {
                            // The size is read only for the error text below, so a failed read
                            // names both the file and its reported size.
                            fileSize = ep.getSize();
                            try {
                                is = ep.getInputStream();
                                bis = new BufferedInputStream(is, incomingMail.buflen);
                                // The last argument false marks a regular file attachment; the
                                // rfc822 branch passes true for a saved embedded message.
                                incomingMail.addAttachment(filename, bis, false);
                            } catch (IOException ioe) {
                                incomingMail.errorAttachment += "\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : " + filename + " - fileSize : " + fileSize + " $";
                                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
                                logger.log(Level.SEVERE, "java.io.IOException");
                                logger.log(Level.INFO, "Exception in getting file content - ep.getInputStream()......");
                                ioe.printStackTrace();
                            } catch (MessagingException me) {
                                incomingMail.errorAttachment += "\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : " + filename + " - fileSize : " + fileSize + " $";
                                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
                                logger.log(Level.SEVERE, "javax.mail.MessagingException");
                                logger.log(Level.INFO, "Exception in getting file content - ep.getInputStream()......");
                                me.printStackTrace();
                            } catch (Exception e) {
                                incomingMail.errorAttachment += "\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : " + filename + " - fileSize : " + fileSize + " $";
                                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
                                logger.log(Level.INFO, "Exception in getting file content - ep.getInputStream()......");
                                e.printStackTrace();
                            }
                        } catch (MessagingException me) {
                            incomingMail.errorAttachment += "\n\t$ERROR : extractAttachments - fileSize - ep.getSize() - filename : " + filename + " $";
                            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
                            logger.log(Level.SEVERE, "javax.mail.MessagingException");
                            logger.log(Level.INFO, "Exception in getting fileSize - ep.getSize()......");
                            me.printStackTrace();
                        } catch (Exception e) {
                            incomingMail.errorAttachment += "\n\t$ERROR : extractAttachments - fileSize - ep.getSize()$";
                            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
                            logger.log(Level.INFO, "Exception in getting fileSize - ep.getSize()......");
                            e.printStackTrace();
                        }
                    }

                } else if (!success) {
                    // A part with no usable file name that also was not inlined is recorded in
                    // errorAttachment as unrecognised rather than saved under a made-up name.
                    incomingMail.errorAttachment += "\n\t$ERROR : extractAttachments - Unrecognised Attachment - filename is null or empty$";
                    logger.log(Level.INFO, "Unrecognised Attachment : " + filename);
                }
            }
        } catch (MessagingException me) {
            // Any MessagingException not handled above, including one from getFileName, ends up
            // here and is recorded in errorAttachment with the getFileName label.
            incomingMail.errorAttachment += "\n\t$ERROR : extractAttachments - ep.getFileName()$";
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
            logger.log(Level.INFO, "javax.mail.MessagingException");
            logger.log(Level.INFO, "Exception in getting filename - ep.getFileName()......");
            me.printStackTrace();
        } catch (Exception e) {
            incomingMail.errorAttachment += "\n\t$ERROR : extractAttachments - ep.getFileName()$";
            logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : extractAttachments()");
            logger.log(Level.INFO, "Exception in getting filename - ep.getFileName()......");
            e.printStackTrace();
        }
    }
}
