package permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.ui.MainActivity;

import mail.NotificationChannels;
import mail.NotificationChannels.ChannelType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks and asks for runtime permissions: for an activity, which gets the answer in its
 * onRequestPermissionsResult, and for background code, which can only notify the user.
 */
public class PermissionRequester {
    private final Activity activity;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when every permission of reasons is granted. Otherwise asks for the missing ones with
     * requestCode, first explaining them with their reason string where it is not 0, and returns
     * false.
     */
    public boolean requestPermissions(Map<String, Integer> reasons, int requestCode) {
        List<String> missing = new ArrayList<>();
        // This is a set, so a reason shared by several permissions is shown only once. It keeps
        // the order of the map.
        Set<String> explanations = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> e : reasons.entrySet()) {
            if (activity.checkSelfPermission(e.getKey()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(e.getKey());
                // A reason of 0 means the permission is requested without an explanation.
                if (e.getValue() != 0)
                    explanations.add(activity.getString(e.getValue()));
            }
        }
        if (missing.isEmpty())
            return true;
        final String[] permissions = missing.toArray(new String[0]);
        if (explanations.isEmpty()) {
            // With nothing to explain, the system dialog opens at once.
            activity.requestPermissions(permissions, requestCode);
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.info)
                    .setMessage(String.join("\n\n", explanations))
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(d -> activity.requestPermissions(permissions, requestCode))
                    .show();
        }
        // False is also returned while the dialog is showing. The answer arrives later in
        // onRequestPermissionsResult.
        return false;
    }

    /**
     * For code without a screen: true when every permission is granted, else false and a
     * notification with reasonRes that opens the app.
     */
    public static boolean checkPermissions(Context context, String[] permissions, int reasonRes) {
        boolean granted = true;
        // Every permission is checked, and a single missing one gives false.
        for (String p : permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }
        if (granted)
            return true;

        // On Android 8 and later the channel must exist before anything is posted on it.
        NotificationChannels.createChannel(context, ChannelType.PERM_CHANNEL);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every such notice.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelType.PERM_CHANNEL.getChannelId())
                .setSmallIcon(R.drawable.ic_report_problem)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(reasonRes))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(reasonRes)))
                .setContentIntent(open)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When notifications are off nothing is posted, but false is still returned.
        if (manager != null && NotificationManagerCompat.from(context).areNotificationsEnabled())
            manager.notify(3, builder.build());
        return false;
    }

    /** The permissions that reading the user's files needs on this version of Android. */
    public static String[] storagePermissions() {
        // From Android 13 the three media permissions take the place of READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }
}
