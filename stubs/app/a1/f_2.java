// Stand-in for the log library that no registry serves: only the members the app calls.
package a1;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log store: lines at or above the set level go to Android's log and to a file in the
 * app's private storage, where they stay until cleared.
 */
public final class f_2 {
    private static File file;
    private static g_2 formatter;
    private static int level = Log.VERBOSE;

    private f_2() {
    }

    /** Opens the store of the app of context, formatting lines with formatter. */
    public static synchronized void o(Context context, g_2 formatter) {
        file = new File(context.getFilesDir(), "log.txt");
        f_2.formatter = formatter;
    }

    /** Sets the lowest level kept. */
    public static synchronized void r(int level) {
        f_2.level = level;
    }

    /** Writes a line at priority (a level of android.util.Log). */
    public static synchronized void write(int priority, String tag, String message) {
        if (priority < level)
            return;
        Log.println(priority, tag, String.valueOf(message));
        if (file == null)
            return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String line = formatter.b(levelName(priority), tag, String.valueOf(message), time,
                Thread.currentThread().getName(), Integer.toString(priority), "log");
        try (Writer w = new FileWriter(file, true)) {
            w.write(line + "\n");
        } catch (IOException e) {
            Log.e("f_2", "cannot write the log", e);
        }
    }

    /** All kept lines, oldest first. */
    public static synchronized StringBuilder read() {
        StringBuilder sb = new StringBuilder();
        if (file == null || !file.exists())
            return sb;
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null)
                sb.append(line).append('\n');
        } catch (IOException e) {
            Log.e("f_2", "cannot read the log", e);
        }
        return sb;
    }

    /** Drops every kept line. */
    public static synchronized void clear() {
        if (file != null)
            file.delete();
    }

    private static String levelName(int priority) {
        switch (priority) {
            case Log.VERBOSE: return "VERBOSE";
            case Log.DEBUG: return "DEBUG";
            case Log.INFO: return "INFO";
            case Log.WARN: return "WARN";
            case Log.ERROR: return "ERROR";
            default: return "ASSERT";
        }
    }
}
