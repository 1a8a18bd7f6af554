/*
 * Fills the log through LogManager and a direct f_2.write, then opens LogActivity and checks in
 * turn the shown text, the share chooser and the delete action.
 */
package com.zenrotro.mailtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.zenrotro.mailtask.ui.logs.LogActivity;

import a1.f_2;
import logging.LogManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The log screen shows the kept lines, shares them and clears them. */
public class LogTest extends AppTest {
    @Test
    public void logScreenShowsSharesAndClearsTheLines() {
        LogManager.clearLogs();
        LogManager.log("MailTask", "first");
        // Written at DEBUG, this line must not appear among the shown lines.
        f_2.write(Log.DEBUG, "MailTask", "below the kept level");
        LogManager.error("MailTask", "second");
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        idle();
        String shown = text(activity, R.id.log);
        // Each kept line is a date, a time to the second, the level and the message, ending in a
        // newline.
        assertTrue(shown, shown.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d INFO first\n"
                + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ERROR second\n"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share_logs));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is exactly the text shown.
        assertEquals(shown, share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete_logs));
        idle();
        assertEquals("", text(activity, R.id.log));
        // Deleting empties both the view and what f_2.read returns.
        assertEquals("", f_2.read().toString());
    }
}
