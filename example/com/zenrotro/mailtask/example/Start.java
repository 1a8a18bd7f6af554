/*
 * Drives the app end to end on a simulated device and prints what each step produced. run grants
 * the permissions, makes WorkManager run jobs on the calling thread, and then takes either the
 * SMTP path (a GreenMail server on a free local port) or, when gmail.messages is set, the Gmail
 * path. Both paths fill in the plugin's edit forms through editSendAction or directly, and pass
 * the returned bundle to fire. fire broadcasts it and pushes the enqueued work through, and
 * printLog shows the app's log at the end. Every step shares the application object and
 * Robolectric's main looper, and each activity setup is followed by dismissDialogs so first-run
 * dialogs do not block the form.
 */
package com.zenrotro.mailtask.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.api.services.gmail.model.Message;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.gmail.GmailServer;
import com.zenrotro.mailtask.host.ShadowGoogleApiAvailability;
import com.zenrotro.mailtask.host.ShadowGoogleAuthUtil;
import com.zenrotro.mailtask.services.HelperService;
import com.zenrotro.mailtask.ui.FireSendMail;
import com.zenrotro.mailtask.ui.FireUnTrashMessageActivity;
import com.zenrotro.mailtask.ui.MainActivity;
import com.zenrotro.mailtask.ui.logs.LogActivity;
import com.zenrotro.mailtask.ui.smtp.SmtpEditActivity;

import arguments.SendMailArguments;
import arguments.UntrashArguments;
import plugin.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

