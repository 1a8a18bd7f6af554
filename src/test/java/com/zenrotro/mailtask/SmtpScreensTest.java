package com.zenrotro.mailtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.mailtask.core.MailTask;
import com.zenrotro.mailtask.core.Smtp;
import com.zenrotro.mailtask.core.SmtpDatabase;
import com.zenrotro.mailtask.ui.smtp.SmtpEditActivity;
import com.zenrotro.mailtask.ui.smtp.SmtpListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The SMTP server list, the edit screen with its checks, delete, export and import. */
public class SmtpScreensTest extends AppTest {
    @Before
    public void empty() {
        emptyDatabase();
    }

    private SmtpEditActivity openEditor(Intent intent) {
        SmtpEditActivity editor = Robolectric.buildActivity(SmtpEditActivity.class, intent).setup().get();
        ShadowDialog.getLatestDialog().dismiss();
        return editor;
    }

    /** Fills the form (null leaves a field as it is), saves, and returns the toast or null. */
    private static String save(SmtpEditActivity editor, String name, String host, String user, String password,
                               String port, String email) {
        String[] values = {name, host, user, password, port, email};
        int[] ids = {R.id.editTextName, R.id.editTextHost, R.id.editTextUsername, R.id.editTextPassword,
                R.id.editTextPort, R.id.editTextEmail};
        for (int i = 0; i < ids.length; i++) {
            if (values[i] != null)
                type(editor, ids[i], values[i]);
        }
        ShadowToast.reset();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.save_device));
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String row(ListView list, int position) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void addListEditAndDelete() {
        SmtpEditActivity editor = openEditor(new Intent());
        assertEquals(null, save(editor, "Work", "SMTP.Work.example", "", "", "587", "me@work.example"));
        assertTrue(editor.isFinishing());
        save(openEditor(new Intent()), "home", "smtp.home.example", "me", "secret", "465", "me@home.example");

        ActivityController<SmtpListActivity> controller = Robolectric.buildActivity(SmtpListActivity.class).setup();
        SmtpListActivity listActivity = controller.get();
        ListView list = listActivity.findViewById(R.id.listView);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Work smtp.work.example", row(list, 0));

        // Editing: the name is locked and the other fields are saved over the old ones.
        shadowOf(list).performItemClick(0);
        SmtpEditActivity edit = openEditor(shadowOf(listActivity).getNextStartedActivity());
        assertFalse(edit.findViewById(R.id.editTextName).isEnabled());
        assertEquals("587", text(edit, R.id.editTextPort));
        save(edit, null, "mail.work.example", null, null, null, null);
        idle();
        assertEquals("Work mail.work.example", row(list, 0));

        // Deleting through the multi-choice action.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete_device, 0);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Work mail.work.example", row(list, 0));

        // Leaving the screen before the delete's result comes back: the delete is still done.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.delete_device, 0);
        listActivity.getFragmentManager().executePendingTransactions();
        controller.pause().stop().destroy();
        idle();
        SmtpDatabase database = MailTask.from(app).getDatabase();
        assertEquals(0, database.getAll(database.getReadableDatabase()).size());
    }

    @Test
    public void checksRefuseBadInput() {
        SmtpEditActivity editor = openEditor(new Intent());
        assertEquals(app.getString(R.string.invalid_name_host), save(editor, "a", "", "", "", "25", "a@b.example"));
        assertEquals(app.getString(R.string.invalid_username_password), save(editor, "a", "h", "user", "", "25", "a@b.example"));
        assertEquals(app.getString(R.string.invalid_email_address), save(editor, "a", "h", "", "", "25", "not an address"));
        assertEquals(app.getString(R.string.invalid_port_number), save(editor, "a", "h", "", "", "0", "a@b.example"));
        assertEquals(null, save(editor, "a", "h", "", "", "25", "a@b.example"));
        // The name check matches without regard to case.
        assertEquals(app.getString(R.string.name_exist), save(openEditor(new Intent()), "A", "h", "", "", "25", "a@b.example"));
    }

    @Test
    public void exportThenImportGivesTheServersBack() throws Exception {
        save(openEditor(new Intent()), "one", "smtp.one.example", "u", "p", "465", "a@one.example");
        save(openEditor(new Intent()), "two", "smtp.two.example", "", "", "25", "b@two.example");
        SmtpListActivity activity = Robolectric.buildActivity(SmtpListActivity.class).setup().get();
        File file = new File(app.getFilesDir(), "export.txt");
        Uri document = document(file);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.export_data));
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("MailTask_smtp.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        idle();
        assertEquals(app.getString(R.string.export_done, 2), ShadowToast.getTextOfLatestToast());

        emptyDatabase();
        importFile(activity, document);
        assertEquals(app.getString(R.string.import_done, 2, 0), ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.listView);
        assertEquals("one smtp.one.example", row(list, 0));
        assertEquals("two smtp.two.example", row(list, 1));
        importFile(activity, document);
        assertEquals(app.getString(R.string.import_done, 0, 2), ShadowToast.getTextOfLatestToast());

        Files.write(file.toPath(), "NONE\u000725\u0007u\u0007p\u0007h\u0007three\n".getBytes(StandardCharsets.UTF_8));
        importFile(activity, document);
        assertEquals(app.getString(R.string.malformed_file), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void databaseMatchesNamesAsItsQueriesSayAndTellsListenersOfChanges() {
        SmtpDatabase database = emptyDatabase();
        int[] changes = {0};
        SmtpDatabase.ChangeListener listener = () -> changes[0]++;
        database.addListener(listener);
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            assertEquals(SmtpDatabase.SaveResult.SUCCESS, database.insert(db, smtp(" Work ", "h", 25, "a@b.example")));
            assertEquals(SmtpDatabase.SaveResult.DUPLICATED_NAME, database.insert(db, smtp("WORK", "h", 25, "a@b.example")));
            assertEquals("Work", database.findByName(db, "work").getName());
            assertEquals(SmtpDatabase.SaveResult.GENERIC_ERROR, database.update(db, smtp("Home", "h", 25, "a@b.example")));
            assertEquals(1, changes[0]);
            database.delete(db, java.util.Collections.singletonList(smtp("work", "h", 25, "a@b.example")));
            assertEquals(1, database.getAll(db).size());
            database.delete(db, database.getAll(db));
            assertEquals(3, changes[0]);
        } finally {
            database.removeListener(listener);
            database.close();
        }
    }

    /** A document of the storage provider, kept in file. */
    private Uri document(File file) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + file.getName());
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    private static void importFile(SmtpListActivity activity, Uri file) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.import_data));
        Intent get = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(get, Activity.RESULT_OK, new Intent().setData(file));
        idle();
    }
}
