package logging;

import a1.f_2;

import android.util.Log;

/**
 * Writes the app's log lines to the log store that MailTask opens.
 */
public final class LogManager {
    private LogManager() {
    }

    /**
     * Writes at INFO level, exactly as info does.
     */
    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void info(String tag, String message) {
        f_2.write(Log.INFO, tag, message);
    }

    public static void error(String tag, String message) {
        f_2.write(Log.ERROR, tag, message);
    }

    public static void clearLogs() {
        f_2.clear();
    }
}
