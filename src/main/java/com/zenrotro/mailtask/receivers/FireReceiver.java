/*
 * Turns a Tasker fire-setting broadcast into mail work. It checks the action, scrubs the intent
 * and its plugin bundle, validates the bundle, then reads the stored operation and routes it.
 * Fetching messages goes to HelperService as a started service so that results can go back to
 * Tasker. Modifying, deleting, untrashing and sending are packed into WorkManager input data and
 * queued through enqueue, which makes each one wait for a network connection. Flags cross that
 * boundary as "true"/"false" strings and address lists as arrays split by splitCsv, and the
 * workers read them back under the same keys.
 */
package com.zenrotro.mailtask.receivers;

import logging.LogManager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.zenrotro.mailtask.services.DeleteWorkerService;
import com.zenrotro.mailtask.services.HelperService;
import com.zenrotro.mailtask.services.ModifyWorkerService;
import com.zenrotro.mailtask.services.SenderWorkerService;
import com.zenrotro.mailtask.services.UntrasherWorkerService;

import plugin.BundleScrubber;
import plugin.Operation;

import receiver.PluginReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/*
 * Called when the plugin is called to do its work.
 */
public class FireReceiver extends PluginReceiver {
    // Keys of the operations that have no edit screen: their bundles use the keys their worker or
    // HelperService reads.
    static final String GET_ACCOUNT = "com.zenrotro.mailtask.services.extra.ACCOUNT";
    static final String TYPE = "com.zenrotro.mailtask.extra.TYPE";
    private static final String TRASH = "com.zenrotro.mailtask.extra.TRASH";
    private static final String LABELS = "com.zenrotro.mailask.extra.LABELS";

    public FireReceiver() {
        super(true);
    }

