package com.zenrotro.mailtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.api.services.gmail.model.Message;
import com.zenrotro.mailtask.gmail.GmailServer;
import com.zenrotro.mailtask.host.ShadowGoogleApiAvailability;
import com.zenrotro.mailtask.host.ShadowGoogleAuthUtil;
import com.zenrotro.mailtask.services.HelperService;

import arguments.SendMailArguments;
import arguments.UntrashArguments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sending, untrash, delete, modify and get messages by the Gmail API, as Tasker fires them,
 * against Gmail's server stand-in holding the start's sample mailbox (example/gmail) and Play
 * services' stand-ins on the device.
 */
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class GmailJobsTest extends AppTest {
    private static final String ME = "me@gmail.example";
    private static final String COMPLETION = "tasker.example.COMPLETE";
    private GmailServer server;

    @Before
    public void startServer() throws Exception {
        // The synchronous executor runs the enqueued work inside fire(), so each assertion sees
        // the result at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        grantAll();
        // The server is built for this account only, and requests made with any other account's
        // token are turned away.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ME, "com.google"));
        server = new GmailServer(ME);
        server.addLabels(Path.of("example/gmail/labels.txt"));
        server.addMessages(Path.of("example/gmail"));
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Fires the bundle as Tasker does, with its completion intent, and runs the work it enqueued. */
    private void fire(Bundle bundle) throws Exception {
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(app.getPackageName()).putExtra(FireSendMailTest.BUNDLE, bundle)
                .putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
                        new Intent(COMPLETION).toUri(Intent.URI_INTENT_SCHEME)));
        idle();
        WorkManager workManager = WorkManager.getInstance(app);
        // The work waits on its constraints, so they are marked as met and the work runs now.
        for (WorkInfo info : workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get())
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
    }

    // An untrash bundle for the id, with its operation overwritten: 1 modifies the labels and 2
    // trashes or deletes.
    private static Bundle action(int operation, String id) {
        Bundle bundle = UntrashArguments.create(ME, id);
        bundle.putInt(SendMailArguments.OPERATION, operation);
        return bundle;
    }

    private String id(String subject) throws Exception {
        for (Message m : server.messages())
            if (subject.equals(server.mime(m.getId()).getSubject()))
                return m.getId();
        // Null means no message has that subject, which is how a permanent delete is checked.
        return null;
    }

    @Test
    public void mailWithoutSmtpGoesOutByGmailAndIsListedUnderSent() throws Exception {
        // The SMTP name is empty, so the mail goes out through the Gmail API, and the priority
        // flag set here comes back as X-Priority 1.
        fire(SendMailArguments.create("", ME, "Body text", false, "Hello", "a@example.org,b@example.org",
                "c@example.org", "", "", true, false));
        Message sent = server.messages().get(0);
        // The Gmail API labels a mail sent this way SENT and nothing else.
        assertEquals(Arrays.asList("SENT"), sent.getLabelIds());
        assertEquals("Hello", server.mime(sent.getId()).getSubject());
        // The comma-separated To field is split into separate addresses.
        assertEquals("a@example.org, b@example.org", server.mime(sent.getId()).getHeader("To", ", "));
        assertEquals("1", server.mime(sent.getId()).getHeader("X-Priority", null));
        assertEquals("Body text", server.mime(sent.getId()).getContent());
    }

    @Test
    public void untrashTrashModifyAndDeleteChangeTheMessage() throws Exception {
        String id = id("Your invoice for May");
        fire(UntrashArguments.create(ME, id));
        assertEquals(Arrays.asList("Receipts"), server.labelNames(id));
        // Operation 2 with no TRASH extra moves the message to the trash and does not delete it.
        fire(action(2, id)); // no trash flag: to the trash
        assertEquals(Arrays.asList("Receipts", "TRASH"), server.labelNames(id));
        Bundle modify = action(1, id);
        // TYPE 0 adds the labels. Names are matched without regard to case, so "inbox" becomes
        // INBOX, and added labels are appended after the present ones.
        modify.putInt("com.zenrotro.mailtask.extra.TYPE", 0);
        modify.putString("com.zenrotro.mailask.extra.LABELS", "inbox,Work");
        fire(modify);
        assertEquals(Arrays.asList("Receipts", "TRASH", "INBOX", "Work"), server.labelNames(id));
        // TYPE 1 removes the listed labels, and here that takes the message out of the trash.
        modify.putInt("com.zenrotro.mailtask.extra.TYPE", 1);
        modify.putString("com.zenrotro.mailask.extra.LABELS", "trash,Receipts");
        fire(modify);
        assertEquals(Arrays.asList("INBOX", "Work"), server.labelNames(id));
        Bundle delete = action(2, id);
        // TRASH false turns operation 2 into a permanent delete.
        delete.putBoolean("com.zenrotro.mailtask.extra.TRASH", false);
        fire(delete);
        assertEquals(null, id("Your invoice for May"));
    }

    /** Fires get messages, runs HelperService and returns the completion intent that reached Tasker. */
    private Intent getMessages(String account, String query, boolean trash, String... labels) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt(SendMailArguments.OPERATION, 0);
        bundle.putString("com.zenrotro.mailtask.services.extra.ACCOUNT", account);
        bundle.putString("com.zenrotro.mailtask.services.extra.QUERY", query);
        bundle.putBoolean("com.zenrotro.mailtask.services.extra.TRASH", trash);
        bundle.putStringArrayList("com.zenrotro.mailtask.services.extra.LABEL", new ArrayList<>(Arrays.asList(labels)));
        // The earlier broadcasts are cleared so that only this run's completion intent can match.
        shadowOf(app).clearBroadcastIntents();
        fire(bundle);
        Robolectric.buildIntentService(HelperService.class, shadowOf(app).getNextStartedService()).create()
                .handleIntent().destroy();
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (COMPLETION.equals(sent.getAction()))
                return sent;
        throw new AssertionError("no completion intent");
    }

    @Test
    public void getMessagesPutsTheMatchingMessagesIntoTaskerVariables() throws Exception {
        Intent done = getMessages(ME, "is:unread", false, "Work");
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, done.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0));
        Bundle vars = done.getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES");
        assertEquals(Arrays.asList(id("Meeting on Friday")), vars.getStringArrayList("%mtids"));
        assertEquals(Arrays.asList("Ann <ann@example.org>"), vars.getStringArrayList("%mtsenders"));
        assertEquals(Arrays.asList("Can we meet on Friday at ten?\n"), vars.getStringArrayList("%mtbodies"));
        assertEquals(Arrays.asList("bob@example.org"), vars.getStringArrayList("%mtcc"));
        // A message's labels are given as ids joined with "||", so Work shows up as its id.
        assertEquals(Arrays.asList("INBOX||UNREAD||Label_1"), vars.getStringArrayList("%mtlabels"));
        // Dates are given in whole seconds.
        assertEquals(Arrays.asList("1717509720"), vars.getStringArrayList("%mtdates"));

        // With the trash included and an empty query, every message is listed.
        vars = getMessages(ME, "", true).getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES");
        assertEquals(Arrays.asList("Photos from the trip", "Meeting on Friday", "Your invoice for May"),
                vars.getStringArrayList("%mtsubjects"));
        // An HTML body is turned into text, which can leave a trailing space.
        assertEquals("The photos are online. ", vars.getStringArrayList("%mtbodies").get(0));
        // Each message gets an entry, and it is "" when the message has no attachment.
        assertEquals(Arrays.asList("", "", "invoice-may.txt"), vars.getStringArrayList("%mtfiles"));
    }

    @Test
    public void requestsWithAnotherAccountsTokenAreRefused() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("other@gmail.example", "com.google"));
        Intent done = getMessages("other@gmail.example", "", false);
        assertEquals(2, done.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0));
        // The server refuses another account's token, and %errmsg begins with the HTTP status.
        assertTrue(done.getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES").getString("%errmsg").startsWith("401"));
    }
}
