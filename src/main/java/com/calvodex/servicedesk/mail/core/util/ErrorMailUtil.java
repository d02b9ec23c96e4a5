/*
 * Keeps one text log per failed mail, keyed by its message ID, in a per-helpdesk temp folder.
 * logErrorMail writes the log, and removeErrorMailLogFiles deletes the logs for every message ID a
 * schedule processed, so a mail that later succeeds loses its old log. Both methods get their
 * paths from getErrorLogFile, so the naming rule there decides which file each one touches.
 */
package com.calvodex.servicedesk.mail.core.util;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.FetcherException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Error log of each mail moved to the error folder: one file per mail (exception, details and MIME)
 * under ${java.io.tmpdir}/servicedesk-mail-errors/{helpdesk}, for "Download Error Logs".
 */
public class ErrorMailUtil
{
    private static Logger logger = Logger.getLogger(ErrorMailUtil.class.getName());
    private static ErrorMailUtil instance = new ErrorMailUtil();

    public static ErrorMailUtil getInstance()
    {
        return instance;
    }

    public File getErrorLogFile(String messageId)
    {
        // The folder depends on the helpdesk bound to the calling thread through MDHThreadLocal,
        // so writing and removing must run under the same helpdesk to reach the same file.
        File dir = new File(System.getProperty("java.io.tmpdir"), "servicedesk-mail-errors/" + MDHThreadLocal.getHelpdesk());
        return new File(dir, String.valueOf(messageId).replaceAll("[^A-Za-z0-9@._-]", "_") + ".log");
    }

    public void logErrorMail(MailScheduleBean bean, FetcherException e) throws Exception
    {
        IncomingMail mail = bean.getIncomingMail();
        File file = getErrorLogFile(mail.getMessageId());
        // The result of mkdirs is not checked; if the folder still does not exist, Files.write
        // below throws, and the exception reaches the caller.
        file.getParentFile().mkdirs();
        String text = "Time : " + new Date() + "\nConnection : " + bean.getConnectionProperties() + "\nMail details : " + mail.getBasicDetails()
                + "\n\nException :\n" + MailUtilities.getInstance().getRootCauseAsString(e) + "\n\nMIME content :\n" + mail.getOriginalMimeContent();
        // Files.write with no options creates or truncates the file, so a mail that fails again
        // overwrites its earlier log instead of appending to it.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        logger.log(Level.INFO, "Error mail logged in {0}", file);
    }

    /**
     * Removes the error logs of the mails processed successfully in this run.
     */
    public void removeErrorMailLogFiles(MailScheduleBean bean)
    {
        try
        {
            for (String messageId : bean.getProcessedMessageIds())
            {
                // delete returns false for a mail that never failed, and that result is ignored.
                getErrorLogFile(messageId).delete();
            }
        }
        catch (Exception ex)
        {
            // Any exception, for example from getProcessedMessageIds, ends the loop early, and the
            // remaining logs stay until a later run removes them.
            logger.log(Level.WARNING, "Cannot remove error mail logs", ex);
        }
    }
}
