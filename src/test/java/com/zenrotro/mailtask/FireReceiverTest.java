/*
 * Drives the plug-in end to end as Tasker would. A bundle is sent as an ordered FIRE_SETTING
 * broadcast to the app, the returned result code is read, and any work the receiver enqueued is
 * released and run. A local GreenMail SMTP server, saved in the database under the name local,
 * receives what SenderWorkerService sends, and the log store is read back to check what was
 * written. Bundles come from the edit form or are built by hand, including old and malformed ones.
 */
package com.zenrotro.mailtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zenrotro.mailtask.services.DeleteWorkerService;
import com.zenrotro.mailtask.services.HelperService;
import com.zenrotro.mailtask.services.ModifyWorkerService;
import com.zenrotro.mailtask.services.SenderWorkerService;
import com.zenrotro.mailtask.services.UntrasherWorkerService;
import com.zenrotro.mailtask.ui.FireSendMail;

import a1.f_2;
import arguments.SendMailArguments;
import arguments.UntrashArguments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

/**
 * Sending, untrash, delete, modify and get messages as Tasker fires them: FIRE_SETTING to
 * FireReceiver, then the workers or HelperService.
 */
public class FireReceiverTest extends AppTest {
    private GreenMail server;

    @Before
    public void startServers() {
        // The synchronous executor runs each work request on the calling thread once its
        // constraints are met, so run sees final states.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Port 0 with dynamicPort lets the server take a free port, which the saved server below
        // reads back.
        server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        server.start();
        // The database outlives each test, so it is emptied before the one server the tests use is
        // saved.
        emptyDatabase();
        saveServer(smtp("local", "127.0.0.1", server.getSmtp().getPort(), "me@example.org"));
        grantAll();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Fires the bundle as Tasker does and returns the result code it gets back. */
    private int fire(Bundle bundle) {
        // The broadcast starts with code 0, so -99 remains only if the final receiver never runs.
        int[] code = {-99};
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(app.getPackageName()).putExtra(FireSendMailTest.BUNDLE, bundle);
        // The final receiver runs after the app's receiver, so it sees the code that receiver
        // left.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        // The broadcast and its final receiver are dispatched through the main looper, so they
        // only run here.
        idle();
        return code[0];
    }

    /** Runs the enqueued work of worker, once its network is there. */
    private List<WorkInfo> run(Class<?> worker) throws Exception {
        // The test driver holds back each request's network constraint until released; the second
        // query returns the states after the run, or an empty list when nothing was enqueued.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
        for (WorkInfo info : infos)
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
        return WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
    }

    @Test
    public void actionFromTheEditScreenIsSentBySmtp() throws Exception {
        File file = new File(app.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), "notes".getBytes());
        File second = new File(app.getFilesDir(), "plan.txt");
        Files.write(second.toPath(), "plan".getBytes());
        FireSendMail form = Robolectric.buildActivity(FireSendMail.class, FireSendMailTest.edit(FireSendMail.class, null))
                .setup().get();
        // Setup leaves a dialog over the form, which is dismissed before typing.
        ShadowDialog.getLatestDialog().dismiss();
        type(form, R.id.editTextSmtp, "local");
        type(form, R.id.editTextFrom, "me@example.org");
        type(form, R.id.editTextTo, "a@example.org,b@example.org");
        type(form, R.id.editTextCC, "c@example.org");
        type(form, R.id.editTextSubject, "Hello");
        type(form, R.id.editTextBody, "Body text");
        // The two paths are separated by a comma and a space.
        type(form, R.id.editTextAttachment, file.getPath() + ", " + second.getPath());
        // Leaving the edit screen puts the finished bundle into the result intent read next.
        form.onBackPressed();

        fire(shadowOf(form).getResultIntent().getBundleExtra(FireSendMailTest.BUNDLE));
        assertEquals(WorkInfo.State.SUCCEEDED, run(SenderWorkerService.class).get(0).getState());
        MimeMessage mail = server.getReceivedMessages()[0];
        // Three recipients, two in To and one in CC, give GreenMail one received copy each.
        assertEquals(3, server.getReceivedMessages().length);
        assertEquals("Hello", mail.getSubject());
        assertEquals("c@example.org", mail.getRecipients(Message.RecipientType.CC)[0].toString());
        // Part 0 is the body, followed by one part per attachment in the order typed.
        Multipart parts = (Multipart) mail.getContent();
        assertEquals("Body text", parts.getBodyPart(0).getContent());
        assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
        assertEquals("plan.txt", parts.getBodyPart(2).getFileName());
        assertTrue(f_2.read().toString().contains("email sent from me@example.org to a@example.org,b@example.org"));
    }

