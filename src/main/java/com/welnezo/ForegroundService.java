/*
 * Runs as a foreground service with a low-importance notification, rebuilt on each start command.
 * The text comes from the Mode and Song_title extras, and the Activity extra picks the screen
 * opened by a tap. Every call posts under channel "type_s_led.channel" with notification id 1, so
 * the current notification is replaced.
 */
package com.welnezo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.welnezo.custom_fit.CustomFitActivity;
import com.welnezo.infinite_glow.InfiniteGlowActivity;

import java.util.Objects;

public class ForegroundService extends Service {
    /**
     * Holds the Activity extra from the latest start command and is read only while building the
     * notification.
     */
    private String mActivity;
    public NotificationManager notificationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String mode = intent.getStringExtra("Mode");
        String songTitle = intent.getStringExtra("Song_title");
        mActivity = intent.getStringExtra("Activity");

        buildForegroundServiceConfig(mode, songTitle);
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * The value strings are compared with the Mode extra to choose the title, the channel text and
     * the foreground service type.
     */
    public enum MusicModeType {
        MICROPHONE("Microphone"),
        MEDIA_PLAYER("Local Music");

        public final String value;
        MusicModeType(String type) {
            this.value =  type;
        }
    }

    private void buildForegroundServiceConfig(String mode, String songTitle) {
        Notification.Builder builder = new Notification.Builder(this);

        // Create the notification
        builder.setSmallIcon(R.drawable.types_notification_icon);

        // This comparison ignores case, unlike the Objects.equals checks that choose the
        // foreground type further down.
        if (mode.equalsIgnoreCase(MusicModeType.MEDIA_PLAYER.value)) {
            builder.setContentTitle(getString(R.string.pro_series_local_music)
                    + " - " + songTitle);
        } else {
            builder.setContentTitle(getString(R.string.pro_series_notification_channel_description));
        }

        builder.setFullScreenIntent(null, true);

        if(!TextUtils.isEmpty(mActivity))
        {
            Intent intent;
            // Checked in order and the first substring match wins. An Activity value containing
            // none of the three opens SeriesActivity.
            if (mActivity.contains("ProSeries")) {
                intent = new Intent(this, ProSeriesActivity.class);
            } else if (mActivity.contains("CustomFit")) {
                intent = new Intent(this, CustomFitActivity.class);
            } else if (mActivity.contains("InfiniteGlow")) {
                intent = new Intent(this, InfiniteGlowActivity.class);
            } else {
                intent = new Intent(this, SeriesActivity.class);
            }

            // Request code 0 and FLAG_UPDATE_CURRENT reuse one pending intent and replace its
            // contents each time. FLAG_IMMUTABLE is required for apps targeting Android 12 and
            // above.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(pendingIntent);
        }

        String name, description;
        int importance = NotificationManager.IMPORTANCE_LOW;

        if (mode.equalsIgnoreCase(MusicModeType.MEDIA_PLAYER.value)) {
            name = getString(R.string.button_eq);
            description = getString(R.string.pro_series_local_music)
                    + " - " + songTitle;
        } else {
            name = getString(R.string.pro_series_notification_channel_name);
            description = getString(R.string.pro_series_notification_channel_description);
        }

        @SuppressLint("WrongConstant")
        NotificationChannel channel = new NotificationChannel("type_s_led.channel", name, importance);
        channel.setDescription(description);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
        // Must match the id of the channel created above, or the notification has no channel to
        // post to.
        builder.setChannelId("type_s_led.channel");

        Notification notification = builder.build();

        // From API 30 the type matching the mode, microphone or media playback, is passed to
        // startForeground. Below that the two-argument form is used.
        if (Build.VERSION.SDK_INT >= 30) {
            if (Objects.equals(mode, MusicModeType.MICROPHONE.value)) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            }
            else if (Objects.equals(mode, MusicModeType.MEDIA_PLAYER.value)) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
        } else {
            startForeground(1, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
