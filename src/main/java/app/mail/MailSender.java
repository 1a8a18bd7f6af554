/*
 * Sends one email, either through the Gmail API for a Google account on the device or through an
 * SMTP configuration stored under a name. send() picks the path: an empty configuration name means
 * Gmail, and only then must Google Play Services be available. Both paths check the recipients and
 * the sender, build a MimeMessage through MailMessages, check storage permission when there are
 * attachments, then send and log the result. Most failures are only logged. The Gmail path
 * rethrows a ConnectException and shows a notification for account or authorization problems,
 * using the static helpers that GmailRawSender also calls.
 */
package app.mail;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.core.MailTask;
import com.zenrotro.mailtask.core.Smtp;
import com.zenrotro.mailtask.core.SmtpDatabase;
import com.zenrotro.mailtask.ui.AuthorizationActivity;
import com.zenrotro.mailtask.ui.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.GmailScopes;

import logging.LogManager;
import permissions.PermissionRequester;
import mail.MailMessages;
import mail.NotificationChannels;
import mail.NotificationChannels.ChannelType;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Holds one message's fields from the constructor; send() may replace a null subject or body with
 * "" on these fields, so later reads see the empty string.
 */
public class MailSender {

    /**
     * Tag for every LogManager entry written by this class.
     */
    private static final String TAG = "MailTask";

    /**
     * context
     */
    private Context context;

    /**
     * sender's email
     */
    private InternetAddress sender;

    /**
     * array of recipients
     */
    private String[] recipients;

    /**
     * array of CC recipients
     */
    private String[] ccRecipients;

    /**
     * array of CCN recipients
     */
    private String[] bccRecipients;

    /**
     * subject of the email
     */
    private String subject;

    /**
     * text body of the email
     */
    private String body;

    /**
     * name of the SMPT configuration to use
     */
    private String configName;

    /**
     * is a html body?
     */
    private boolean html;

    /**
     * Passed unchanged to each MailMessages builder, which decides what it means.
     */
    private boolean sendPlain;

    /**
     * array of attachments
     */
    private String[] attachments;

    /**
     * Also passed unchanged to each MailMessages builder, like sendPlain.
     */
    private boolean saveCopy;

    /**
     * scopes to request against google
     */
    private static final String[] SCOPES = {GmailScopes.GMAIL_SEND};

    /**
     * constructor
     *
     * @param context context
     * @param configName name of the SMPT configuration source, null or empty to use the GMail API
     * @param account source of the email
     * @param recipients array of emails
     * @param ccRecipients array of CC emails
     * @param bccRecipients array of CCN emails
     * @param subject subject of the email
     * @param body body of the email
     * @param html is html body
     * @param attachments array of media files
     * @param sendPlain send plain flag
     * @param saveCopy save copy flag
     */

    public MailSender(Context context, String configName, String account,
                      String[] recipients, String[] ccRecipients, String[] bccRecipients,
                      String subject, String body, boolean html, String[] attachments, boolean sendPlain, boolean saveCopy)
            throws AddressException {
        // Decides the path in send(): null or "" uses the Gmail API, and any other value is looked
        // up as an SMTP configuration name.
        this.configName = configName;

        this.context = context;
        // parseHeader with strict=false reads the account string as an address list and keeps only
        // the first address, so the string must hold at least one; malformed input raises
        // AddressException from the constructor.
        this.sender = InternetAddress.parseHeader(account, false)[0];

        this.recipients = recipients;
        this.subject = subject;

        this.ccRecipients = ccRecipients;
        this.bccRecipients = bccRecipients;
        this.body = body;

        this.html = html;
        this.attachments = attachments;
        this.sendPlain = sendPlain;
        this.saveCopy = saveCopy;
    }

