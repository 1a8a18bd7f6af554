/*
 * Starts MainActivity under Robolectric and drives its SettingsFragment. The click helper finds a
 * preference row by key and clicks it, and the tests check which activity or toast follows. The
 * first-run tests follow the chain of a rationale dialog, a permission request with code 6 and
 * then the battery-optimization request; one also checks the permission list below API 33. The
 * storage test grants a document tree, recreates the activity and checks that UriResolver maps a
 * file path into that tree.
 */
package com.zenrotro.mailtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListView;

import com.zenrotro.flipper.UriResolver;
import com.zenrotro.mailtask.ui.MainActivity;
import com.zenrotro.mailtask.ui.SettingsFragment;
import com.zenrotro.mailtask.ui.logs.LogActivity;
import com.zenrotro.mailtask.ui.smtp.SmtpListActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen, the first-run flow and the settings clicks. */
public class MainActivityTest extends AppTest {
    /**
     * Clicks through the list view as a user would, so the preference's own click handling runs.
     * Pending tasks run before it returns, and an unknown key fails the test.
     */
    private static void click(Activity activity, String key) {
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settingsFragment);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void startShowsTheSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settingsFragment);
        assertNotNull(fragment.findPreference("manage_smtp"));
        // The auth preference carries the auth_title string as its title.
        assertEquals(app.getString(R.string.auth_title), fragment.findPreference("auth").getTitle());
    }

    @Test
    public void firstRunAsksPermissionsThenAccountsThenBatteryExemption() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The reason for the accounts permission is shown first; the request follows its dismissal.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(6, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.GET_ACCOUNTS));

        grantAll();
        // grantAll makes the permissions held, so the empty grant-results array still lets the
        // flow move on to the battery exemption.
        controller.get().onRequestPermissionsResult(6, request.requestedPermissions, new int[0]);
        idle();
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    }

    @Test
    public void belowApi33TheAccountsPermissionIsStillAsked() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 through reflection and restored in finally, so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 32);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowDialog.getLatestDialog().dismiss();
            idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The request must hold GET_ACCOUNTS alone.
            assertEquals(java.util.Arrays.asList(Manifest.permission.GET_ACCOUNTS), java.util.Arrays.asList(request.requestedPermissions));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void clicksOpenTheirScreens() {
        grantAll();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Activities started during setup are dropped, so each click's own start is the next one
        // read.
        shadowOf(app).clearNextStartedActivities();
        click(activity, "manage_smtp");
        assertEquals(SmtpListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(activity, "logs");
        assertEquals(LogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(activity, "share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        // The tasker click ends in the no_app_found toast instead of a started activity.
        click(activity, "tasker");
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageGrantIsKeptAcrossRecreation() {
        grantAll();
        addStorageVolume(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        click(controller.get(), "grant_primary");
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments");
        // The tree for primary:Documents comes back as the picker's result.
        shadowOf(controller.get()).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(tree));

        controller.recreate();
        // The kept tree is found again: a file inside it resolves to that tree's document.
        File file = new File(Environment.getExternalStorageDirectory(), "Documents/a.pdf");
        // The document id is the volume id primary, a colon, and the path under the volume root:
        // primary:Documents/a.pdf.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Documents/a.pdf"),
                new UriResolver(controller.get()).resolve(controller.get(), Uri.fromFile(file)));
        // Cleared again so the null check below sees only what grant_sdcard starts.
        shadowOf(app).clearNextStartedActivities();
        click(controller.get(), "grant_sdcard");
        assertEquals(app.getString(R.string.sdcard_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
