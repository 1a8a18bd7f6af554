/*
 * Sets up what every Robolectric test starts from and offers helpers to drive the app without a
 * device: granting permissions, adding storage volumes, filling and reading form fields, and
 * preparing the shared SMTP database. The main looper runs only when a test calls idle.
 */
package com.zenrotro.mailtask;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.EditText;

import com.zenrotro.mailtask.core.MailTask;
import com.zenrotro.mailtask.core.Smtp;
import com.zenrotro.mailtask.core.SmtpDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * What the tests share: the app as the phone starts it, background tasks run at once, the main
 * looper run on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * These are granted together by grantAll; the three media reads are what storagePermissions
     * asks for from Android 13 on.
     */
    protected static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    protected Application app;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        // Background work of AsyncTask-based loaders then runs on the calling thread, while
        // results posted back to the main looper still wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void grantAll() {
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** The device's storage: the primary volume, or a removable card. */
    protected void addStorageVolume(boolean removable) {
        // The volume's directory is the app's files directory, so files the tests write there lie
        // on it.
        StorageVolume volume = new StorageVolumeBuilder(removable ? "sdcard" : "primary", app.getFilesDir(),
                "Storage", Process.myUserHandle(), "mounted").setIsPrimary(!removable).setIsRemovable(removable).build();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(volume);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** The app's database is made once per process, so each test empties it first. */
    protected SmtpDatabase emptyDatabase() {
        SmtpDatabase database = MailTask.from(app).getDatabase();
        SQLiteDatabase db = database.getWritableDatabase();
        // Every row is read and deleted through the same writable handle, which is closed in
        // finally even if the delete throws.
        try {
            database.delete(db, database.getAll(db));
        } finally {
            database.close();
        }
        return database;
    }

    protected void saveServer(Smtp smtp) {
        SmtpDatabase database = MailTask.from(app).getDatabase();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            // This uses the same open, write, close-in-finally pattern as emptyDatabase.
            database.insert(db, smtp);
        } finally {
            database.close();
        }
    }

    protected static Smtp smtp(String name, String host, int port, String email) {
        // Only name, host, port and e-mail are set; other fields keep whatever a new Smtp starts
        // with.
        Smtp smtp = new Smtp();
        smtp.setName(name);
        smtp.setHost(host);
        smtp.setPort(port);
        smtp.setEmail(email);
        return smtp;
    }
}
