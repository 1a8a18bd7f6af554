/*
 * Wraps a service so that it can promote itself to a foreground service with a minimal ongoing
 * notification on Android O and later. The service creates it with a NotificationConfig of
 * resource ids, calls startForegroundNotification when created and stopForegroundNotification when
 * destroyed. isForeground is set only after startForeground is called, and it gates the stop call.
 * The service is held through a WeakReference, so both calls do nothing once it has been
 * collected.
 */
package com.zenrotro.mailtask.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.mailtask.R;
import com.zenrotro.mailtask.ui.MainActivity;

import mail.NotificationChannels;

import java.lang.ref.WeakReference;

public class ForegroundNotifier extends ContextWrapper {
    private boolean isForeground;

    /**
     * Holds resource ids only; the title and text are resolved against a Context each time the
     * notification is built.
     */
    protected static class NotificationConfig {
        private int iconRes;
        private int titleRes;
        private int textRes;
        private int notificationId;

        public NotificationConfig(int iconRes, int titleRes, int textRes, int notificationId) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.notificationId = notificationId;
        }

        public int getIcon() {
            return iconRes;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public String getText(Context context) {
            return context.getString(textRes);
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }
    }

    private NotificationConfig config;
    private WeakReference<Service> serviceRef;

    public ForegroundNotifier(Service service, NotificationConfig config) {
        super(service);
        this.config = config;
        this.serviceRef = new WeakReference<>(service);
    }

    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // This mirrors the test in FireReceiver, which uses startService for exempt apps, so
            // no foreground notification is needed then.
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) return;

            NotificationChannels.ChannelType channelType = NotificationChannels.ChannelType.ONGOING;
            // The channel is created before the builder refers to its id, because from Android O
            // on a notification posted to a channel that does not exist is not shown.
            NotificationChannels.createChannel(this, channelType);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelType.getChannelId())
                    .setSmallIcon(config.getIcon())
                    .setContentTitle(config.getTitle(this))
                    .setContentText(config.getText(this))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(config.getText(this)))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(getResources().getColor(R.color.colorAccent, null));
            } else {
                builder.setColor(getResources().getColor(R.color.colorAccent));
            }

            // A tap opens MainActivity on top of its declared parent stack. If building that
            // intent fails, the notification is still posted, just without a tap action.
            try {
                Intent notificationIntent = new Intent(this, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(notificationIntent);
                builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (Exception ignored) {
            }

            Service service = serviceRef.get();
            if (service != null) {
                // startForeground rejects a notification id of 0, so the config's id must be
                // non-zero.
                service.startForeground(config.getNotificationId(), builder.build());
                isForeground = true;
            }
        }
    }

    public void stopForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Service service = serviceRef.get();
            if (service != null && isForeground) {
                // Passing true also removes the notification; a service that never reached
                // startForeground is left alone.
                service.stopForeground(true);
            }
        }
    }

    public void startForegroundNotification() {
        showForegroundNotification();
    }
}
