/*
 * Parses every line of the document before touching the database, and then inserts the parsed
 * servers, counting how many were saved.
 */
package backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.core.Smtp;
import com.zenrotro.mailtask.core.SmtpDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads SMTP servers written by ExportFragment and saves each whose name is not taken yet. A file
 * with a malformed line saves nothing.
 */
public class ImportFragment extends BackupFragment {
    public static final String TAG = "backup.ImportFragment";

    public static ImportFragment newInstance(Uri uri) {
        return withUri(new ImportFragment(), uri);
    }

    @Override
    String run(Context context, Uri uri, SmtpDatabase database) {
        List<Smtp> smtps = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                context.getContentResolver().openInputStream(uri), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Blank lines are skipped, so a trailing newline or an empty line does not count
                // as malformed.
                if (line.isEmpty())
                    continue;
                Smtp smtp = new Smtp();
                // Any IllegalArgumentException from a line ends the read before any insert
                // happens. NumberFormatException is a subclass of it, so it counts as malformed
                // too.
                smtp.deserialize(line, 1);
                smtps.add(smtp);
            }
        } catch (IllegalArgumentException e) {
            return context.getString(R.string.malformed_file);
        } catch (Exception e) {
            // Other failures, such as a document that cannot be opened, return file_error, and
            // nothing is saved.
            return context.getString(R.string.file_error);
        }
        int imported = 0;
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            for (Smtp smtp : smtps) {
                // Only SUCCESS counts as imported, and any other SaveResult counts as skipped.
                if (database.insert(db, smtp) == SmtpDatabase.SaveResult.SUCCESS)
                    imported++;
            }
        } finally {
            database.close();
        }
        // For example, five servers read with three saved gives import_done with 3 and 2.
        return context.getString(R.string.import_done, imported, smtps.size() - imported);
    }
}