    @Test
    public void oldBundlesKeepAttachmentsAsAListAndMissingFilesAreSkipped() throws Exception {
        File file = new File(app.getFilesDir(), "photo.png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Bundle old = SendMailArguments.create("local", "me@example.org", "Body", false, "Old", "a@example.org",
                "", "", "", false, false);
        // A version code of 68 makes the bundle read as old, with attachments as a string list
        // under a key of their own.
        old.putInt(SendMailArguments.VERSION_CODE, 68);
        old.putStringArrayList("com.zenrotro.mailtask.extra.ATTACHMENTS",
                new ArrayList<>(Arrays.asList(file.getPath(), "/nowhere/missing.pdf")));
        fire(old);
        run(SenderWorkerService.class);
        Multipart parts = (Multipart) server.getReceivedMessages()[0].getContent();
        // The body and photo.png make two parts; the missing PDF adds none.
        assertEquals(2, parts.getCount());
        assertEquals("image/png; name=\"photo.png\"", parts.getBodyPart(1).getContentType());
        // The log contents are the failure message, so a mismatch shows what was written.
        assertTrue(f_2.read().toString(), f_2.read().toString().contains("File missing.pdf not exist, skip"));
    }

    @Test
    public void badBundlesAreRefused() throws Exception {
        Bundle unknown = new Bundle();
        // Operation has five values, ordinals 0 to 4, so 9 is out of range and the broadcast
        // returns 2.
        unknown.putInt(SendMailArguments.OPERATION, 9);
        assertEquals(2, fire(unknown));
        assertEquals(2, fire(null));
        // A bundle with a null destination is refused as well.
        Bundle noDestination = SendMailArguments.create("", "me@example.org", "", false, "", null, "", "", "",
                false, false);
        assertEquals(2, fire(noDestination));
        // Refused bundles enqueue no sending work and start no service.
        assertTrue(run(SenderWorkerService.class).isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void gmailActionsGoToTheirWorkersAndService() throws Exception {
        fire(UntrashArguments.create("me@gmail.example", "m1"));
        Bundle delete = UntrashArguments.create("me@gmail.example", "m2");
        // Ordinal 2 is DELETE_MESSAGE.
        delete.putInt(SendMailArguments.OPERATION, 2);
        delete.putBoolean("com.zenrotro.mailtask.extra.TRASH", true);
        fire(delete);
        Bundle modify = UntrashArguments.create("me@gmail.example", "m3");
        // Ordinal 1 is MODIFY_MESSAGE, which also needs TYPE; since TYPE is an int, only its
        // presence is checked.
        modify.putInt(SendMailArguments.OPERATION, 1);
        modify.putInt("com.zenrotro.mailtask.extra.TYPE", 0);
        modify.putString("com.zenrotro.mailask.extra.LABELS", "inbox,Work");
        fire(modify);
        // Without Play services each ends after its check.
        assertEquals(WorkInfo.State.SUCCEEDED, run(UntrasherWorkerService.class).get(0).getState());
        assertEquals(WorkInfo.State.SUCCEEDED, run(DeleteWorkerService.class).get(0).getState());
        assertEquals(WorkInfo.State.SUCCEEDED, run(ModifyWorkerService.class).get(0).getState());

        Bundle get = new Bundle();
        // Ordinal 0 is GET_MESSAGES, which goes to HelperService as a started service rather than
        // as work.
        get.putInt(SendMailArguments.OPERATION, 0);
        get.putString("com.zenrotro.mailtask.services.extra.ACCOUNT", "me@gmail.example");
        get.putString("com.zenrotro.mailtask.services.extra.QUERY", "is:unread");
        fire(get);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HelperService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.zenrotro.mailtask.services.action.GET_MESSAGES", service.getAction());
        assertEquals("is:unread", service.getStringExtra("com.zenrotro.mailtask.services.extra.QUERY"));
        Intent feedback = service.getParcelableExtra("com.zenrotro.mailtask.services.extra.FEEDBACK");
        assertEquals("com.twofortyfouram.locale.intent.action.FIRE_SETTING", feedback.getAction());
    }
}