    /*
     * @param context The context.
     *
     * @param intent the incoming
     * {@code com.twofortyfouram.locale.intent.action.FIRE_SETTING} intent.
     */

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other broadcast action is ignored before any extra is read.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            return;
        }
        // Both the intent and the nested bundle go through BundleScrubber before BundleChecker or
        // any getter reads them.
        BundleScrubber.scrub(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(bundle);

        if (BundleChecker.isValid(bundle)) {
            // The stored int is used as an index into Operation.values(), so it is the enum's
            // ordinal, and reordering the Operation constants would make saved bundles fire a
            // different operation. An operation with no case below falls out of the switch and
            // does nothing.
            final Operation operation = Operation.values()[bundle.getInt("com.zenrotro.mailtask.extra.OPERATION")];
            switch (operation) {
                case GET_MESSAGES: {
                    // The service answers Tasker through the fire intent's completion intent.
                    Intent service = new Intent(context, HelperService.class)
                            .setAction("com.zenrotro.mailtask.services.action.GET_MESSAGES")
                            .putExtras(bundle)
                            .putExtra("com.zenrotro.mailtask.services.extra.FEEDBACK", intent);
                    // Only an app exempt from battery optimization may start a service from the
                    // background; ForegroundNotifier goes to the foreground in the other case.
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // Before Android O every call takes startService. The battery test here is the
                    // same one ForegroundNotifier.showForegroundNotification makes; if the two
                    // disagreed, a service started with startForegroundService would not call
                    // startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                        context.startForegroundService(service);
                    } else {
                        context.startService(service);
                    }
                    break;
                }
                case MODIFY_MESSAGE:
                    // Labels arrive as one comma-separated string and are split without trimming,
                    // so "INBOX, Work" becomes "INBOX" and " Work". TYPE is always written, as 0
                    // when the bundle lacks it, so the worker's -1 default never applies to
                    // requests made here.
                    enqueue(context, ModifyWorkerService.class, new Data.Builder()
                            .putString("com.zenrotro.mailask.extra.ACCOUNT", bundle.getString("com.zenrotro.mailask.extra.ACCOUNT"))
                            .putString("com.zenrotro.mailask.extra.ID", bundle.getString("com.zenrotro.mailask.extra.ID"))
                            .putInt(TYPE, bundle.getInt(TYPE))
                            .putStringArray(LABELS, splitCsv(bundle.getString(LABELS))));
                    break;
                case DELETE_MESSAGE:
                    // Trashing is the default: a bundle without the TRASH flag puts "true", which
                    // DeleteWorkerService turns back into a boolean.
                    enqueue(context, DeleteWorkerService.class, new Data.Builder()
                            .putString("com.zenrotro.mailask.extra.ACCOUNT", bundle.getString("com.zenrotro.mailask.extra.ACCOUNT"))
                            .putString("com.zenrotro.mailask.extra.ID", bundle.getString("com.zenrotro.mailask.extra.ID"))
                            .putString(TRASH, Boolean.toString(bundle.getBoolean(TRASH, true))));
                    break;
                case UNTRASH_MESSAGE:
                    // Only the account and message id are passed on.
                    enqueue(context, UntrasherWorkerService.class, new Data.Builder()
                            .putString("com.zenrotro.mailask.extra.ACCOUNT", bundle.getString("com.zenrotro.mailask.extra.ACCOUNT"))
                            .putString("com.zenrotro.mailask.extra.ID", bundle.getString("com.zenrotro.mailask.extra.ID")));
                    break;
                case SEND_MAIL:

                    String smtp = bundle.getString("com.zenrotro.mailask.extra.SMTP");
                    String account = bundle.getString("com.zenrotro.mailask.extra.ACCOUNT");
                    String destination = bundle.getString("com.zenrotro.mailtask.extra.DESTINATION");
                    String cc = bundle.getString("com.zenrotro.mailask.extra.CC");
                    String bcc = bundle.getString("com.zenrotro.mailask.extra.BCC");
                    String text = bundle.getString("com.zenrotro.mailask.extra.TEXT");
                    boolean isHtmlText = bundle.getBoolean("com.zenrotro.mailask.extra.HTML_TEXT");

                    boolean isHighPriority = bundle.getBoolean("com.zenrotro.mailtask.extra.HIGH_PRIORITY", false);
                    boolean wantsReadConfirmation = bundle.getBoolean("com.zenrotro.mailtask.extra.READ_CONFIRMATION", false);

                    // Up to version 68 attachments were stored as a list, later as a comma separated string
                    ArrayList<String> listAttachments = null;
                    // A bundle without a stored version code reads 0 and so takes the list path of
                    // the oldest format.
                    int previousVersion = bundle.getInt("com.zenrotro.mailtask.extra.INT_VERSION_CODE");
                    if (previousVersion <= 68) {
                        listAttachments = bundle.getStringArrayList("com.zenrotro.mailtask.extra.ATTACHMENTS");
                    } else {
                        String attachments = bundle.getString("com.zenrotro.mailtask.extra.FILE_ATTACHMENTS");
                        if (attachments != null) {
                            // Spaces around the commas are not part of the paths.
                            String[] attachmentArray = attachments.split("\\s*,\\s*");
                            // For example "a.txt , b.pdf" becomes the two paths "a.txt" and
                            // "b.pdf"; spaces at the very start or end of the whole string are
                            // kept.
                            listAttachments = new ArrayList<>(Arrays.asList(attachmentArray));
                        }
                    }

                    String subject = bundle.getString("com.zenrotro.mailtask.extra.SUBJECT");

                    // splitCsv returns null only for a null string, so this stops just a bundle
                    // with no destination at all; no worker is queued then.
                    String[] dest = splitCsv(destination);
                    if (dest == null) {
                        finish(false);
                        return;
                    }

                    LogManager.log("MailTask", "Scheduling new email from " + account + " to " + destination + " with subject " + subject);
                    // Booleans are stored as strings, and the worker reads them back with
                    // Boolean.valueOf, so "true" in any case is true and anything else, a missing
                    // value included, is false.
                    Data.Builder data = new Data.Builder()
                            .putString("com.zenrotro.mailask.extra.SMTP", smtp)
                            .putStringArray("com.zenrotro.mailtask.extra.DESTINATION", splitCsv(destination))
                            .putString("com.zenrotro.mailask.extra.ACCOUNT", account)
                            .putString("com.zenrotro.mailask.extra.TEXT", text)
                            .putString("com.zenrotro.mailask.extra.HTML_TEXT", Boolean.valueOf(isHtmlText).toString())
                            .putString("com.zenrotro.mailtask.extra.HIGH_PRIORITY", Boolean.valueOf(isHighPriority).toString())
                            .putString("com.zenrotro.mailtask.extra.READ_CONFIRMATION", Boolean.valueOf(wantsReadConfirmation).toString())
                            .putString("com.zenrotro.mailtask.extra.SUBJECT", subject);
                    // CC and BCC are put only when non-empty, so the worker reads null for them
                    // otherwise; attachments are likewise left out when the list is null or empty.
                    if (cc != null && !cc.isEmpty()) {
                        data.putStringArray("com.zenrotro.mailask.extra.CC", splitCsv(cc));
                    }
                    if (bcc != null && !bcc.isEmpty()) {
                        data.putStringArray("com.zenrotro.mailask.extra.BCC", splitCsv(bcc));
                    }
                    if (listAttachments != null && listAttachments.size() > 0) {
                        data.putStringArray("com.zenrotro.mailtask.extra.FILE_ATTACHMENTS", listAttachments.toArray(new String[0]));
                    }
                    enqueue(context, SenderWorkerService.class, data);
                    break;
            }
        } else {
            // An unknown operation or a bundle without the extras it needs is refused.
            finish(false);
        }
    }

    /**
     * Builds a one-time request that WorkManager holds until a network connection is up. When a
     * worker returns retry, which among these workers only SenderWorkerService does (on a
     * ConnectException), the next attempt waits 10 seconds, then 20, then 40, doubling each time.
     * Any exception while building or enqueuing is only logged, so the caller gets no sign of it.
     */
    private static void enqueue(Context context, Class<? extends ListenableWorker> worker, Data.Builder data) {
        try {
            OneTimeWorkRequest task =
                    new OneTimeWorkRequest.Builder(worker)
                            .setConstraints(new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build())
                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                                    10L,
                                    TimeUnit.SECONDS)
                            .setInputData(data.build())
                            .build();
            WorkManager.getInstance(context).enqueue(task);
        } catch (Exception e) {
            LogManager.error("MailTask", e.getMessage());
            LogManager.error("MailTask", Log.getStackTraceString(e));
        }
    }

    private static String[] splitCsv(String source) {
        if (source == null) return null;
        return source.split(",");
    }
}
