// Stand-in for the log library that no registry serves: only the members the app calls.
package a1;

import android.content.Context;

/**
 * Formats one log line.
 */
public class g_2 {
    protected final Context context;

    public g_2(Context context) {
        this.context = context;
    }

    /**
     * The line for a message: level name, tag, message, time stamp, thread name, priority and line
     * type.
     */
    public String b(String level, String tag, String message, String timeStamp, String thread, String priority, String type) {
        return timeStamp + " " + level + "/" + tag + " [" + thread + "] " + message;
    }
}
