package app.mail;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.zenrotro.mailtask.R;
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

import permissions.PermissionRequester;
import mail.MailMessages;

import java.io.IOException;
import java.util.Arrays;

/**
 * Makes a request for one message id through the Gmail API for one device account: untrash here,
 * the subclasses' own requests in MessageDeleter and MessageModifier. Every failure is silent
 * apart from the account and authorization notifications.
 */
public class GmailRawSender {

    /**
     * context
     */
    private Context context;

    /**
     * sender's account
     */
    private String accountName;

    /**
     * id of the message
     */
    private String messageId;

    /**
     * scopes to request against google
     */
    private static final String[] scopes = {GmailScopes.MAIL_GOOGLE_COM};

    /**
     * constructor
     *
     * @param context context
     * @param accountName name of the gmail account
     * @param messageId id of the message
     */

    public GmailRawSender(Context context, String accountName, String messageId) {
        this.accountName = accountName;
        this.context = context;
        this.messageId = messageId;
    }

    /**
     * run the request through the Gmail API
     */

    private void runRequest() {
        // A null account gives up without logging or notifying.
        if (accountName == null)
            return;

        boolean checkPerm = PermissionRequester.checkPermissions(context, new String[]{Manifest.permission.GET_ACCOUNTS},
                R.string.account_perm);
        if (!checkPerm)
            return;

        Account account = new Account(accountName, "com.google");

        AccountManager accountManager = AccountManager.get(context);
        boolean found = false;
        // The account must exist on the device before a credential is built. Otherwise the shared
        // account-error notification is shown.
        for (Account acc : accountManager.getAccountsByType("com.google")) {
            if (acc.name.equals(accountName)) {
                found = true;
                break;
            }
        }
        if (!found) {
            MailSender.showAccountError(context);
            return;
        }

        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(scopes))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccount(account);

        HttpTransport transport = new NetHttpTransport();

        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();


        com.google.api.services.gmail.Gmail gmailService =
                new com.google.api.services.gmail.Gmail.Builder(transport, jsonFactory, mCredential).setApplicationName(
                        context.getString(R.string.app_name)
                ).build();

        try {
            execute(gmailService, messageId);
        } catch (IllegalArgumentException ignored) {
        } catch (IOException e) {
            // Only recoverable auth errors reach the user. Other I/O failures, including
            // connection errors, are dropped.
            if (e instanceof UserRecoverableAuthIOException) {
                Intent intent = ((UserRecoverableAuthIOException) e).getIntent();
                MailSender.showAuthNotification(context, intent);
            }
            return;
        }
    }

    /**
     * The request made for the message id: untrash here; MessageDeleter and MessageModifier make
     * theirs through the same checks.
     */
    protected void execute(com.google.api.services.gmail.Gmail service, String messageId) throws IOException {
        MailMessages.untrashMessage(service, "me", messageId);
    }

    /**
     * check Google play services and run the request
     */

    public void checkPlayServicesAndRun() {
        // Play Services must be available before runRequest, because the OAuth2 credential depends
        // on it.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        int result = api.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            api.showErrorNotification(context, result);
            return;
        }

        runRequest();
    }
}
