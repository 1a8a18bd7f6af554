/*
 * Sends one queued email. When DataChecker allows background data, it reads the recipients, body,
 * subject, attachments and flags stored by FireReceiver, builds a MailSender and sends. A
 * ConnectException asks WorkManager to retry with the backoff set in FireReceiver.enqueue; any
 * other exception ends the work as failed.
 */
package com.zenrotro.mailtask.services;

import logging.LogManager;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.mail.DataChecker;
import app.mail.MailSender;

import java.net.ConnectException;

public class SenderWorkerService extends Worker {
    public SenderWorkerService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        DataChecker dataChecker = new DataChecker(getApplicationContext());
        if (dataChecker.isAllowed()) {
            Data data = getInputData();

            String smtp = data.getString("com.zenrotro.mailask.extra.SMTP");
            String account = data.getString("com.zenrotro.mailask.extra.ACCOUNT");
            String[] destination = data.getStringArray("com.zenrotro.mailtask.extra.DESTINATION");
            // cc, bcc and files are null when FireReceiver left them out for being empty.
            String[] cc = data.getStringArray("com.zenrotro.mailask.extra.CC");
            String[] bcc = data.getStringArray("com.zenrotro.mailask.extra.BCC");
            String text = data.getString("com.zenrotro.mailask.extra.TEXT");
            // This key holds "true" or "false", telling whether the text is HTML; it does not hold
            // HTML content.
            String htmlText = data.getString("com.zenrotro.mailask.extra.HTML_TEXT");
            String[] files = data.getStringArray("com.zenrotro.mailtask.extra.FILE_ATTACHMENTS");
            String subject = data.getString("com.zenrotro.mailtask.extra.SUBJECT");

            String highPriorityStr = data.getString("com.zenrotro.mailtask.extra.HIGH_PRIORITY");
            String readConfirmationStr = data.getString("com.zenrotro.mailtask.extra.READ_CONFIRMATION");
            // Boolean.valueOf(String) gives true only for "true" in any case, so a missing flag
            // reads as false.
            boolean isHighPriority = false;
            try {
                isHighPriority = Boolean.valueOf(highPriorityStr);
            } catch (Exception ignored) {
            }
            boolean wantsReadConfirmation = false;
            try {
                wantsReadConfirmation = Boolean.valueOf(readConfirmationStr);
            } catch (Exception ignored) {
            }
            boolean isHtml = false;
            try {
                isHtml = Boolean.valueOf(htmlText);
            } catch (Exception ignored) {
            }

            try {
                MailSender sender = new MailSender(getApplicationContext(),
                        smtp,
                        account,
                        destination,
                        cc,
                        bcc,
                        subject,
                        text, isHtml,
                        files,
                        isHighPriority,
                        wantsReadConfirmation);
                sender.send();
            } catch (Exception e) {
                LogManager.error("MailTask", e.getMessage());
                LogManager.error("MailTask", Log.getStackTraceString(e));
                // Only a failed connection is retried; each retry waits twice as long as the one
                // before, starting at 10 seconds.
                if (e instanceof ConnectException) {
                    return Result.retry();
                } else {
                    return Result.failure();
                }
            }
            return Result.success();
        }
        return Result.failure();
    }
}
