package storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Finds the document of an attachment given as a file path, a file URI or a content URI.
 */
public final class DocumentLookup {
    private DocumentLookup() {
    }

    /**
     * The document for resolved when there is one, else for raw; null when raw names none.
     */
    public static DocumentFile find(Context context, String raw, Uri resolved) {
        // A resolved URI wins even when raw names something else.
        if (resolved != null)
            return DocumentFile.fromSingleUri(context, resolved);
        if (raw == null || raw.trim().isEmpty())
            return null;
        Uri uri = Uri.parse(raw);
        if ("content".equals(uri.getScheme()))
            return DocumentFile.fromSingleUri(context, uri);
        if ("file".equals(uri.getScheme()))
            return DocumentFile.fromFile(new File(uri.getPath()));
        // With no scheme, raw is treated as a plain path, such as /sdcard/a.pdf, and used as
        // written.
        if (uri.getScheme() == null)
            return DocumentFile.fromFile(new File(raw));
        // Any other scheme, such as http, gives null.
        return null;
    }
}
