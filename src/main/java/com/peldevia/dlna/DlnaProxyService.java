/*
 * Keeps DLNA casting alive through Android's service lifecycle. onCreate registers the
 * notification channel, then each start command posts an ongoing notification, sets a process-wide
 * running flag and acquires a partial wake lock, a high-performance Wi-Fi lock and a multicast
 * lock. onDestroy clears the flag and releases all three locks. Every lock is
 * non-reference-counted and reused, so repeated start commands never stack acquisitions, and one
 * release frees each lock. Other code in the package can poll the flag through isRunning instead
 * of holding a service reference.
 */
package com.peldevia.dlna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps the process alive during DLNA video casting.
 */
public class DlnaProxyService extends Service {

  private static final String TAG = "DlnaProxyService";
  private static final String CHANNEL_ID = "dlna_proxy";
  private static final String CHANNEL_NAME = "DLNA Casting";
  private static final int NOTIFICATION_ID = 9311;

  /**
   * Static, so it reflects the process rather than one instance. Volatile, so threads other than
   * the main thread see the writes made in onStartCommand and onDestroy.
   */
  private static volatile boolean running = false;

  static boolean isRunning() {
    return running;
  }

  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private WifiManager.MulticastLock multicastLock;
  /**
   * Each lock is created only on first use, and acquired only if it is not already held. The wake
   * lock and the Wi-Fi locks sit in separate try blocks, so a failure in the first still lets the
   * other two be attempted.
   */
  private void acquireKeepAliveLocks() {
    try {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null) {
        if (wakeLock == null) {
          wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            getPackageName() + ":DlnaProxyWakeLock");
          // With reference counting off, a single release() frees the lock however many times
          // acquire() ran.
          wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
          wakeLock.acquire();
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "Failed to acquire wake lock", e);
    }

    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (wm != null) {
        if (wifiLock == null) {
          wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
            getPackageName() + ":DlnaProxyWifiLock");
          wifiLock.setReferenceCounted(false);
        }
        if (!wifiLock.isHeld()) {
          wifiLock.acquire();
        }
        if (multicastLock == null) {
          // Keeps multicast traffic (SSDP discovery) reachable while casting.
          multicastLock = wm.createMulticastLock(getPackageName() + ":DlnaProxyMulticastLock");
          multicastLock.setReferenceCounted(false);
        }
        if (!multicastLock.isHeld()) {
          multicastLock.acquire();
        }
      }
    } catch (Exception e) {
      Log.w(TAG, "Failed to acquire Wi-Fi locks", e);
    }
  }

  /**
   * Releases the locks in the reverse order of acquisition, each in its own try block so one
   * failure cannot skip the rest. The finally blocks null the fields, so a later start builds
   * fresh locks.
   */
  private void releaseKeepAliveLocks() {
    try {
      if (multicastLock != null && multicastLock.isHeld()) {
        multicastLock.release();
      }
    } catch (Exception e) {
      Log.w(TAG, "Failed to release multicast lock", e);
    } finally {
      multicastLock = null;
    }
    try {
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    } catch (Exception e) {
      Log.w(TAG, "Failed to release Wi-Fi lock", e);
    } finally {
      wifiLock = null;
    }
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    } catch (Exception e) {
      Log.w(TAG, "Failed to release wake lock", e);
    } finally {
      wakeLock = null;
    }
  }

  /**
   * The launch intent is null when the package has no launcher activity; the notification then has
   * no tap action. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
   */
  private Notification buildNotification() {
    Intent notificationIntent = getPackageManager()
      .getLaunchIntentForPackage(getPackageName());
    PendingIntent pendingIntent = null;
    if (notificationIntent != null) {
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Ongoing, so the user cannot swipe it away while the service is in the foreground; the small
    // icon reuses the app's own icon.
    NotificationCompat.Builder builder =
      new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("投屏中")
        .setContentText("正在提供视频投屏服务")
        .setSmallIcon(getApplicationInfo().icon)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW);

    if (pendingIntent != null) {
      builder.setContentIntent(pendingIntent);
    }

    return builder.build();
  }

  private void createNotificationChannel() {
    // Notification channels exist only from API 26, and older versions ignore the channel id
    // passed to the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        CHANNEL_NAME,
        NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("投屏时保持后台服务运行");
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager != null) {
        manager.createNotificationChannel(channel);
      }
    }
  }

  /**
   * startForeground is called first, so the service meets the deadline for services started with
   * startForegroundService. START_NOT_STICKY means the system does not recreate the service after
   * killing the process, and the new process starts with the flag false.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, buildNotification());
    running = true;
    acquireKeepAliveLocks();
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * The channel is created here so it exists before the first onStartCommand builds the
   * notification.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    createNotificationChannel();
  }

  @Override
  public void onDestroy() {
    running = false;
    releaseKeepAliveLocks();
    super.onDestroy();
  }
}
