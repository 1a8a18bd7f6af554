/*
 * Keeps the list of saved SMTP servers for a loader client. It reads the list on a worker thread
 * and caches it, hands the cache back on each start, and reloads when the database reports a
 * change. It registers as listener on each start and unregisters only on reset.
 */
package loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.mailtask.core.MailTask;
import com.zenrotro.mailtask.core.Smtp;
import com.zenrotro.mailtask.core.SmtpDatabase;

import java.util.List;

/**
 * Loads every saved SMTP server off the main thread, and again whenever the database reports a
 * change.
 */
public class SmtpLoader extends AsyncTaskLoader<List<Smtp>> implements SmtpDatabase.ChangeListener {
    private final SmtpDatabase database;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Smtp> smtps;

    public SmtpLoader(Context context) {
        super(context);
        database = MailTask.from(context.getApplicationContext()).getDatabase();
    }

    @Override
    public List<Smtp> loadInBackground() {
        SQLiteDatabase db = database.getReadableDatabase();
        try {
            return database.getAll(db);
        } finally {
            // The database is closed in finally, so the handle is released even when getAll
            // throws.
            database.close();
        }
    }

    @Override
    public void deliverResult(List<Smtp> data) {
        smtps = data;
        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        database.addListener(this);
        if (smtps != null)
            deliverResult(smtps);
        // A change reported while stopped only set a flag, which is taken here to reload.
        if (takeContentChanged() || smtps == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        database.removeListener(this);
        smtps = null;
    }

    /** Called on the thread that changed the database. */
    @Override
    public void onChanged() {
        // onContentChanged must run on the main thread; it reloads at once when started, else sets
        // the flag onStartLoading later takes.
        handler.post(this::onContentChanged);
    }
}