/**
 * The start: runs the app under Robolectric, which plays the phone, and plays the user and Tasker.
 * It opens the app, saves an SMTP server entry pointing at a local SMTP server (GreenMail on
 * 127.0.0.1), edits a "send mail" action in FireSendMail, fires it at FireReceiver and prints the
 * mail as the server received it. Input comes from system properties (see the README). Given
 * gmail.messages, it runs the Gmail part instead, against Gmail's server stand-in (stubs/gmail) and Play
 * services' stand-ins on the device (stubs/host).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class Start {
    /** The completion intent that Tasker adds to the fire intent of an action. */
    private static final String COMPLETION = "tasker.example.COMPLETE";

    // Every argument read here gets the "mail." prefix, so arg("to", …) reads -Dmail.to. The
    // gmail.* properties are read directly with System.getProperty instead.
    private static String arg(String name, String def) {
        return System.getProperty("mail." + name, def);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user has granted what the app asks for; the device runs WorkManager's jobs.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // This must happen before any WorkManager.getInstance call, so that fire gets this test
        // instance. The synchronous executor runs each job inside the call that releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        // The Gmail path returns early, so no GreenMail server is started for it.
        if (System.getProperty("gmail.messages") != null) {
            gmail(app);
            return;
        }

        // Port 0 with dynamicPort lets GreenMail pick a free port, and the port actually bound is
        // read back once the server is running.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        server.start();
        try {
            int port = server.getSmtp().getPort();

            section("Settings screen");
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            // The settings screen's text is printed only after dialogs shown at setup have been
            // closed, so it is not covered by them.
            dismissDialogs();
            print(main.getWindow().getDecorView(), "");

            section("SMTP server entry");
            ActivityController<SmtpEditActivity> edit = Robolectric.buildActivity(SmtpEditActivity.class).setup();
            dismissDialogs();
            SmtpEditActivity editor = edit.get();
            set(editor, R.id.editTextName, arg("smtp", "local"));
            set(editor, R.id.editTextHost, "127.0.0.1");
            set(editor, R.id.editTextPort, Integer.toString(port));
            set(editor, R.id.editTextEmail, arg("from", "me@example.org"));
            // Choosing the save_device menu item saves the entry, the same as the user tapping it.
            // The activity then finishes, and that is the signal waited for below.
            editor.onOptionsItemSelected(new RoboMenuItem(R.id.save_device));
            // The save can complete after a later main-looper turn, so the looper is pumped until
            // the editor finishes or the wait in idleUntil runs out.
            idleUntil(editor::isFinishing);
            System.out.println("saved \"" + arg("smtp", "local") + "\" for 127.0.0.1:" + port);

            Bundle bundle = editSendAction(app, arg("smtp", "local"), arg("from", "me@example.org"));
            section("Tasker: fire the action");
            fire(app, bundle);

            section("Received by the SMTP server");
            // The server keeps one copy per recipient mailbox.
            MimeMessage[] received = server.getReceivedMessages();
            System.out.println(received.length + " deliveries, to: " + server.getUserManager().listUser().stream()
                    .map(GreenMailUser::getEmail).sorted().collect(Collectors.joining(", ")));
            if (received.length > 0) {
                for (String h : new String[]{"From", "To", "Subject", "Content-Type"})
                    System.out.println(h + ": " + received[0].getHeader(h, ", ").replaceAll("\\s+", " "));
                // All copies carry the same mail, so only the first is printed.
                printContent(received[0]);
            }

            printLog();
        } finally {
            server.stop();
        }
    }

    /**
     * The Gmail part: the device has the Google account named in From, Gmail's server stand-in holds
     * the mailbox of the files given; Tasker sends a mail with the SMTP field empty, untrashes, trashes
     * and relabels the first message of the files and gets messages.
     */
    private static void gmail(Application app) throws Exception {
        String account = arg("from", "me@gmail.example");
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        GmailServer server = new GmailServer(account);
        // Labels are loaded before messages, because the message files may refer to them.
        if (System.getProperty("gmail.labels") != null)
            server.addLabels(Path.of(System.getProperty("gmail.labels")));
        server.addMessages(Path.of(System.getProperty("gmail.messages")));
        server.start();
        try {
            section("Gmail mailbox of " + account);
            // The mailbox is captured before the send, so the message chosen below comes from the
            // messages loaded from the files and not from the sent mail.
            List<Message> mailbox = server.messages();
            for (Message m : mailbox)
                System.out.println(m.getId() + "  " + server.mime(m.getId()).getSubject() + "  " + server.labelNames(m.getId()));

            // The SMTP field is passed as "", and From is the Google account, so the action is set
            // up for the Gmail route.
            Bundle bundle = editSendAction(app, "", account);
            section("Tasker: fire the action");
            fire(app, bundle);
            section("Received by the Gmail server");
            Message sent = server.messages().get(0);
            System.out.println("message " + sent.getId() + ", labels " + server.labelNames(sent.getId()));
            MimeMessage mail = server.mime(sent.getId());
            for (String h : new String[]{"From", "To", "Subject", "Content-Type"})
                System.out.println(h + ": " + mail.getHeader(h, ", ").replaceAll("\\s+", " "));
            printContent(mail);

            // The id is taken from the last entry of the snapshot taken before sending.
            String id = mailbox.get(mailbox.size() - 1).getId();
            section("Tasker: untrash message " + id);
            Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                    .setClass(app, FireUnTrashMessageActivity.class);
            FireUnTrashMessageActivity untrash = Robolectric.buildActivity(FireUnTrashMessageActivity.class, edit).setup().get();
            dismissDialogs();
            set(untrash, R.id.editTextFrom, account);
            set(untrash, R.id.editTextId, id);
            // Leaving the screen makes it return its result intent, the way Tasker would receive
            // it. The blurb and bundle are then read from that result.
            untrash.onBackPressed();
            Intent result = shadowOf(untrash).getResultIntent();
            System.out.println("blurb: " + result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
            fire(app, result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));
            System.out.println("labels: " + server.labelNames(id));

            section("Tasker: delete message " + id + " to the trash");
            // The untrash bundle is reused because it already holds the account, id, version and
            // the needed keys. Only the operation is overwritten next.
            bundle = UntrashArguments.create(account, id);
            // OPERATION holds an enum ordinal, so it must be written with Operation's ordinal,
            // just as SendMailArguments does.
            bundle.putInt(SendMailArguments.OPERATION, Operation.DELETE_MESSAGE.ordinal());
            bundle.putBoolean("com.zenrotro.mailtask.extra.TRASH", true);
            fire(app, bundle);
            System.out.println("labels: " + server.labelNames(id));

            String labels = System.getProperty("gmail.modify", "starred,Work");
            section("Tasker: modify message " + id + ", add labels " + labels);
            // The same bundle is changed again, so it still carries the account, id and the TRASH
            // flag from the delete step. TYPE 0 here matches MessageModifier's type 0, which adds
            // labels.
            bundle.putInt(SendMailArguments.OPERATION, Operation.MODIFY_MESSAGE.ordinal());
            bundle.putInt("com.zenrotro.mailtask.extra.TYPE", 0);
            bundle.putString("com.zenrotro.mailask.extra.LABELS", labels);
            fire(app, bundle);
            System.out.println("labels: " + server.labelNames(id));

            // With an empty query the section title has no "matching" part.
            String query = System.getProperty("gmail.query", "");
            section("Tasker: get messages" + (query.isEmpty() ? "" : " matching " + query));
            bundle = new Bundle();
            bundle.putInt(SendMailArguments.OPERATION, Operation.GET_MESSAGES.ordinal());
            bundle.putString("com.zenrotro.mailtask.services.extra.ACCOUNT", account);
            bundle.putString("com.zenrotro.mailtask.services.extra.QUERY", query);
            fire(app, bundle);
            // The service's intent runs in place, as the service's worker thread would run it.
            Robolectric.buildIntentService(HelperService.class, shadowOf(app).getNextStartedService()).create()
                    .handleIntent().destroy();
            // findFirst().get() throws if the service sent no completion broadcast. The run
            // therefore stops there instead of printing a missing result.
            Intent done = shadowOf(app).getBroadcastIntents().stream()
                    .filter(i -> COMPLETION.equals(i.getAction())).findFirst().get();
            // A missing result code prints as 0.
            System.out.println("result code: " + done.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0));
            Bundle vars = done.getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES");
            // Copying the keys into a TreeSet prints the variables in sorted order, so the output
            // is the same from run to run.
            for (String key : new TreeSet<>(vars.keySet()))
                System.out.println(key + " = " + vars.get(key));

            printLog();
        } finally {
            server.stop();
        }
    }

    /** Tasker opens the "send mail" edit screen; the user fills it and leaves. Returns the bundle. */
    private static Bundle editSendAction(Application app, String smtp, String from) throws Exception {
        section("Tasker: edit the action");
        // The attachment is written into the app's own files directory, under mail.attachment or
        // report.txt. Its absolute path is what the form receives.
        File attachment = new File(app.getFilesDir(), arg("attachment", "report.txt"));
        try (FileOutputStream out = new FileOutputStream(attachment)) {
            out.write("Attached by the MailTask example.\n".getBytes(StandardCharsets.UTF_8));
        }
        Intent editIntent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .setClass(app, FireSendMail.class);
        ActivityController<FireSendMail> form = Robolectric.buildActivity(FireSendMail.class, editIntent).setup();
        // Setup may show first-run dialogs, and the form fields are filled only after they have
        // been closed.
        dismissDialogs();
        FireSendMail sendForm = form.get();
        set(sendForm, R.id.editTextSmtp, smtp);
        set(sendForm, R.id.editTextFrom, from);
        set(sendForm, R.id.editTextTo, arg("to", "ann@example.org,bob@example.org"));
        set(sendForm, R.id.editTextSubject, arg("subject", "Hello from MailTask"));
        set(sendForm, R.id.editTextBody, arg("body", "This mail was sent by a Tasker action."));
        set(sendForm, R.id.editTextAttachment, attachment.getPath());
        // Leaving the form is what produces the result. Its blurb and bundle are printed below,
        // exactly as Tasker would store them.
        sendForm.onBackPressed();
        Intent result = shadowOf(sendForm).getResultIntent();
        Bundle bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        System.out.println("blurb: " + result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        for (String key : bundle.keySet())
            System.out.println("  " + key + " = " + bundle.get(key));
        return bundle;
    }

    /** Tasker broadcasts FIRE_SETTING with the bundle and its completion intent; the work runs. */
    private static void fire(Application app, Bundle bundle) throws Exception {
        // The completion intent travels as an intent: URI string, and COMPLETION is the action
        // that the GET_MESSAGES step later looks for among the broadcasts.
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(app.getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                .putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
                        new Intent(COMPLETION).toUri(Intent.URI_INTENT_SCHEME));
        app.sendBroadcast(fire);
        // The broadcast is delivered only when the main looper runs, and that is when the receiver
        // enqueues its work.
        shadowOf(Looper.getMainLooper()).idle();
        WorkManager workManager = WorkManager.getInstance(app);
        // Only ENQUEUED work is released. Work that has already run is not queried again.
        for (WorkInfo work : workManager.getWorkInfos(WorkQuery.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED))).get()) {
            // Meeting the constraints lets the work run on the synchronous executor before its
            // state is read on the next line, so the printed state is the one after the run.
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
            System.out.println("work " + work.getId() + ": " + workManager.getWorkInfoById(work.getId()).get().getState());
        }
    }

    private static void printLog() throws InterruptedException {
        section("Log");
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        // The log text is loaded after setup returns, so the looper is pumped until the TextView
        // has text, for at most 200 × 20 ms = 4 s.
        idleUntil(() -> ((TextView) log.findViewById(R.id.log)).length() > 0);
        System.out.print(((TextView) log.findViewById(R.id.log)).getText());
    }

    // Walks the MIME tree depth-first. Multiparts are opened recursively, and each leaf is printed
    // either as an attachment or as a body.
    private static void printContent(Part part) throws Exception {
        Object content = part.getContent();
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            for (int i = 0; i < multipart.getCount(); i++)
                printContent(multipart.getBodyPart(i));
        } else if (part.getFileName() != null) {
            System.out.println("attachment: " + part.getFileName() + " (" + part.getContentType() + ", "
                    + new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim() + ")");
        } else {
            // Non-multipart content without a file name is printed through its toString. For text
            // parts that is the body text.
            System.out.println("body: " + content);
        }
    }

    private static void section(String title) {
        System.out.println("\n== " + title + " ==");
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Closes the first-run dialogs as the user would. */
    private static void dismissDialogs() {
        // Pumping the looper first lets dialogs that were posted during setup appear before they
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // After each dismissal the looper runs again, because closing one dialog can show the next
        // one. The loop ends when the latest dialog is no longer showing.
        while (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until background work has delivered. */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 20 ms, about 4 s. When done never turns true, it returns without
        // failing, and the caller goes on.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Prints the text of every visible TextView in the tree, including buttons and edit fields,
    // because they are TextView subclasses.
    private static void print(View view, String indent) {
        // A view that is GONE or INVISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent);
        }
    }
}
