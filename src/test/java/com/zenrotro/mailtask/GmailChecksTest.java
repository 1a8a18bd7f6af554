/*
 * Checks the guards that a Gmail send, a raw Gmail send and the get-messages job pass before any
 * request. Robolectric shadows stand in for permissions, accounts, connectivity and notifications.
 * Send failures show up as ERROR lines read through f_2 and as notifications looked up by id.
 * getMessages runs HelperService once and hands back the completion broadcast, whose %errmsg the
 * error helper extracts. The last test changes one condition at a time, so its assertions also pin
 * which check runs first.
 */
package com.zenrotro.mailtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.zenrotro.mailtask.host.ShadowGoogleApiAvailability;
import com.zenrotro.mailtask.services.HelperService;
import com.zenrotro.mailtask.ui.AuthorizationActivity;

import a1.f_2;
import app.mail.GmailRawSender;
import app.mail.MailSender;
import tasker.TaskerPlugin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;

/** The checks that the Gmail jobs (8 to 11) pass before they reach Gmail, and their notifications. */
public class GmailChecksTest extends AppTest {
    private static final String[] TO = {"a@example.org"};

    /**
     * Reads a posted notification from the shadow NotificationManager by id; the tests look up ids
     * 1 and 3.
     */
    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void withoutPlayServicesNothingIsSent() throws Exception {
        // Without the ShadowGoogleApiAvailability config of the next test, the send stops at the
        // play services check and leaves only a log line.
        grantAll();
        new MailSender(app, "", "me@gmail.example", TO, null, null, "S", "B", false, null, false, false).send();
        assertTrue(f_2.read().toString().endsWith("ERROR Google play services not ready\n"));
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void aMissingPermissionOrAccountIsNotified() throws Exception {
        // Only the notifications permission is held, so the send stops at the accounts permission
        // and posts its text as notification 3.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new MailSender(app, null, "me@gmail.example", TO, null, null, "S", "B", false, null, false, false).send();
        assertEquals(app.getString(R.string.account_perm), text(notification(3)));
        assertTrue(f_2.read().toString().endsWith("ERROR get account permission not granted\n"));

        // With every permission granted, a raw send for an account never added posts account_error
        // as notification 1.
        grantAll();
        new GmailRawSender(app, "me@gmail.example", "m1").checkPlayServicesAndRun();
        assertEquals(app.getString(R.string.account_error), text(notification(1)));
    }

    @Test
    public void authorizationNotificationOpensTheConsentScreen() throws Exception {
        grantAll();
        Intent consent = new Intent("com.example.CONSENT");
        // The notification opens AuthorizationActivity, which in turn starts the given consent
        // intent for a result.
        MailSender.showAuthNotification(app, consent);
        Intent opened = shadowOf(notification(1).contentIntent).getSavedIntent();
        assertEquals(AuthorizationActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<AuthorizationActivity> controller = Robolectric.buildActivity(AuthorizationActivity.class, opened).setup();
        Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.example.CONSENT", started.getAction());
        // A RESULT_OK answer from the consent screen finishes the activity.
        shadowOf(controller.get()).receiveResult(started, android.app.Activity.RESULT_OK, null);
        assertTrue(controller.get().isFinishing());
    }

    /** Runs HelperService on a get-messages intent and returns the completion intent Tasker got. */
    private Intent getMessages(String account) {
        // The completion intent travels as an intent-scheme URI string inside the fire intent.
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(
                TaskerPlugin.Setting.EXTRA_PLUGIN_COMPLETION_INTENT, new Intent("done").toUri(Intent.URI_INTENT_SCHEME));
        Intent intent = new Intent(app, HelperService.class).setAction("com.zenrotro.mailtask.services.action.GET_MESSAGES")
                .putExtra("com.zenrotro.mailtask.services.extra.ACCOUNT", account)
                .putExtra("com.zenrotro.mailtask.services.extra.FEEDBACK", fire);
        // Earlier broadcasts are cleared so that get(0) below is this run's completion.
        shadowOf(app).clearBroadcastIntents();
        IntentServiceController<HelperService> service = Robolectric.buildIntentService(HelperService.class, intent).create();
        // Creating the service already puts it in the foreground with notification 2, before the
        // intent is handled.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        service.handleIntent().destroy();
        Intent done = shadowOf(app).getBroadcastIntents().get(0);
        // Every call in the last test, passing or not, expects result code 2, so only %errmsg
        // tells the outcomes apart.
        assertEquals(2, done.getIntExtra(TaskerPlugin.Setting.EXTRA_RESULT_CODE, 0));
        return done;
    }

    private static String error(Intent done) {
        Bundle vars = done.getBundleExtra(TaskerPlugin.Setting.EXTRA_VARIABLES_BUNDLE);
        // A missing variables bundle counts as no error.
        return vars == null ? null : vars.getString("%errmsg");
    }

    @Test
    public void getMessagesReportsEachCheckToTasker() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertEquals(app.getString(R.string.background_data_error), error(getMessages("me@gmail.example")));
        shadowOf(connectivity).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);

        // A null account gives no %errmsg. Neither does an account whose permission is missing;
        // that case is reported through notification 3 instead.
        assertNull(error(getMessages(null)));
        assertNull(error(getMessages("me@gmail.example")));
        assertEquals(app.getString(R.string.account_perm), text(notification(3)));
        grantAll();
        shadowOf(AccountManager.get(app)).addAccount(new Account("other@gmail.example", "com.google"));
        assertEquals(app.getString(R.string.account_error), error(getMessages("me@gmail.example")));

        // The account is still absent here, yet the error is no_network, so the network check runs
        // before the account check.
        shadowOf(connectivity).clearAllNetworks();
        assertEquals(app.getString(R.string.no_network), error(getMessages("me@gmail.example")));
    }
}
