/*
 * Records work-order history rows, updates single work-order columns, mails system-error notices
 * to administrators and stores incoming mail attachments on disk with matching RequestAttachment
 * rows. Every database write goes through the DataAccessUtil singleton, and callers reach these
 * methods through the shared instance. For attachments, addAttachments picks the folder and builds
 * one DataObject, storeFile copies each stream into a uniquely named file and returns its row, and
 * all rows are then added in a single call.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil
{
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static WorkOrderUtil instance = new WorkOrderUtil();

    public static WorkOrderUtil getInstance()
    {
        return instance;
    }

    /** Adds a WorkOrderHistory row; the returned DataObject holds it with its HISTORYID. */
    public DataObject addWOHistory(Long userId, Long woId, String operation, String description) throws Exception
    {
        Row row = new Row("WorkOrderHistory");
        row.set("WORKORDERID", woId);
        row.set("OPERATION", operation);
        row.set("OPERATIONOWNER", userId);
        // Stamps the row with the current wall-clock time in milliseconds, not a time passed in by
        // the caller.
        row.set("OPERATIONTIME", System.currentTimeMillis());
        row.set("DESCRIPTION", description);
        DataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        return DataAccessUtil.getInstance().add(dobj);
    }

    public void updateWorkOrder_MappedFields(String column, Object value, Long woId) throws Exception
    {
        UpdateQuery query = new UpdateQueryImpl("WorkOrder");
        query.setUpdateColumn(column, value);
        // Limits the update to the one work order whose WORKORDERID equals woId; the column name
        // is put into the query as given.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
        DataAccessUtil.getInstance().update(query);
    }

    /**
     * Mails the system-error notification to every administrator (role SDAdmin) with an e-mail address.
     */
    public void notifySystemError(String title, String htmlDescription)
    {
        try
        {
            StringBuilder to = new StringBuilder();
            // Reads every account and filters in memory, checking the SDAdmin role separately for
            // each account that has a non-empty address.
            Iterator<Row> accounts = DataAccessUtil.getInstance().get("AaaAccount", null).getRows("AaaAccount");
            while (accounts.hasNext())
            {
                Row account = accounts.next();
                String email = account.getString("EMAILID");
                if (!MailUtilities.isNullOrEmptyString(email) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", account.getLong("ACCOUNT_ID")))
                {
                    // Puts a comma only before the second and later addresses, so three admins
                    // give "a,b,c" with no leading or trailing comma.
                    to.append(to.length() > 0 ? "," : "").append(email);
                }
            }
            MailUtilities.getInstance().sendMail(to.toString(), title, htmlDescription);
        }
        catch (Exception ex)
        {
            // Failures are logged rather than thrown, so a failed notice never stops the caller.
            logger.log(Level.WARNING, "Cannot send the system error notification \"" + title + "\"", ex);
        }
    }

    /**
     * Stores the mail's attachments and inline images as RequestAttachment rows of the request (and
     * of the notification when notificationId is given), the files under setting ATTACHMENT_DIR.
     */
    public void addAttachments(Long woId, Long notificationId, IncomingMail mail) throws Exception
    {
        String dir = GlobalConfigUtil.getInstance().getGlobalConfigValue("ATTACHMENT_DIR", "ATTACHMENT", System.getProperty("java.io.tmpdir") + File.separator + "servicedesk-attachments");
        // Each request gets its own subfolder, and inside it either "request" or the notification
        // id, e.g. woId 42 without a notification gives dir/42/request. The folders are created
        // even when the mail has nothing to store.
        Path folder = Files.createDirectories(Paths.get(dir, String.valueOf(woId), notificationId == null ? "request" : String.valueOf(notificationId)));
        DataObject dobj = new WritableDataObject();
        for (Map.Entry<String, BufferedInputStream> entry : mail.attachmentMap.entrySet())
        {
            dobj.addRow(storeFile(folder, entry.getKey(), entry.getValue(), woId, notificationId, null));
        }
        // Inline images are reached through two maps: content id to file name, then file name to
        // stream; a name with no stream is skipped.
        for (Map.Entry<String, String> entry : mail.inlineCidVsFileNameMap.entrySet())
        {
            InputStream in = mail.inlineFileNameVsStreamMap.get(entry.getValue());
            if (in != null)
            {
                dobj.addRow(storeFile(folder, entry.getValue(), in, woId, notificationId, entry.getKey()));
            }
        }
        // The rows are only written when at least one file was stored, so a mail with no
        // attachments adds nothing to the database.
        if (!dobj.isEmpty())
        {
            DataAccessUtil.getInstance().add(dobj);
        }
    }

    private Row storeFile(Path folder, String fileName, InputStream in, Long woId, Long notificationId, String contentId) throws Exception
    {
        // Keeps only the last element of the mail-supplied name, so a name that contains
        // directories still lands directly in folder.
        String name = Paths.get(fileName).getFileName().toString();
        // createTempFile adds a unique part to the name, so two attachments with the same name get
        // separate files, e.g. "att123_report.pdf" and "att456_report.pdf".
        Path file = Files.createTempFile(folder, "att", "_" + name);
        // REPLACE_EXISTING is needed because createTempFile has already made an empty file;
        // without it the copy would fail with FileAlreadyExistsException. The byte count returned
        // becomes FILESIZE.
        long size = Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        Row row = new Row("RequestAttachment");
        row.set("WORKORDERID", woId);
        row.set("NOTIFICATIONID", notificationId);
        row.set("FILENAME", name);
        // The type is guessed from the extension alone and can be null for an unknown extension.
        row.set("CONTENTTYPE", URLConnection.guessContentTypeFromName(name));
        row.set("CONTENTID", contentId);
        // A row counts as inline exactly when it came from the inline-image loop, which is the
        // only caller that passes a content id.
        row.set("ISINLINE", contentId != null);
        row.set("FILESIZE", size);
        row.set("FILEPATH", file.toString());
        return row;
    }
}
