package com.peldevia.pip;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps audio playback running while the app is in the background. While active (audio controls
 * on) and the host is paused, it holds a partial wake lock tagged with the owner's name; a resumed
 * host or an inactive controller releases it.
 */
final class PlaybackController {
    private final PowerManager.WakeLock wakeLock;
    private boolean active;
    private boolean paused;

    PlaybackController(Context context, String name) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ":" + name);
        wakeLock.setReferenceCounted(false);
    }

    void resume() {
        paused = false;
        apply();
    }

    void pause() {
        paused = true;
        apply();
    }

    void setActive(boolean active) {
        this.active = active;
        apply();
    }

    private void apply() {
        if (active && paused) {
            wakeLock.acquire();
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
