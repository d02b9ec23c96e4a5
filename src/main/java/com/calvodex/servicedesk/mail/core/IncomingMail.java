/*
 * Holds everything gathered from one fetched mail, whether it arrived as a JavaMail message or an
 * EWS item, together with the flags and lookup results that later processing sets on it.
 * Construction reads the attachment size limit and the mail-processing settings. Header fields
 * change only through package-private setters, while body parts come in through addAttachment and
 * addInlineImage, which rename files so every key in the attachment and inline maps is distinct.
 * The collected state can be rendered as a short text or HTML summary, a JSON object, debug log
 * lines or the raw MIME text. Two timestamps track how long processing has taken.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.sun.mail.imap.IMAPMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import microsoft.exchange.webservices.data.core.service.item.Item;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncomingMail {

    private static Logger logger = Logger.getLogger(IncomingMail.class.getName());

    /**
     * Shared helper used here for MIME parsing, file-name rules, virus scanning, attachment
     * validation and map-to-JSON conversion.
     */
    private MailAPI mailAPI = MailAPI.getInstance();

    /**
     * Image extensions accepted for inline images. addInlineImage keeps a file's own extension
     * only if it is listed here; otherwise it takes the first entry found inside the content type,
     * so list order decides ties.
     */
    private static List<String> extnList = Arrays.asList(new String[] {"png","jpg", "jpeg", "gif", "bmp"});

    /**
     * Creation time in milliseconds; getCumulativeTime measures from here.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Moved forward on every getProgressedTime call, so that method measures from its previous
     * call, or from creation on the first call.
     */
    private long lastUpdatedTime = startTime;

    /**
     * Raw fetched message of any type; getOriginalMimeContent reads it only when it is a
     * MimeMessage.
     */
    private Object message;

    // EWS item of the mail, when fetched via EWS
    private Item ewsItem;

    private IMAPMessage imapMessage = null;
    private String fromAddress = null;
    private String toAddress = null;
    private String ccAddress = null;
    private String bccAddress = null;
    private String messageId = null;
    private String inReplyTo = null;
    private String referencesHeader = null;
    private String replyAddress = null;
    private Long receivedDate = null;
    private Long sentDate = null;
    private String senderName = null;
    /**
     * Header name to value; a header that appears more than once can keep only one value in this
     * map.
     */
    private HashMap<String, String> allHeaders = new HashMap<>();
    /**
     * Set only together with ewsMimeMessage, through setEwsMimeContent, so the two stay
     * consistent.
     */
    private String ewsMimeContent = null;
    private MimeMessage ewsMimeMessage = null;
    private Integer mailSize = null;
    private boolean mailMovedToErrorFolder = false;

    public String subject = null;
    public String xComments = null;
    public String xComments2 = null;
    public String xMailer = null;
    public String xPriority = null;

    /**
     * Start empty rather than null, so summary and JSON output have a value even when the mail has
     * no such body part.
     */
    public String plainTextContent="";
    public String htmlContent="";
    public Long userId=null;

    public String flagStatus;
    boolean nested = false;
    String errorMessage = "";
    String errorAttachment = "";
    boolean multipart_alternative = false;

	String hmc = "";
	String mc = "";
	int level = 0;
    int buflen = 1024;

    /**
     * Filled by putFileNameAndContentType and read by getContentTypeForAttachment; a second put
     * for the same file name replaces the first content type.
     */
    private HashMap<String, String> fileNameAndContentType = new HashMap<>();

    /**
     * fileName, bufferInputStream
     */
    public HashMap<String, BufferedInputStream> attachmentMap = new HashMap<>();
    /**
     * Accepted attachment names in the order they were added, the same names used as keys in
     * attachmentMap; addAttachment checks this list for duplicate names.
     */
    public ArrayList<String> attachmentList = new ArrayList<>();

    /**
     * Outer key is the attachment type, inner map is key to value; putInStrippedAttachmentMap
     * makes repeated inner keys distinct instead of overwriting them.
     */
    public HashMap<String, HashMap<String, String>> strippedAttachmentMap = new HashMap<>();

    /**
     * FileName, InputStream
     */
    public LinkedHashMap<String, BufferedInputStream> inlineFileNameVsStreamMap = new LinkedHashMap<>();

    /**
     * cid, fileName
     */
    public LinkedHashMap<String, String> inlineCidVsFileNameMap = new LinkedHashMap<>();

    public boolean hasInline = false;
    public boolean hasAttachments=false;
    public boolean hasTxt = false;
    public boolean hasHtml = false;

    /**
     * Defaults used when initDBProperties cannot read the setting: 10 MB, which is 10 * 1024 *
     * 1024 = 10485760 bytes.
     */
    public String maxAttachmentSizeInMB = "10";
    public Long maxAttachmentSizeInBytes = 10*1024*1024L;

    public Long notificationIdForReplyId = null;
    public Long notificationIdForMessageId = null;
    public Long notificationIdForReferenceId = null;

    public String notificationType = null;

    public boolean processMailFromNewUser = false;
    public boolean dropMail = false;
    public boolean stopNotification = false;
    public boolean isBouncedMail = false;
    public boolean isBccMail = false;
    public boolean isMailFromBCCRecipient = false;
    public String module = null;
    public Long moduleId = null;
    /**
     * Replaced by the "processMsgEmlAttachment" setting, falling back to "processboth" when it is
     * not set.
     */
    public String processMsgFileConfig = "processboth";
    public boolean canCheckReferencesAgainstNotification = true;

    public DataObject notificationDO = null;
    MailConstants.PropertyType propertyType = null;

    public HashMap<String, Object> avScanDetails = new HashMap<>();
    public Object moduleBean = null;

    /**
     * Loads the size limit and processing settings before any field is filled.
     */
    protected IncomingMail(){
        this.initDBProperties();
    }

    /**
     * Accepts any message type; the type matters only in getOriginalMimeContent.
     */
    public IncomingMail(Object m) {
        this();
        this.message = m;
        logger.log(Level.INFO, "Mail object created at : "+this.startTime);
    }

    /**
     * Chains through the Object constructor, so the settings load once and the start time is
     * logged before the EWS item is attached.
     */
    public IncomingMail(Message message, Item ewsItem) {
        this(message);
        this.ewsItem = ewsItem;
    }


    public Object getMessage(){
        return this.message;
    }

    // Time elapsed since this mail object was created
    public long getCumulativeTime(){
    	return System.currentTimeMillis() - this.startTime;
    }

    /**
     * Returns milliseconds since the previous call and restarts the interval; with creation at 0
     * and calls at 1000 and 1250, the results are 1000 and then 250.
     */
    public long getProgressedTime(){
        long timeInMillis = System.currentTimeMillis() - this.lastUpdatedTime;
        this.lastUpdatedTime = System.currentTimeMillis();
        return timeInMillis;
    }

    public boolean isMailMovedToErrorFolder() {
        return mailMovedToErrorFolder;
    }

    public void setMailMovedToErrorFolder(boolean mailMovedToErrorFolder) {
        this.mailMovedToErrorFolder = mailMovedToErrorFolder;
    }

    public IMAPMessage getImapMessage() {
        return imapMessage;
    }

    /**
     * Casts to IMAPMessage, so passing a message of another type throws ClassCastException.
     */
    public void setImapMessage(Message imapMessage) {
        this.imapMessage = (IMAPMessage) imapMessage;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress.toLowerCase().trim();
    }

    public String getToAddress() {
        return toAddress;
    }

    void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    void setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }

    public String getBccAddress() {
        return bccAddress;
    }

    void setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
    }

    public String getMessageId() {
        return messageId;
    }

    void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public String getReferencesHeader() {
        return referencesHeader;
    }

    void setReferencesHeader(String referencesHeader) {
        this.referencesHeader = referencesHeader;
    }

    public String getReplyAddress() {
        return replyAddress;
    }

    void setReplyAddress(String replyAddress) {
        this.replyAddress = replyAddress;
    }

    public Long getReceivedDate() {
        return receivedDate;
    }

    void setReceivedDate(Long receivedDate) {
        this.receivedDate = receivedDate;
    }

    public Long getSentDate() {
        return sentDate;
    }

    void setSentDate(Long sentDate) {
        this.sentDate = sentDate;
    }

    public String getSenderName() {
        return senderName;
    }

    void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public HashMap<String, String> getAllHeaders() {
        return allHeaders;
    }

    void setAllHeaders(HashMap<String, String> allHeaders) {
        this.allHeaders = allHeaders;
    }

    protected String getEwsMimeContent(){
        return this.ewsMimeContent;
    }

    /**
     * Parses the MIME text once here and keeps the result, so getEwsMimeMessage returns the cached
     * MimeMessage without parsing again.
     */
    public void setEwsMimeContent(String ewsMimeContent){
        this.ewsMimeContent = ewsMimeContent;
        this.ewsMimeMessage = mailAPI.getMimeMessageFromMimeContent(ewsMimeContent);
    }

    protected MimeMessage getEwsMimeMessage(){
        return ewsMimeMessage;
    }

    public Integer getMailSize() {
        return mailSize;
    }

    void setMailSize(Integer mailSize) {
        this.mailSize = mailSize;
    }

    public Item getEwsItem() {
        return ewsItem;
    }

    /**
     * Initializes the attachment size limit and mail processing settings.
     */
    private void initDBProperties(){
        try{
            // The configured limit arrives as a string of megabytes; "25" becomes 25 * 1024 * 1024
            // = 26214400 bytes.
            this.maxAttachmentSizeInMB = HdServiceDeskUtil.getInstance().getFileAttachmentSize();
            this.maxAttachmentSizeInBytes  = 1024 * 1024 * Long.parseLong(this.maxAttachmentSizeInMB);
           this.processMsgFileConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("processMsgEmlAttachment", "EMAIL_PROCESSING", "processboth");
            this.canCheckReferencesAgainstNotification = MailAPI.getInstance().canCheckReferencesAgainstNotification();

        }
        catch(Exception ex){
            // Errors are printed rather than thrown, so construction goes on and any setting not
            // yet read keeps its field default.
            ex.printStackTrace();
        }
    }

    /**
     * Builds a multi-line summary for logs or notices; a field that is null is printed as the text
     * "null".
     */
    public String getBasicDetails(){
        StringBuilder basicDetails = new StringBuilder();
        try {
            basicDetails.append("\n");
            basicDetails.append("From address : ");
            basicDetails.append(this.fromAddress);
            basicDetails.append("\n");
            basicDetails.append("To address : ");
            basicDetails.append(this.toAddress);
            basicDetails.append("\n");
            basicDetails.append("CC address : ");
            basicDetails.append(this.ccAddress);
            basicDetails.append("\n");
            basicDetails.append("Subject : ");
            basicDetails.append(this.subject);
            basicDetails.append("\n");
            basicDetails.append("Sent Date : ");
            // SimpleDateFormat formats a Number as epoch milliseconds, so the Long sent date is
            // accepted directly.
            basicDetails.append(new SimpleDateFormat("dd MMM, yyyy HH:mm:ss zzz").format(this.getSentDate()));
            basicDetails.append("\n");
            if (this.plainTextContent != null && !this.plainTextContent.isEmpty()){
                String plainText = this.plainTextContent;
                // Removes anything between angle brackets, matching lazily so "<b>Hi</b> there"
                // becomes "Hi there" rather than losing everything between the first "<" and the
                // last ">".
                plainText = plainText.replaceAll("<.*?>", "");
                basicDetails.append("Short Description : ");
                // Adds at most the first 100 characters of the tag-stripped text.
                basicDetails.append(plainText, 0, Math.min(plainText.length(), 100));
            }
        } catch (Exception ex) {
            // Any exception stops the appending, so the summary returned holds only the lines
            // built before it.
            ex.printStackTrace();
        }
        return basicDetails.toString();
    }

    public String getBasicDetailsHtml(){
        // Same summary with each newline turned into an HTML line break.
        return this.getBasicDetails().replaceAll("\n", "<br>");
    }

    /**
     * Several JSON keys differ from the field names: "mail_content" holds htmlContent and
     * "adduser_email" holds processMailFromNewUser.
     */
    public JSONObject getJSONObject(){
        JSONObject incomingMailJSON = new JSONObject();

        try{

            //Mail properties
            incomingMailJSON.put("from_address", this.fromAddress);
            incomingMailJSON.put("to_address", this.toAddress);
            incomingMailJSON.put("cc_address", this.ccAddress);
            incomingMailJSON.put("bcc_address", this.bccAddress);
            incomingMailJSON.put("message_id", this.messageId);
            incomingMailJSON.put("in_reply_to", this.inReplyTo);
            incomingMailJSON.put("references_header", this.referencesHeader);
            incomingMailJSON.put("reply_address", this.replyAddress);
            incomingMailJSON.put("received_date", this.receivedDate);
            incomingMailJSON.put("sent_date", this.sentDate);
            incomingMailJSON.put("sender_name", this.senderName);
            // The header map is wrapped as a nested JSON object rather than being flattened into
            // the top level.
            incomingMailJSON.put("all_headers", new JSONObject(this.allHeaders));
            incomingMailJSON.put("subject", this.subject);
            incomingMailJSON.put("x_comments", this.xComments);
            incomingMailJSON.put("x_comments2", this.xComments2);
            incomingMailJSON.put("x_mailer", this.xMailer);
            incomingMailJSON.put("x_priority", this.xPriority);
            incomingMailJSON.put("x_mailer", this.xMailer);
            incomingMailJSON.put("plain_text_content", this.plainTextContent);
            incomingMailJSON.put("mail_content", this.htmlContent);
            incomingMailJSON.put("user_id", this.userId);
            incomingMailJSON.put("mail_size", this.mailSize);
            incomingMailJSON.put("has_inline", this.hasInline);
            incomingMailJSON.put("has_Txt", this.hasTxt);
            incomingMailJSON.put("has_html", this.hasHtml);
            incomingMailJSON.put("has_attachments", this.hasAttachments);
            incomingMailJSON.put("mail_attachment_size_limit_in_MB", this.maxAttachmentSizeInMB);
            incomingMailJSON.put("mail_attachment_size_limit_in_bytes", this.maxAttachmentSizeInBytes);
            incomingMailJSON.put("notificationid_for_replyid", this.notificationIdForReplyId);
            incomingMailJSON.put("notificationid_for_messageid", this.notificationIdForMessageId);
            incomingMailJSON.put("notificationid_for_referenceid", this.notificationIdForReferenceId);
            incomingMailJSON.put("can_check_references_against_notification", this.canCheckReferencesAgainstNotification);
            incomingMailJSON.put("notification_type", this.notificationType);
            incomingMailJSON.put("adduser_email", this.processMailFromNewUser);
            incomingMailJSON.put("drop_mail", this.dropMail);
            incomingMailJSON.put("stop_notification", this.stopNotification);
            incomingMailJSON.put("bounced_mail", this.isBouncedMail);
            incomingMailJSON.put("module", this.module);

            //Collections
            incomingMailJSON.put("attachment_filename_vs_stream", mailAPI.mapToJSONObject(this.attachmentMap));
            // The list keeps its insertion order as a JSON array; the map-based collections go
            // through mailAPI.mapToJSONObject.
            incomingMailJSON.put("attachment_list", new JSONArray(this.attachmentList));
            incomingMailJSON.put("inline_filename_vs_stream", mailAPI.mapToJSONObject(this.inlineFileNameVsStreamMap));
            incomingMailJSON.put("inline_cid_vs_filename", mailAPI.mapToJSONObject(this.inlineCidVsFileNameMap));
            incomingMailJSON.put("stripped_attachment", mailAPI.mapToJSONObject(this.strippedAttachmentMap));

        } catch (Exception ex) {
            // A failure leaves the JSON with only the keys added before it.
            ex.printStackTrace();
        }
        return incomingMailJSON;
    }

    /**
     * Logs nothing unless the mail debugger setting is on.
     */
    protected void printDebugProperties(){
        try{
            if (this.mailAPI.isDebuggerEnabled()){
                logger.log(Level.INFO, "=================INCOMING PROPERTIES=================");
                logger.log(Level.INFO, "        sendersName : "+this.senderName);
                logger.log(Level.INFO, "        fromAddress : "+this.fromAddress);
                logger.log(Level.INFO, "          ccAddress : "+this.ccAddress);
                logger.log(Level.INFO, "          toAddress : "+this.toAddress);
                logger.log(Level.INFO, "         bccAddress : "+this.bccAddress);
                logger.log(Level.INFO, "       replyAddress : "+this.replyAddress);

                logger.log(Level.INFO, "    inlineCidVsFile : "+this.inlineCidVsFileNameMap);
                logger.log(Level.INFO, " inlineFileVsStream : "+this.inlineFileNameVsStreamMap);
                logger.log(Level.INFO, "fileAttachment List : "+this.attachmentList);

                logger.log(Level.INFO, "      final headers : "+this.allHeaders);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * @return Mime Content of the mail.
     */
    public String getOriginalMimeContent() {
        try{
            // EWS MIME text takes priority when present, because the message object is then not
            // read here.
            if (this.ewsMimeContent != null){
                return this.ewsMimeContent;
            }
            else if(this.message instanceof MimeMessage){
                // Reads the message stream as UTF-8 line by line and joins the lines with "\n", so
                // CRLF endings come back as LF and any trailing line break is lost.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(((Message) this.message).getInputStream(), StandardCharsets.UTF_8))) {
                    return reader.lines()
                            .collect(Collectors.joining("\n"));
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        // Empty string when neither source applies or reading fails.
        return "";
    }

    /**
     * Null keys or values are ignored. A repeated key gets "_!@#$" plus System.nanoTime()
     * appended, so adding "a.pdf" twice keeps both entries.
     */
    public void putInStrippedAttachmentMap(String type, String key, String value){
        if (key == null || value == null){
            return;
        }
        HashMap<String, String> map = this.strippedAttachmentMap.computeIfAbsent(type, k -> new HashMap<>());

        if (map.containsKey(key)){
            key =  key + "_!@#$" + System.nanoTime();
        }
        map.put(key, value);
    }

    public void putFileNameAndContentType(String filename, String contenttype){
        fileNameAndContentType.put(filename, contenttype);
    }

    public String getContentTypeForAttachment(String filename){
        return fileNameAndContentType.get(filename);
    }

    /**
     * Returns the live map, so changes made by callers show up here.
     */
    public HashMap<String, HashMap<String,String>>  getStrippedAttachmentMap(){
        return this.strippedAttachmentMap;
    }

    /**
     * Returns the stripped attachment map for the given attachment type.
     * @param type
     * @return
     */
    public HashMap<String,String> getStrippedAttachmentMap(String type) {
        // Returns null when nothing of that type has been stored.
        return this.strippedAttachmentMap.get(type);
    }
    
    // Sanitizes the file name, scans for viruses and validates the attachment before adding it.
    public void addAttachment(String fileName, BufferedInputStream bis, boolean isEmlAttachment){
        
        // A missing name or stream means nothing is added.
        if (fileName == null || bis == null){
            return;
        }
        
        // Keeps the name as received, with ".eml" appended for mail attachments, for logging and
        // for the validity check.
        String originalName = fileName + (isEmlAttachment ? ".eml" : "");

        fileName = this.mailAPI.replaceSpecialCharactersForMailAttachments(fileName, isEmlAttachment);
        // Removes directory traversal characters from the name part of the file name
        try {
            String name = fileName, extension = "";
            // Splits at the last dot, but only when the dot is not the first character:
            // "report.v2.pdf" gives "report.v2" and ".pdf", while ".profile" is treated entirely
            // as the name.
            int index = fileName.lastIndexOf(".");
            if(index > 0){
                name = fileName.substring(0, index);
                extension = fileName.substring(index);
            }
            name = SecurityUtil.getInstance().removeDirectoryTraversalChars(name);
            // A name ending in a dot gets an underscore instead, so "a..pdf" becomes "a_.pdf". An
            // empty name makes charAt throw, and the catch keeps the name from the earlier
            // replacement step.
            if(name.charAt(name.length()-1)=='.'){
                name = name.substring(0,name.length()-1)+"_";
            }
            fileName = name + extension;
        }catch (Exception e){
            logger.log(Level.INFO,"Exception while removing directory traversal chars",e);
        }
        // File names must be unique.
        if (this.attachmentList.contains(fileName)){
            fileName = this.mailAPI.getNanoTimedFileName(fileName);
            logger.log(Level.INFO,"Under Duplicate attachment file name appened with system nano time, the new file is  : {0}",fileName);
        }

        // Infected attachments are dropped.
        if (this.mailAPI.isVirusDetected(fileName, bis, this)){
            logger.log(Level.INFO,"The attachment is marked as virus. So, dropping this attachment. FileName {0}", originalName);
            return;
        }


        // The map and the list are updated only together, under the same sanitized name.
        if (this.mailAPI.isValidAttachment(originalName, fileName, bis, this)){
            this.attachmentMap.put(fileName, bis);
            this.attachmentList.add(fileName);
        }
    }

    public void addInlineImage(String fileName, String id, BufferedInputStream bis, String contentType){
        if(bis == null){
            return;
        }
        String extn = null;
        // The file's own extension is kept only when it is a listed image type,
        // case-insensitively. Otherwise the content type decides: "image/jpeg" skips "png" and
        // "jpg" and yields "jpeg".
        if(fileName == null || !fileName.contains(".") || !extnList.contains(fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase())){
            for(String extnIter : extnList){
                if(contentType.toLowerCase().contains(extnIter)){
                    extn = extnIter;
                    break;
                }
            }
        }
        else{
            extn = fileName.substring(fileName.lastIndexOf(".")+1);
        }
        try{
            // The original name is dropped for a random 32-character name plus the extension. When
            // no extension was found, extn is null, the call throws, the catch at 566 runs, and
            // nothing is stored.
            fileName = UUID.randomUUID().toString().replaceAll("-", "")+"."+extn.toLowerCase();
            // A repeated content id gets a fresh "cid:" value, so the earlier image mapping is
            // kept.
            if(this.inlineCidVsFileNameMap.containsKey(id)){
                id = "cid:"+ UUID.randomUUID().toString();
            }
            this.inlineCidVsFileNameMap.put(id, fileName);
            this.inlineFileNameVsStreamMap.put(fileName, bis);
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Unrecongized file extension. it should be valid inline Image :: {0} :: {1}", new Object[]{fileName, contentType});
            ex.printStackTrace();
        }
    }
}
