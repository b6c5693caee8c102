/*
 * Foreground service that keeps one ongoing progress notification while videos download, driven by
 * three intent actions that DownloadServiceModule sends. The START action promotes the service
 * with startForeground and sets the static sRunning flag. UPDATE refreshes the same notification
 * only while that flag is set. STOP, a system timeout or destruction clears the flag. The title,
 * progress, speed and count fields hold the latest values from those intents, and
 * buildNotification renders them.
 */
package com.normelia.bdx;

import resources.Drawables;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class DownloadForegroundService extends Service {

    /**
     * Must match the channel created in createNotificationChannel, or posting fails on API 26 and
     * later.
     */
    private static final String CHANNEL_ID = "video_download";
    /**
     * The same id goes to startForeground and to notify, so each update replaces the foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 9312;

    /**
     * Read through isRunning by the bridge module, which can run on another thread than
     * onStartCommand, so volatile makes each write visible there.
     */
    private static volatile boolean sRunning = false;

    private String title = "正在下载视频";
    private int progress = 0;
    private String speed = "";
    private int count = 0;

    public static boolean isRunning() {
        return sRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with no action or an unknown action fall through and only return
        // START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.normelia.bdx.DOWNLOAD_START".equals(action)) {
                title = intent.getStringExtra("title");
                if (title == null) title = "正在下载视频";
                // Defaults to 1 when the extra is absent, which selects the single-title text in
                // buildNotification.
                count = intent.getIntExtra("count", 1);

                try {
                    // startForeground can throw a RuntimeException, for example when the system
                    // refuses a foreground start. That case clears the flag and stops only this
                    // start request.
                    startForeground(NOTIFICATION_ID, buildNotification());
                    sRunning = true;
                } catch (RuntimeException ignored) {
                    sRunning = false;
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }
            } else if ("com.normelia.bdx.DOWNLOAD_UPDATE".equals(action)) {
                // An update with no successful START would post a notification without foreground
                // status, so it stops this start request instead.
                if (!sRunning) {
                    stopSelf(startId);
                    return START_NOT_STICKY;
                }
                title = intent.getStringExtra("title");
                if (title == null) title = "正在下载视频";
                progress = intent.getIntExtra("progress", 0);
                speed = intent.getStringExtra("speed");
                if (speed == null) speed = "";
                count = intent.getIntExtra("count", 1);
                updateNotification();
            } else if ("com.normelia.bdx.DOWNLOAD_STOP".equals(action)) {
                stopDownload();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so
        // sRunning stays false until the next START.
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        stopDownload();
    }

    @Override
    public void onDestroy() {
        // Also covers stopService from the bridge module, which reaches here without going through
        // the STOP action.
        sRunning = false;
        super.onDestroy();
    }

    private void stopDownload() {
        sRunning = false;
        // STOP_FOREGROUND_REMOVE removes the notification as well as the foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification buildNotification() {
        // Can be null when the package has no launcher activity, and then the notification gets no
        // tap action.
        Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if (openIntent != null) {
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            pendingIntent = PendingIntent.getActivity(this, 0, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // With count 3 the text reads as downloading 3 videos; with count 1 or less it shows the
        // title.
        String contentText = count > 1 ? String.format("正在下载 %d 个视频", count) : title;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("视频下载中")
                .setContentText(contentText)
                .setSmallIcon(Drawables.notificationIcon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // A positive progress such as 45 shows a determinate bar at 45 of 100 with the speed as
        // subtext. Zero or negative progress shows an indeterminate bar.
        if (progress > 0) {
            builder.setProgress(100, progress, false);
            if (!speed.isEmpty()) {
                builder.setSubText(speed);
            }
        } else {
            builder.setProgress(100, 0, true);
        }

        return builder.build();
    }

    private void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Skipped when the system returns no NotificationManager, so the update is dropped.
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26 and later. Creating a channel whose id
        // already exists does not make a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "视频下载", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("视频下载时保持后台运行");
            channel.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }
}
