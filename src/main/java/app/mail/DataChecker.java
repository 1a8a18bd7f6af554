/*
 * Answers whether background data use is open to the app by reading the system's data-saver
 * status.
 */
package app.mail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Tells whether the system lets this app use data in the background.
 */
public class DataChecker {
    private final Context context;

    public DataChecker(Context context) {
        this.context = context;
    }

    public boolean isAllowed() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before API 24 there is no restrict-background status to read, so data counts as allowed.
        if (cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return true;
        // Only ENABLED blocks. WHITELISTED and DISABLED both return true.
        return cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
