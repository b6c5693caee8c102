/*
 * Turns a touch drag into a seek position in milliseconds. startTracking records the touch origin
 * and playback position, updateDrag recomputes currentPosition on each move, and finishSeek ends
 * the gesture and returns the position to seek to, or null. Only a drag locked to the horizontal
 * axis seeks; a vertical lock makes later updates return false until tracking restarts.
 */
package com.peldevia.pip;

final class SeekGestureTracker {
    private float touchStartX;
    private float touchStartY;
    private float pixelsPerUnit;
    private float touchSlop;
    long currentPosition;
    private long basePosition;
    private long durationMs;
    private int dragAxis;
    private boolean tracking;

    long getPositionDelta() {
        return currentPosition - basePosition;
    }

    /**
     * Tracking and axis are reset in every case. Null means no seek: the gesture was cancelled,
     * vertical, never locked, or had no known duration.
     */
    Long finishSeek(boolean cancelled) {
        Long position = tracking
                && !cancelled
                && dragAxis == 1
                && durationMs > 0
                ? currentPosition
                : null;
        tracking = false;
        dragAxis = 0;
        return position;
    }

    boolean updateDrag(float touchX, float touchY) {
        if (!tracking) {
            return false;
        }
        float dx = touchX - touchStartX;
        float dy = touchY - touchStartY;
        if (dragAxis == 0) {
            // Lock onto an axis once the finger has moved past the slop: 1 = horizontal, 2 = vertical.
            if (Math.hypot(dx, dy) > touchSlop) {
                // Near-diagonal drags, where dx is not more than 1.2 times dy, lock as vertical.
                dragAxis = Math.abs(dx) > Math.abs(dy) * 1.2f ? 1 : 2;
            }
        }
        if (dragAxis != 1 || durationMs <= 0) {
            return false;
        }
        // Moving pixelsPerUnit pixels seeks by a fifth of the duration, held between one and five
        // minutes. For a 10-minute video the range is 120000, so dx 250 with pixelsPerUnit 1000
        // gives 30000 ms, clamped into 0..durationMs.
        long range = Math.max(60_000L, Math.min(300_000L, durationMs / 5));
        long delta = Math.round((dx / pixelsPerUnit) * range);
        currentPosition = Math.max(0, Math.min(durationMs, basePosition + delta));
        return true;
    }

    void startTracking(float startX, float startY, float pixelsPerUnit, float touchSlop, long position, long durationMs) {
        touchStartX = startX;
        touchStartY = startY;
        // Kept at least 1 so the division in updateDrag never uses zero or a sub-pixel divisor.
        this.pixelsPerUnit = Math.max(1f, pixelsPerUnit);
        this.touchSlop = touchSlop;
        basePosition = position;
        currentPosition = position;
        this.durationMs = durationMs;
        dragAxis = 0;
        tracking = true;
    }
}