    /**
     * Posts the same notification each time, telling the user the sending account is missing from
     * the device. It uses id 1, which showAuthNotification also uses, so either one replaces the
     * other.
     */
    public static void showAccountError(Context context) {
        // The channel is created before the builder refers to its id; on Android 8 and later a
        // notification on a channel that does not exist is not shown.
        NotificationChannels.createChannel(context, ChannelType.PERM_CHANNEL);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, ChannelType.PERM_CHANNEL.getChannelId())
                        .setSmallIcon(R.drawable.ic_report_problem)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.account_error))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.account_error)))
                        .setAutoCancel(true)
                        .setColor(Color.RED)
                        .setTicker(context.getString(R.string.auth_error));
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Nothing is posted when the service is unavailable or the user has turned off
        // notifications for the app; no other error is reported.
        if (mNotifyMgr != null && notificationManager.areNotificationsEnabled()) {
            // Builds the notification and issues it.
            mNotifyMgr.notify(1, mBuilder.build());
        }
    }

    /**
     * show an authorization notification, that launches the app to authorize
     *
     * @param context context
     * @param intent intent to resolve
     */

    public static void showAuthNotification(Context context, Intent intent) {
        // Without a recovery intent there is nothing for the user to resolve, so no notification
        // is shown.
        if (intent == null)
            return;

        NotificationChannels.createChannel(context, ChannelType.PERM_CHANNEL);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, ChannelType.PERM_CHANNEL.getChannelId())
                        .setSmallIcon(R.drawable.ic_report_problem)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.auth_error))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.auth_error_long)))
                        .setAutoCancel(true)
                        .setColor(Color.RED)
                        .setTicker(context.getString(R.string.auth_error));

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, AuthorizationActivity.class);
        // The recovery intent from UserRecoverableAuthIOException travels as an extra under this
        // key, so AuthorizationActivity can start it when the user taps the notification.
        resultIntent.putExtra("com.example.mailtask.extra.INTENT_RES", intent);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Puts MainActivity beneath AuthorizationActivity, so pressing back after authorizing
        // returns to the app instead of leaving it.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the newest recovery intent wins; FLAG_IMMUTABLE is required for apps
        // targeting Android 12 and later.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Same guard as in showAccountError: no service or disabled notifications means nothing is
        // shown.
        if (mNotifyMgr != null && notificationManager.areNotificationsEnabled()) {
            // Builds the notification and issues it.
            mNotifyMgr.notify(1, mBuilder.build());
        }
    }

    /**
     * send a message via gmail API
     *
     * @throws IOException
     */

    private void sendViaGmail() throws IOException {
        if (recipients == null || recipients.length == 0) {
            LogManager.error(TAG, "destination is null");
            return;
        }

        if (sender == null) {
            LogManager.error(TAG, "account name null");
            return;
        }

        // GET_ACCOUNTS is needed before AccountManager lists the device's Google accounts below;
        // if it is denied, the send stops with a log entry.
        boolean checkPerm = PermissionRequester.checkPermissions(context, new String[]{Manifest.permission.GET_ACCOUNTS},
                R.string.account_perm);
        if (!checkPerm) {
            LogManager.error(TAG, "get account permission not granted");
            return;
        }

        Account account = new Account(sender.getAddress(), "com.google");

        AccountManager accountManager = AccountManager.get(context);
        boolean found = false;
        // Confirms the account exists on the device before the credential uses it; a missing
        // account ends the send with a user notification instead of a failed token request.
        for (Account acc : accountManager.getAccountsByType("com.google")) {
            if (acc.name.equals(sender.getAddress())) {
                found = true;
                break;
            }
        }
        if (!found) {
            LogManager.error(TAG, "account not found");
            showAccountError(context);
            return;
        }

        // Requests only the send scope. The back-off applies while the credential fetches an
        // OAuth2 token for the selected account.
        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccount(account);

        HttpTransport transport = new NetHttpTransport();

        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();


        com.google.api.services.gmail.Gmail gmailService =
                new com.google.api.services.gmail.Gmail.Builder(transport, jsonFactory, mCredential).setApplicationName(
                        context.getString(R.string.app_name)
                ).build();
        try {
            // Null subject and body become "" so the builders and the final log line always get
            // strings; the fields themselves are changed.
            if (subject == null)
                subject = "";

            if (body == null)
                body = "";

            MimeMessage message;

            // Attachments need storage permission to read the files; without it the send is
            // abandoned with a log entry and no message is built.
            if (attachments == null || attachments.length <= 0) {
                message = MailMessages.buildMessageWithoutSession(recipients, ccRecipients, bccRecipients, sender,
                        subject, body, html, sendPlain, saveCopy);
            } else {

                boolean checkPermRead = PermissionRequester.checkPermissions(context, PermissionRequester.storagePermissions(),
                        R.string.storage_perm);
                if (!checkPermRead) {
                    LogManager.error(TAG, "read external permission not granted");
                    return;
                }

                message = MailMessages.buildAttachedMessageFromContext(context, recipients,
                        ccRecipients, bccRecipients, sender,
                        subject, body, html,
                        attachments, sendPlain, saveCopy);
            }

            // "me" is the Gmail API alias for the account the credential authorizes.
            MailMessages.sendMessage(gmailService, "me", message);

        } catch (MessagingException e) {
            String mailErrorMessage = e.getMessage();
            if (!TextUtils.isEmpty(mailErrorMessage))
                LogManager.error(TAG, e.getMessage());

            String stacktrace = Log.getStackTraceString(e);
            LogManager.error(TAG, stacktrace);
            return;
        } catch (IOException e) {
            // A ConnectException is the only failure that leaves send(). For example, with no
            // network the caller sees the exception and can retry, while every other IOException
            // is logged here.
            if (e instanceof ConnectException) {
                throw e;
            }

            String errorMessage = e.getMessage();
            if (!TextUtils.isEmpty(errorMessage))
                LogManager.error(TAG, errorMessage);

            String stacktrace = Log.getStackTraceString(e);
            LogManager.error(TAG, stacktrace);

            // Authorization that needs user consent arrives as this IOException subtype; after
            // logging, the user gets a notification that leads to the consent screen.
            if (e instanceof UserRecoverableAuthIOException) {
                Intent intent = ((UserRecoverableAuthIOException) e).getIntent();
                showAuthNotification(context, intent);
            }

            return;
        } catch (IllegalArgumentException | SecurityException e) {
            String mailErrorMessage = e.getMessage();
            if (!TextUtils.isEmpty(mailErrorMessage))
                LogManager.error(TAG, e.getMessage());

            String stacktrace = Log.getStackTraceString(e);
            LogManager.error(TAG, stacktrace);
            return;
        }

        // Reached only when no catch block returned, so the info entry marks a message that was
        // accepted for sending.
        String message = "email sent from " + sender + " to " + TextUtils.join(",", recipients) + " with subject " + subject;
        LogManager.info(TAG, message);
    }

    /**
     * return the local address for SMTP used in HELO startup
     *
     * @return IP used to send SMTP email
     */

    public String getLocalIpAddress() {
        // Supplies the name JavaMail sends in the SMTP HELO/EHLO greeting, or null when there is
        // no network service or no IPv4 address.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }

        List<LinkProperties> linkProperties = new ArrayList<>();

        // From Android 6 only the active network is checked; earlier versions lack
        // getActiveNetwork, so every network is scanned in the order the system returns them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            linkProperties.add(connectivityManager.getLinkProperties(activeNetwork));
        } else {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                linkProperties.add(connectivityManager.getLinkProperties(network));
            }
        }

        for (LinkProperties props : linkProperties) {
            // no properties when the network is unknown or there is no active network
            if (props == null) {
                continue;
            }
            for (LinkAddress address : props.getLinkAddresses()) {
                if (address.getAddress().getAddress().length == 4) {
                    return address.getAddress().getHostAddress();
                }
            }
        }

        return null;
    }

    /**
     * send a message via smtp
     */

    private void sendViaSmtp() {
        // The same checks as the Gmail path: without recipients or a parsed sender there is
        // nothing to send.
        if (recipients == null || recipients.length == 0) {
            LogManager.error(TAG, "destination is null");
            return;
        }

        if (sender == null) {
            LogManager.error(TAG, "account name is null");
            return;
        }

        // get the smtp configuration
        SmtpDatabase db = MailTask.from(context.getApplicationContext()).getDatabase();
        // If the database cannot be opened, the send is abandoned and the error logged.
        SQLiteDatabase database = null;
        try {
            // The stored SMTP configurations are read from the app's SQLite database. If opening
            // it throws, the error is logged and nothing is sent.
            database = db.getReadableDatabase();
        } catch (Exception e) {
            LogManager.error(TAG, e.toString());
            return;
        }

        Smtp smtp = null;
        try {
            // The lookup uses configName, which send() has already checked is not empty.
            smtp = db.findByName(database, configName);
        } catch (Exception e) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            LogManager.error(TAG, result.toString());
        } finally {
            // The database is closed whether or not the lookup succeeded. A lookup exception is
            // logged and leaves smtp null, which is reported below.
            db.close();
        }

        if (smtp == null) {
            LogManager.error(TAG, "smtp configuration not found");
            return;
        }

        String address = getLocalIpAddress();

        Properties props = new Properties();

        // Host, port and envelope sender all come from the stored configuration; the port is
        // stored as an int but JavaMail properties are strings.
        props.put("mail.smtp.host", smtp.getHost());
        props.put("mail.smtp.port", Integer.toString(smtp.getPort()));
        props.put("mail.smtp.from", smtp.getEmail());

        // When no IPv4 address is found, mail.smtp.localhost is left unset and JavaMail chooses
        // the greeting name itself.
        if (address != null) {
            props.put("mail.smtp.localhost", address);
        }

        // Only STARTTLS and SSL add encryption settings; any other security value takes the
        // default branch and sets no TLS properties.
        switch (smtp.getSecurity()) {
            default:
                break;

            case STARTTLS:
                // STARTTLS starts in plain text and switches to TLS after the server greeting,
                // while SSL below uses TLS from the first byte.
                props.put("mail.smtp.starttls.enable", "true");
                // The certificate must be valid and name the configured host.
                props.put("mail.smtp.ssl.checkserveridentity", "true");
                props.put("mail.smtp.socketFactory.fallback", "false");
                break;

            case SSL:
                props.put("mail.smtp.ssl.enable", "true");
                props.put("mail.smtp.ssl.checkserveridentity", "true");
                props.put("mail.smtp.socketFactory.fallback", "false");
                break;
        }

        Session session;

        try {
            // Authentication is turned on only when both the username and the password are
            // non-empty. For example, a username with an empty password gives an unauthenticated
            // session.
            if (!TextUtils.isEmpty(smtp.getUsername()) && !TextUtils.isEmpty(smtp.getPassword())) {
                final String username = smtp.getUsername();
                final String password = smtp.getPassword();

                props.put("mail.smtp.auth", "true");

                // JavaMail calls this authenticator when the server asks for login; it returns the
                // values captured from the stored configuration.
                session = Session.getInstance(props, new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(username, password);
                    }
                });
            } else {
                props.put("mail.smtp.auth", "false");
                // getInstance creates a new session for these properties, so settings never leak
                // between sends.
                session = Session.getInstance(props);
            }

            if (subject == null)
                subject = "";

            if (body == null)
                body = "";

            MimeMessage message;

            if (attachments == null || attachments.length <= 0) {
                message = MailMessages.buildMessage(session, recipients, ccRecipients, bccRecipients, sender,
                        subject, body, html, sendPlain, saveCopy);
            } else {
                boolean checkPermRead = PermissionRequester.checkPermissions(
                        context, PermissionRequester.storagePermissions(),
                        R.string.storage_perm);
                // Unlike the Gmail path, a refused storage permission here ends the send without a
                // log entry.
                if (!checkPermRead) {
                    return;
                }

                message = MailMessages.buildAttachedMessage(context, session, recipients, ccRecipients, bccRecipients, sender,
                        subject, body, html, attachments, sendPlain, saveCopy);
            }

            // Transport.send connects with the session's properties, sends to all recipients in
            // the message, and closes the connection.
            Transport.send(message);

        } catch (Exception e) {
            String errorMessage = e.getMessage();
            LogManager.error(TAG, errorMessage);

            String stacktrace = Log.getStackTraceString(e);
            LogManager.error(TAG, stacktrace);
            return;
        }

        String message = "email sent from " + sender + " to " + TextUtils.join(",", recipients) + " with subject " + subject;

        LogManager.info(TAG, message);
    }

    /**
     * send message
     *
     * @throws IOException
     */

    public void send() throws IOException {
        // An empty configuration name selects the Gmail API; only that path needs Google Play
        // Services, which the credential depends on.
        if (TextUtils.isEmpty(configName)) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result != ConnectionResult.SUCCESS) {
                LogManager.error(TAG, "Google play services not ready");
                // Shows Play Services' own notification for the error code, so the user can
                // install or update it, then stops without sending.
                googleAPI.showErrorNotification(context, result);
                return;
            }

            sendViaGmail();
        } else {
            // The SMTP path throws nothing, so only the Gmail path can raise the IOException
            // declared here.
            sendViaSmtp();
        }
    }
}
