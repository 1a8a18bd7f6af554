/*
 * Fetches Gmail messages for a Tasker action and returns them as Tasker variables. Each
 * GET_MESSAGES intent is handled in turn on the IntentService worker thread under a partial wake
 * lock. onHandleIntent reads the extras and calls fetchMessages, which checks the network,
 * background data, the account and the GET_ACCOUNTS permission. It then builds an OAuth2 Gmail
 * client, lists and parses the messages, and answers through TaskerPlugin.Setting.signalFinish
 * using the fire intent that FireReceiver passed as FEEDBACK. The service enters the foreground in
 * onCreate and leaves it in onDestroy through ForegroundNotifier.
 */
package com.zenrotro.mailtask.services;

import logging.LogManager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import app.mail.DataChecker;
import app.mail.MailSender;

import com.zenrotro.mailtask.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;

import permissions.PermissionRequester;

import mail.MailMessages;

import plugin.BundleScrubber;

import tasker.TaskerPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HelperService extends IntentService {
    /**
     * The credential is requested with this one scope, full access to the mailbox.
     */
    private static final String[] SCOPES = {GmailScopes.MAIL_GOOGLE_COM};

    /**
     * Created in onCreate, then acquired and released once per intent in onHandleIntent.
     */
    private PowerManager.WakeLock wakeLock;
    private ForegroundNotifier notifier = new ForegroundNotifier(this, new ForegroundNotifier.NotificationConfig(R.drawable.ic_mail, R.string.app_name, R.string.running, 2));
    private DataChecker dataChecker;

    public HelperService() {
        super("HelperService");
    }

    /**
     * Each return path and each caught exception answers Tasker through signalFinish: code 2, with
     * an optional %errmsg, on failure, and -1 with the result lists on success. All checks run
     * before any Gmail call, in this order: network, background data, account name, GET_ACCOUNTS
     * permission, account present on the device.
     */
    private void fetchMessages(String account, ArrayList<String> labels, String query, boolean trash, boolean only_id, long maxEmails, Intent feedbackIntent) {
        if (!isNetworkAvailable(this)) {
            Bundle b = new Bundle();
            b.putString("%errmsg", getString(R.string.no_network));
            TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, b);
            return;
        }
        if (!dataChecker.isAllowed()) {
            Bundle b = new Bundle();
            b.putString("%errmsg", getString(R.string.background_data_error));
            TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, b);
            return;
        }
        // A missing account fails without an error message, unlike the checks around it.
        if (account == null) {
            TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, null);
            return;
        }
        if (!PermissionRequester.checkPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, R.string.account_perm)) {
            TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, null);
            return;
        }
        Account mAccount = new Account(account, "com.google");
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        boolean accountExists = false;
        // The named account must be one of the device's "com.google" accounts; names are compared
        // exactly, case included.
        for (Account acc : accounts) {
            if (acc.name.equals(account)) {
                accountExists = true;
                break;
            }
        }
        if (!accountExists) {
            Bundle b = new Bundle();
            b.putString("%errmsg", getString(R.string.account_error));
            TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, b);
            return;
        }

        // The backoff applies to the credential's token requests, and the Gmail client signs every
        // call with the selected account's OAuth2 token.
        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff()).setSelectedAccount(mAccount);
        //Acquire a handle to the Gmail services
        NetHttpTransport transport = new NetHttpTransport();
        JacksonFactory factory = JacksonFactory.getDefaultInstance();
        Gmail mService = new Gmail.Builder(transport, factory, mCredential).setApplicationName(getString(R.string.app_name)).build();

        try {
            List<Message> messages = MailMessages.listMessages(mService, labels, query, trash, only_id, maxEmails);

            // The lists are parallel: index i of each one describes the same message. With only_id
            // set, only ids is filled, so the other keys are left out of the answer.
            ArrayList<String> ids = new ArrayList<>();

            ArrayList<String> senders = new ArrayList<>();

            ArrayList<String> dates = new ArrayList<>();

            ArrayList<String> bodies = new ArrayList<>();

            ArrayList<String> files = new ArrayList<>();

            ArrayList<String> labelList = new ArrayList<>();

            ArrayList<String> subjects = new ArrayList<>();

            ArrayList<String> ccs = new ArrayList<>();

            for (Message message : messages) {
                ids.add(message.getId());

                if (!only_id) {
                    StringBuilder sb = new StringBuilder();
                    if (message.getLabelIds() != null) {
                        // Label ids are joined with "||", so INBOX and UNREAD become
                        // "INBOX||UNREAD" once the trailing separator is cut. A message without
                        // labels gives an empty string.
                        for (String label : message.getLabelIds()) {
                            sb.append(label).append("||");
                        }
                        String str = sb.toString();
                        if (str.endsWith("||")) str = str.substring(0, str.length() - 2);
                        labelList.add(str);
                    } else labelList.add("");

                    MailMessages.ParsedMessage parsedMessage = MailMessages.parseMessage(message);
                    // A message that fails to parse is skipped: its id and labels, already added,
                    // are taken back so that the indexes of all lists keep matching.
                    if (parsedMessage == null) {
                        ids.remove(ids.size() - 1);
                        labelList.remove(labelList.size() - 1);
                        continue;
                    }

                    senders.add(parsedMessage.getFrom());

                    subjects.add(parsedMessage.getSubject());

                    // The date is passed as the decimal string of the long that ParsedMessage
                    // returns.
                    dates.add(Long.toString(parsedMessage.getDate()));

                    bodies.add(parsedMessage.getBody());

                    files.add(parsedMessage.getFilenames());

                    ccs.add(parsedMessage.getCc());
                }
            }

            Bundle b = new Bundle();
            // Empty lists are not put, so an empty result leaves those Tasker variables unset
            // rather than empty.
            if (ids.size() > 0) b.putStringArrayList("%mtids", ids);
            if (labelList.size() > 0) b.putStringArrayList("%mtlabels", labelList);
            if (dates.size() > 0) b.putStringArrayList("%mtdates", dates);
            if (bodies.size() > 0) b.putStringArrayList("%mtbodies", bodies);
            if (files.size() > 0) b.putStringArrayList("%mtfiles", files);
            if (senders.size() > 0) b.putStringArrayList("%mtsenders", senders);
            if (subjects.size() > 0) b.putStringArrayList("%mtsubjects", subjects);
            if (ccs.size() > 0) b.putStringArrayList("%mtcc", ccs);

            TaskerPlugin.Setting.signalFinish(this, feedbackIntent, -1, b);
        } catch (IllegalArgumentException | NullPointerException e) {
            Bundle b = new Bundle();
            // getMessage may return null, in which case %errmsg is null.
            b.putString("%errmsg", e.getMessage());
            TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, b);
        } catch (IOException e) {
            Bundle b = new Bundle();
            if (e instanceof UserRecoverableAuthIOException) {
                // A recoverable auth error posts a notification that carries the consent intent
                // from the exception, so the user can grant access before the next run.
                MailSender.showAuthNotification(this, ((UserRecoverableAuthIOException) e).getIntent());
                b.putString("%errmsg", getString(R.string.auth_failed));
            } else {
                b.putString("%errmsg", e.getMessage());
            }
            TaskerPlugin.Setting.signalFinish(this, feedbackIntent, 2, b);
        }
    }

    /**
     * Returns true as soon as one Ethernet, mobile or Wi-Fi network is connected or connecting.
     * Other network types do not count, and a missing ConnectivityManager gives false.
     */
    public static boolean isNetworkAvailable(Context mContext) {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network[] networks = cm.getAllNetworks();
        NetworkInfo nInfo;
        for (Network n : networks) {
            nInfo = cm.getNetworkInfo(n);

            if (nInfo != null && (nInfo.getType() == ConnectivityManager.TYPE_ETHERNET
                    || nInfo.getType() == ConnectivityManager.TYPE_MOBILE
                    || nInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    && nInfo.isConnectedOrConnecting()) {
                isConnected = true;
                break;
            }
        }
        return isConnected;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground first keeps the startForegroundService contract that
        // FireReceiver relies on; ForegroundNotifier skips this for exempt apps and before Android
        // O.
        notifier.startForegroundNotification();
        // With redelivery on, an intent still in progress when the process is killed is delivered
        // again after restart, so the fetch can run again.
        setIntentRedelivery(true);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "mailtask:helperservice");
        dataChecker = new DataChecker(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notifier.stopForegroundNotification();
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent(Intent intent) {
        // Acquired without a timeout, so each path must release it. An Exception is logged and
        // falls through to the release at the end; any other Throwable releases the lock before it
        // is rethrown. Either way it is released once.
        wakeLock.acquire();
        if (intent != null) {
            try {
                BundleScrubber.scrub(intent);
                if ("com.zenrotro.mailtask.services.action.GET_MESSAGES".equals(intent.getAction())) {
                    // Only these service extras are read, so the plugin bundle that FireReceiver
                    // copies in must use these keys. Labels come as a list, and maxEmails is 5
                    // when absent.
                    String account = intent.getStringExtra("com.zenrotro.mailtask.services.extra.ACCOUNT");
                    ArrayList<String> labels = intent.getStringArrayListExtra("com.zenrotro.mailtask.services.extra.LABEL");
                    String query = intent.getStringExtra("com.zenrotro.mailtask.services.extra.QUERY");
                    boolean trash = intent.getBooleanExtra("com.zenrotro.mailtask.services.extra.TRASH", false);
                    boolean only_ids = intent.getBooleanExtra("com.zenrotro.mailtask.services.extra.ONLY_IDS", false);
                    long maxEmails = intent.getLongExtra("com.zenrotro.mailtask.services.extra.MAX_EMAILS", 5L);
                    Intent feedbackIntent = intent.getParcelableExtra("com.zenrotro.mailtask.services.extra.FEEDBACK");
                    fetchMessages(account, labels, query, trash, only_ids, maxEmails, feedbackIntent);
                }
            } catch (Exception e) {
                LogManager.error("MailTask", e.getMessage());
                LogManager.error("MailTask", Log.getStackTraceString(e));
            } catch (Throwable t) {
                wakeLock.release();
                throw t;
            }

        }
        wakeLock.release();
    }
}
