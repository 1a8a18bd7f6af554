package com.zenrotro.mailtask.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.ui.FireSendMail;
import com.zenrotro.mailtask.ui.MainActivity;
import com.zenrotro.mailtask.ui.logs.LogActivity;
import com.zenrotro.mailtask.ui.smtp.SmtpEditActivity;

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
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

/**
 * The start: runs the app under Robolectric, which plays the phone, and plays the user and Tasker.
 * It opens the app, saves an SMTP server entry pointing at a local SMTP server (GreenMail on
 * 127.0.0.1), edits a "send mail" action in FireSendMail, fires it at FireReceiver and prints the
 * mail as the server received it. Input comes from system properties (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Start {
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
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        server.start();
        try {
            int port = server.getSmtp().getPort();

            section("Settings screen");
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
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
            editor.onOptionsItemSelected(new RoboMenuItem(R.id.save_device));
            idleUntil(editor::isFinishing);
            System.out.println("saved \"" + arg("smtp", "local") + "\" for 127.0.0.1:" + port);

            section("Tasker: edit the action");
            File attachment = new File(app.getFilesDir(), arg("attachment", "report.txt"));
            try (FileOutputStream out = new FileOutputStream(attachment)) {
                out.write("Attached by the MailTask example.\n".getBytes(StandardCharsets.UTF_8));
            }
            Intent editIntent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                    .setClass(app, FireSendMail.class);
            ActivityController<FireSendMail> form = Robolectric.buildActivity(FireSendMail.class, editIntent).setup();
            dismissDialogs();
            FireSendMail sendForm = form.get();
            set(sendForm, R.id.editTextSmtp, arg("smtp", "local"));
            set(sendForm, R.id.editTextFrom, arg("from", "me@example.org"));
            set(sendForm, R.id.editTextTo, arg("to", "ann@example.org,bob@example.org"));
            set(sendForm, R.id.editTextSubject, arg("subject", "Hello from MailTask"));
            set(sendForm, R.id.editTextBody, arg("body", "This mail was sent by a Tasker action."));
            set(sendForm, R.id.editTextAttachment, attachment.getPath());
            sendForm.onBackPressed();
            Intent result = shadowOf(sendForm).getResultIntent();
            Bundle bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            System.out.println("blurb: " + result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
            for (String key : bundle.keySet())
                System.out.println("  " + key + " = " + bundle.get(key));

            section("Tasker: fire the action");
            Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                    .setPackage(app.getPackageName())
                    .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
            app.sendBroadcast(fire);
            shadowOf(Looper.getMainLooper()).idle();
            WorkManager workManager = WorkManager.getInstance(app);
            for (WorkInfo work : workManager.getWorkInfos(WorkQuery.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED))).get()) {
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
                System.out.println("work " + work.getId() + ": " + workManager.getWorkInfoById(work.getId()).get().getState());
            }

            section("Received by the SMTP server");
            // The server keeps one copy per recipient mailbox.
            MimeMessage[] received = server.getReceivedMessages();
            System.out.println(received.length + " deliveries, to: " + server.getUserManager().listUser().stream()
                    .map(GreenMailUser::getEmail).sorted().collect(Collectors.joining(", ")));
            if (received.length > 0) {
                for (String h : new String[]{"From", "To", "Subject", "Content-Type"})
                    System.out.println(h + ": " + received[0].getHeader(h, ", ").replaceAll("\\s+", " "));
                printContent(received[0]);
            }

            section("Log");
            LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
            idleUntil(() -> ((TextView) log.findViewById(R.id.log)).length() > 0);
            System.out.print(((TextView) log.findViewById(R.id.log)).getText());
        } finally {
            server.stop();
        }
    }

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
        shadowOf(Looper.getMainLooper()).idle();
        while (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until background work has delivered. */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view, String indent) {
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
