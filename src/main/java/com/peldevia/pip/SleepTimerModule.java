/*
 * Stops a floating player at a deadline set from JavaScript. start checks the current activity and
 * the deadline on the UI thread, then schedules a callback with SleepTimerScheduler keyed by
 * pipId. cancel, onHostDestroy and invalidate remove pending timers. When a timer fires, expire
 * finds the view tagged with pipId in the activity that started it. It dismisses the floating
 * player, pauses every PlayerView under that view and finishes the activity. It then emits
 * PlaybackSleepTimerExpired carrying the caller's token, so JavaScript can tell which timer ended.
 */
package com.peldevia.pip;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.brentvatne.exoplayer.PlayerView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;

import views.TaggedViewFinder;

public final class SleepTimerModule extends ReactContextBaseJavaModule
        implements LifecycleEventListener {
    private final ReactApplicationContext context;
    private final SleepTimerScheduler timer;

    public SleepTimerModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        timer = new SleepTimerScheduler(
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                new Handler(Looper.getMainLooper()));
    }

    @Override
    public String getName() {
        return "PlaybackSleepTimer";
    }

    @Override
    public void initialize() {
        super.initialize();
        context.addLifecycleEventListener(this);
    }

    @ReactMethod
    public void start(String pipId, String token, double deadline, Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            Activity activity = getCurrentActivity();
            // The deadline must be finite, positive and no larger than Integer.MAX_VALUE; NaN, 0
            // or a negative value is rejected. Accepted values are truncated by the long cast, for
            // example 1500.7 becomes 1500.
            if (activity == null || activity.isFinishing()
                    || activity.isDestroyed() || !Double.isFinite(deadline)
                    || deadline <= 0 || deadline > Integer.MAX_VALUE) {
                promise.reject("SLEEP_TIMER_UNAVAILABLE", "无法启动定时关闭，请重试");
                return;
            }
            // A weak reference keeps a pending timer from holding a finished activity. If the
            // activity has been collected, expire receives null and returns.
            WeakReference<Activity> owner = new WeakReference<>(activity);
            try {
                // The token is captured here and returned unchanged in the expiry event.
                timer.schedule(pipId, (long) deadline, () -> {
                    expire(owner.get(), pipId, token);
                });
                promise.resolve(null);
            } catch (RuntimeException exception) {
                promise.reject("SLEEP_TIMER_UNAVAILABLE", "无法启动定时关闭，请重试", exception);
            }
        });
    }

    @ReactMethod
    public void cancel(String pipId) {
        UiThreadUtil.runOnUiThread(() -> timer.cancel(pipId));
    }

    @Override public void onHostResume() {}
    @Override public void onHostPause() {}
    @Override
    public void onHostDestroy() {
        timer.cancelAll();
    }

    @Override
    public void invalidate() {
        context.removeLifecycleEventListener(this);
        UiThreadUtil.runOnUiThread(timer::cancelAll);
        super.invalidate();
    }

    private void expire(Activity activity, String pipId, String token) {
        // If the starting activity has gone, the timer does nothing and emits no event.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        View view = TaggedViewFinder.findView(root, pipId);
        // If no view is tagged with pipId, the method returns without finishing the activity or
        // emitting the event.
        if (view == null) {
            return;
        }
        // The finally block makes sure the activity is finished even if dismissing or pausing
        // throws. In that case the exception propagates and the event is not emitted.
        try {
            FloatingPlayerService.dismiss(pipId, "sleepTimer");
            pausePlayers(view);
        } finally {
            activity.finish();
        }
        if (context.hasActiveReactInstance()) {
            WritableMap event = Arguments.createMap();
            event.putString("token", token);
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("PlaybackSleepTimerExpired", event);
        }
        Log.i("PlaybackSleepTimer", "Playback stopped at native deadline");
    }

    /**
     * A depth-first walk that pauses every PlayerView at or below the view. A PlayerView that is
     * also a ViewGroup is paused and then descended into.
     */
    private static void pausePlayers(View view) {
        if (view instanceof PlayerView) {
            ((PlayerView) view).setPausedModifier(true);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index += 1) {
                pausePlayers(group.getChildAt(index));
            }
        }
    }
}
