/*
 * Reports whether the app's notifications and the RNVIDEO_SESSION_NOTIFICATION channel are
 * enabled, and opens the system notification settings. openSettings does not resolve its promise
 * right away; it stores it. The lifecycle callbacks registered in the constructor then watch the
 * host pause while Settings covers the app and resume on return, and finishSettings resolves the
 * stored promise with a freshly read status. Only one settings request can be pending, and a
 * second call is rejected while one waits. onHostDestroy and invalidate also resolve a pending
 * promise, so it does not stay open.
 */
package com.peldevia.pip;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class AudioNotificationPermissionModule extends ReactContextBaseJavaModule
        implements LifecycleEventListener {
    private static final String CHANNEL_ID = "RNVIDEO_SESSION_NOTIFICATION";
    /**
     * Non-null while a trip to Settings is in progress; this also serves as the busy flag that
     * openSettings checks.
     */
    private Promise settingsPromise;
    /**
     * Set only by a pause that happens while a promise is pending, so a resume that comes before
     * Settings has covered the app does not resolve early.
     */
    private boolean leftForSettings;

    public AudioNotificationPermissionModule(ReactApplicationContext context) {
        super(context);
        context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "AudioNotificationPermission";
    }

    @ReactMethod
    public void getStatus(Promise promise) {
        promise.resolve(status());
    }

    @ReactMethod
    public void openSettings(Promise promise) {
        getReactApplicationContext().runOnUiQueueThread(() -> {
            Activity activity = getCurrentActivity();
            // Rejects when there is no activity to start Settings from, or when an earlier request
            // is still waiting.
            if (activity == null || settingsPromise != null) {
                promise.reject("UNAVAILABLE", "Notification settings are unavailable");
                return;
            }

            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Send app-disabled users to the app page where the master
                // notification switch lives. Direct them to this channel only
                // after Android has enabled the app-level gate.
                boolean appEnabled = status().getBoolean("appEnabled");
                // Example: if app notifications are off, appEnabled is false, so the app-level
                // page opens without a channel extra. Once they are on, the channel page for
                // CHANNEL_ID opens instead.
                intent = new Intent(appEnabled
                        ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                        : Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getReactApplicationContext().getPackageName());
                intent.putExtra("android.provider.extra.APP_UID", android.os.Process.myUid());
                if (appEnabled) {
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getReactApplicationContext().getPackageName()));
            }

            settingsPromise = promise;
            // Reset so that a pause recorded for an earlier request cannot count toward this one.
            leftForSettings = false;
            try {
                activity.startActivity(intent);
            } catch (Exception exception) {
                // Cleared before rejecting, so a later openSettings call is not refused as busy.
                settingsPromise = null;
                promise.reject("OPEN_SETTINGS_FAILED", exception);
            }
        });
    }

    @Override
    public void invalidate() {
        getReactApplicationContext().removeLifecycleEventListener(this);
        finishSettings();
        super.invalidate();
    }

    @Override
    public void onHostResume() {
        // Back from Settings: resolve the pending promise with the current status.
        if (settingsPromise != null && leftForSettings) finishSettings();
    }

    @Override
    public void onHostPause() {
        if (settingsPromise != null) leftForSettings = true;
    }

    @Override
    public void onHostDestroy() {
        finishSettings();
    }

    private void finishSettings() {
        // Fields are cleared before resolving, so when both onHostDestroy and invalidate call
        // this, the promise is resolved at most once.
        Promise promise = settingsPromise;
        settingsPromise = null;
        leftForSettings = false;
        if (promise != null) promise.resolve(status());
    }

    private WritableMap status() {
        ReactApplicationContext context = getReactApplicationContext();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean channelEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
            // A missing channel counts as enabled; only IMPORTANCE_NONE, meaning the channel is
            // switched off, counts as disabled. Below Android O there are no channels, so
            // channelEnabled stays true and only appEnabled matters.
            channelEnabled = channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        WritableMap map = Arguments.createMap();
        map.putBoolean("appEnabled", manager.areNotificationsEnabled());
        map.putBoolean("channelEnabled", channelEnabled);
        return map;
    }
}
