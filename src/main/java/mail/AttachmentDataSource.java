/*
 * Adapts a DocumentFile to the JavaMail DataSource interface so it can back a mail attachment. The
 * name and content type come from the document, and both streams are opened through the context's
 * content resolver on the document's URI.
 */
package mail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import androidx.documentfile.provider.DocumentFile;

public class AttachmentDataSource implements DataSource {

    private Context   context;
    private DocumentFile attachment;

    public AttachmentDataSource(Context ct, DocumentFile att) {
        context = ct;
        attachment = att;
    }

    @Override
    public String getContentType() {
        return attachment.getType();
    }

    @Override
    public InputStream getInputStream() {
        try {
            return context.getContentResolver().openInputStream(attachment.getUri());
        }
        catch (FileNotFoundException e) {
            // rethrown unchanged although not declared
            throw rethrow(e);
        }
    }

    @Override
    public String getName() {
        return attachment.getName();
    }

    @Override
    public OutputStream getOutputStream() throws FileNotFoundException {
        return context.getContentResolver().openOutputStream(attachment.getUri());
    }

    /**
     * T is inferred as an unchecked type at each call site and the cast is erased, so any
     * Throwable, checked or not, leaves through methods that do not declare it. The return type
     * only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
