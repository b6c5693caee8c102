package com.peldevia.pip;

import android.app.AlarmManager;
import android.os.Handler;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * One sleep timer per pip id, each an exact alarm that also fires while the device sleeps. The
 * expiry runs on the given handler.
 */
final class SleepTimerScheduler {
    private static final String ALARM_TAG = "PlaybackSleepTimer";

    private final AlarmManager alarmManager;
    private final Handler handler;
    private final Map<String, AlarmManager.OnAlarmListener> timers = new HashMap<>();

    SleepTimerScheduler(AlarmManager alarmManager, Handler handler) {
        this.alarmManager = alarmManager;
        this.handler = handler;
    }

    /**
     * Replaces any timer of this pip id. deadline is the delay in milliseconds from now.
     */
    void schedule(String pipId, long deadline, Runnable onExpire) {
        cancel(pipId);
        AlarmManager.OnAlarmListener listener = new AlarmManager.OnAlarmListener() {
            @Override
            public void onAlarm() {
                if (timers.remove(pipId, this)) {
                    onExpire.run();
                }
            }
        };
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + deadline, ALARM_TAG, listener, handler);
        timers.put(pipId, listener);
    }

    void cancel(String pipId) {
        AlarmManager.OnAlarmListener listener = timers.remove(pipId);
        if (listener != null) {
            alarmManager.cancel(listener);
        }
    }

    void cancelAll() {
        for (AlarmManager.OnAlarmListener listener : timers.values()) {
            alarmManager.cancel(listener);
        }
        timers.clear();
    }
}
