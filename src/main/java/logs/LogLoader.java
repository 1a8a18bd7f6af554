package logs;

import a1.f_2;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Reads every kept log line off the main thread.
 */
public class LogLoader extends AsyncTaskLoader<StringBuilder> {
    public LogLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so every start reads the log again.
        forceLoad();
    }

    @Override
    public StringBuilder loadInBackground() {
        return f_2.read();
    }
}
