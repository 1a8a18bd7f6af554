/*
 * Registers the app's notification channels on Android 8.0 (API 26) and later; on older versions
 * both methods return at once. Each ChannelType constant carries the id, string resources,
 * importance and badge flag used to build its channel. createChannel adds one channel only if its
 * id is not yet registered. createAllChannels walks every constant and also refreshes the name and
 * description of channels that already exist.
 */
package mail;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenrotro.mailtask.R;

/**
 * Utility class to create all the Notification Channels.
 */

public class NotificationChannels {

    /**
     * The permission channel uses high importance so its notifications can appear as heads-up. The
     * ongoing channel uses minimum importance, so its notifications stay silent and collapsed.
     */
    public static enum ChannelType {

        PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc,
                NotificationManager.IMPORTANCE_HIGH, true),
        ONGOING("ongoing_channel", R.string.ongoing_channel, R.string.ongoing_channel_desc,
                NotificationManager.IMPORTANCE_MIN, false);

        private String channelId;
        private int nameRes;
        private int descriptionRes;
        private int importance;
        private boolean showBadge;
        /**
         * Both are set in the constructor to a null pattern and colour 0, which createChannel
         * reads as no vibration and no lights.
         */
        private long[] vibrationPattern;
        private int lightColor;

        ChannelType(String mChannelId, int mNameRes, int mDescriptionRes, int mImportance, boolean mShowBadge) {
            this.channelId = mChannelId;
            this.nameRes = mNameRes;
            this.descriptionRes = mDescriptionRes;
            this.importance = mImportance;
            this.showBadge = mShowBadge;
            this.lightColor = 0;
            this.vibrationPattern = null;
        }

        public int getLightColor() { return lightColor; }

        public String getDescription(Context context) { return context.getString(descriptionRes); }
        public String getChannelId() {
            return channelId;
        }

        public String getName(Context context) {
            return context.getString(nameRes);
        }

        public int getImportance() {
            return importance;
        }

        public boolean isShowBadge() {
            return showBadge;
        }

        public long[] getVibrationPattern() {
            return vibrationPattern;
        }
    }

    public static void createChannel(Context context, ChannelType type) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
            
        NotificationManager nm = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);

        if (nm == null) {
            return;
        }

        // An existing channel is left untouched, because the system keeps the user's settings for
        // it and importance cannot be changed on an existing id.
        NotificationChannel channel = nm.getNotificationChannel(type.getChannelId());

        if (channel == null) {
            channel = new NotificationChannel(type.getChannelId(), type.getName(context),
                                                                    type.getImportance());
            channel.setDescription(type.getDescription(context));
            channel.setShowBadge(type.isShowBadge());

            if (type.getVibrationPattern() != null) {
                channel.setVibrationPattern(type.getVibrationPattern());
                channel.enableVibration(true);
            }

            if (type.getLightColor() != 0) {
                channel.enableLights(true);
                channel.setLightColor(type.getLightColor());
            }

            nm.createNotificationChannel(channel);
        }
    }

    public static void createAllChannels(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);

        if (nm == null) {
            return;
        }

        for (ChannelType type : ChannelType.values()) {
            NotificationChannel channel = nm.getNotificationChannel(type.getChannelId());

            if (channel == null) {
                channel = new NotificationChannel(type.getChannelId(), type.getName(context),
                        type.getImportance());
                channel.setDescription(type.getDescription(context));
                // Vibration and lights are never enabled (see ChannelType), so only the badge is set.
                channel.setShowBadge(type.isShowBadge());
                nm.createNotificationChannel(channel);
            }
            else {
                // Calling createNotificationChannel on an existing id updates only its name and
                // description. These therefore follow the current string resources, for example
                // after a language change, while importance and other settings stay as the user
                // left them.
                channel.setName(type.getName(context));
                channel.setDescription(type.getDescription(context));
                nm.createNotificationChannel(channel);
            }
        }
    }
}
