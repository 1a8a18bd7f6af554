/*
 * Exports the SMTP table to a user-chosen document on the background task of BackupFragment, and
 * the returned text is what the user sees.
 */
package backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.core.Smtp;
import com.zenrotro.mailtask.core.SmtpDatabase;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes every saved SMTP server to a document, one Smtp.serialize() line each.
 */
public class ExportFragment extends BackupFragment {
    public static final String TAG = "backup.ExportFragment";

    public static ExportFragment newInstance(Uri uri) {
        return withUri(new ExportFragment(), uri);
    }

    /** The name offered for a new export file. */
    public static String getFileName(Context context) {
        return context.getString(R.string.app_name) + "_smtp.txt";
    }

    @Override
    String run(Context context, Uri uri, SmtpDatabase database) {
        List<Smtp> smtps;
        // All rows are read first and the database is closed in the finally block, so it is closed
        // even when getAll throws.
        SQLiteDatabase db = database.getReadableDatabase();
        try {
            smtps = database.getAll(db);
        } finally {
            database.close();
        }
        // Mode "wt" truncates the document, so a shorter export leaves no old lines behind. Any
        // failure in opening or writing returns file_error.
        try (Writer w = new OutputStreamWriter(context.getContentResolver().openOutputStream(uri, "wt"),
                StandardCharsets.UTF_8)) {
            for (Smtp smtp : smtps)
                w.write(smtp.serialize() + "\n");
        } catch (Exception e) {
            return context.getString(R.string.file_error);
        }
        // The count is the number of rows read; with three servers, export_done is given 3.
        return context.getString(R.string.export_done, smtps.size());
    }
}
