/*
 * Drives the two plugin edit screens under Robolectric. Each test builds an EDIT_SETTING intent
 * with edit, optionally carrying a saved action bundle, and opens the screen. It then fills or
 * reads fields and presses back. Leaving either checks the input: the screen stays open on
 * refusal, or finishes with a result intent whose bundle, blurb and variable-replace keys are
 * asserted. The send-mail tests also cover the variable picker and the saved-server picker. They
 * also cover the attach flow, whose storage permission request survives a recreation before the
 * document pickers run.
 */
package com.zenrotro.mailtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zenrotro.mailtask.receivers.BundleChecker;
import com.zenrotro.mailtask.ui.FireSendMail;
import com.zenrotro.mailtask.ui.FireUnTrashMessageActivity;

import arguments.SendMailArguments;
import arguments.UntrashArguments;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The send-mail and untrash edit screens that Tasker opens. */
public class FireSendMailTest extends AppTest {
    /**
     * Extra key under which the edit intent brings a saved action and the result intent returns
     * the new one.
     */
    static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    /**
     * Targets the screen by class name within the app package. A null saved bundle leaves the
     * extra off, so the screen starts as for a new action.
     */
    static Intent edit(Class<?> screen, Bundle saved) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .setClassName("com.zenrotro.mailtask", screen.getName());
        return saved == null ? intent : intent.putExtra(BUNDLE, saved);
    }

    private ActivityController<FireSendMail> open(Intent intent) {
        // GET_ACCOUNTS is granted before setup, so each form opens with the accounts permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<FireSendMail> controller = Robolectric.buildActivity(FireSendMail.class, intent).setup();
        // The SMTP help shows once at the start.
        ShadowDialog.getLatestDialog().dismiss();
        // Pending tasks run after the dismissal, so the form is settled before the test reads it.
        idle();
        return controller;
    }

    @Test
    public void savedActionIsShownAndLeavingReturnsTheNewOne() {
        // The saved action names server work, two To addresses, one Cc, an empty Bcc and one
        // attachment; the asserts below show each reaching its field.
        Bundle saved = SendMailArguments.create("work", "me@example.org", "Body", true, "Subject",
                "a@example.org,b@example.org", "c@example.org", "", "/sdcard/a.pdf", true, false);
        FireSendMail form = open(edit(FireSendMail.class, saved)).get();
        assertEquals("work", text(form, R.id.editTextSmtp));
        assertEquals("a@example.org,b@example.org", text(form, R.id.editTextTo));
        assertEquals("/sdcard/a.pdf", text(form, R.id.editTextAttachment));
        assertTrue(((android.widget.Switch) form.findViewById(R.id.checkBoxPriority)).isChecked());

        // Only the subject changes, so every other value in the result must come from the saved
        // action.
        type(form, R.id.editTextSubject, "Changed");
        form.onBackPressed();
        assertTrue(form.isFinishing());
        Intent result = shadowOf(form).getResultIntent();
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertTrue(BundleChecker.isValid(bundle));
        assertEquals("Changed", bundle.getString(SendMailArguments.SUBJECT));
        assertEquals("c@example.org", bundle.getString(SendMailArguments.CC));
        // The Bcc given as an empty field in the saved action is absent from the result bundle.
        assertNull(bundle.getString(SendMailArguments.BCC));
        assertTrue(bundle.getInt(SendMailArguments.VERSION_CODE) > 68);
        // The blurb shown for the action is blurb_send_mail filled with the sender and the To
        // list.
        assertEquals(app.getString(R.string.blurb_send_mail, "me@example.org", "a@example.org,b@example.org"),
                result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        // DESTINATION must be among the keys listed for variable replacement.
        assertTrue(bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS")
                .contains(SendMailArguments.DESTINATION));
    }

    @Test
    public void invalidInputKeepsTheScreenOpen() {
        FireSendMail form = open(edit(FireSendMail.class, null)).get();
        // Refused pairs of sender and To: an empty To, an empty sender, two senders in one field,
        // and a sender with no domain.
        String[][] refused = {{"me@example.org", ""}, {"", "a@example.org"},
                {"me@example.org, you@example.org", "a@example.org"}, {"me@", "a@example.org"}};
        for (String[] fields : refused) {
            type(form, R.id.editTextFrom, fields[0]);
            type(form, R.id.editTextTo, fields[1]);
            form.onBackPressed();
            // The pair is the assertion message, so a failure names the input that got through.
            assertFalse(fields[0] + " / " + fields[1], form.isFinishing());
        }
        // A Tasker variable stands for the sender.
        type(form, R.id.editTextFrom, "%sender");
        form.onBackPressed();
        assertTrue(form.isFinishing());
    }

    @Test
    public void variableButtonsOfferTaskersVariables() {
        FireSendMail plain = open(edit(FireSendMail.class, null)).get();
        // Without RELEVANT_VARIABLES in the intent there is nothing to offer, and the To variable
        // button is hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.imageButtonToVar).getVisibility());

        // Each relevant variable is one string holding name, label and description separated by
        // newlines.
        Intent intent = edit(FireSendMail.class, null).putExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES",
                new String[]{"%who\nSender\nwho sent it"});
        FireSendMail form = open(intent).get();
        type(form, R.id.editTextTo, "a@example.org,");
        ((android.widget.EditText) form.findViewById(R.id.editTextTo)).setSelection(14);
        form.findViewById(R.id.imageButtonToVar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list item joins name and label with a space and leaves the description out.
        assertEquals("%who Sender", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("a@example.org,%who", text(form, R.id.editTextTo));
    }

    @Test
    public void smtpButtonFillsTheFieldsFromASavedServer() {
        // With the database emptied and one server saved, office is the only, and so the first,
        // item of the picker.
        emptyDatabase();
        saveServer(smtp("office", "smtp.office.example", 25, "me@office.example"));
        FireSendMail form = open(edit(FireSendMail.class, null)).get();
        form.findViewById(R.id.imageButtonSmtp).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertEquals("office", text(form, R.id.editTextSmtp));
        assertEquals("me@office.example", text(form, R.id.editTextFrom));
        // After the pick, the SMTP help fragment is no longer attached.
        assertNull(form.getFragmentManager().findFragmentByTag("fragments.SmtpHelpFragment"));
    }

    @Test
    public void attachAsksStorageThenGrantThenPicksAFile() {
        addStorageVolume(false);
        ActivityController<FireSendMail> controller = open(edit(FireSendMail.class, null));
        controller.get().findViewById(R.id.imageButtonAttach).performClick();
        assertEquals(7, shadowOf(controller.get()).getLastRequestedPermission().requestCode);

        // The flow is saved while the system asks, and goes on in the recreated screen.
        controller.recreate();
        // controller.get() now returns the new instance, so the permission answer goes to it, not
        // to the screen that asked.
        FireSendMail form = controller.get();
        grantAll();
        // The grant resumes the saved flow and starts the document tree picker.
        form.onRequestPermissionsResult(7, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent tree = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        shadowOf(form).receiveResult(tree, Activity.RESULT_CANCELED, null);
        // No card: the picker follows.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Text typed before the pick is kept, and the picked content URI is appended after a
        // comma.
        type(form, R.id.editTextAttachment, "/sdcard/a.pdf");
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/file/7")));
        assertEquals("/sdcard/a.pdf,content://media/external/file/7", text(form, R.id.editTextAttachment));
    }

    @Test
    public void untrashScreenReturnsItsAction() {
        // Built directly, since open is typed to FireSendMail.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        FireUnTrashMessageActivity form = Robolectric.buildActivity(FireUnTrashMessageActivity.class,
                edit(FireUnTrashMessageActivity.class, UntrashArguments.create("me@gmail.example", "17"))).setup().get();
        assertEquals("17", text(form, R.id.editTextId));
        // An empty id is refused, and the screen stays open.
        type(form, R.id.editTextId, "");
        form.onBackPressed();
        assertFalse(form.isFinishing());
        type(form, R.id.editTextId, "18");
        form.onBackPressed();
        Bundle bundle = shadowOf(form).getResultIntent().getBundleExtra(BUNDLE);
        assertTrue(BundleChecker.isValid(bundle));
        assertEquals("18", bundle.getString(UntrashArguments.ID));
    }
}
