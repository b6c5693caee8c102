/*
 * Tests the floating window's rules without the service. FloatingWindowLayout.computeBounds is
 * checked as a pure function of position, requested width, screen size, density and aspect ratio.
 * SeekGestureTracker is checked from one tracking start through drags to finishSeek.
 * PipControlsView is laid out at 1000x562 and bound to TenMinutePlayer, a SimpleBasePlayer whose
 * handlers store each seek, speed and play request in plain fields the assertions read back.
 */
package com.peldevia.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AppRun;

/** The floating window's rules: its bounds, the seek drag, and the controls' seek, lock and speed. */
@RunWith(RobolectricTestRunner.class)
public class OverlayRulesTest {
    /** A seekable 10-minute item at 100 s. */
    private static final class TenMinutePlayer extends SimpleBasePlayer {
        /**
         * Read each time getState builds a state. A direct write must be followed by moveTo or a
         * rebind so the controls see it.
         */
        long position = 100_000;
        boolean playWhenReady = true;
        float speed = 1f;
        int state = Player.STATE_READY;

        TenMinutePlayer() {
            super(Looper.getMainLooper());
        }

        void moveTo(long positionMs) {
            position = positionMs;
            // invalidateState makes the player fetch getState again and report the change to
            // listeners such as the controls.
            invalidateState();
        }

        @Override
        protected State getState() {
            // Every command is available and the playlist holds one seekable item of 600,000,000
            // µs, which is 10 minutes.
            return new State.Builder()
                    .setAvailableCommands(new Commands.Builder().addAllCommands().build())
                    .setPlaylist(ImmutableList.of(new MediaItemData.Builder("episode")
                            .setDurationUs(600_000_000L).setIsSeekable(true).build()))
                    .setContentPositionMs(position)
                    .setPlayWhenReady(playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                    .setPlaybackState(state)
                    .setPlaybackParameters(new PlaybackParameters(speed))
                    .build();
        }

        @Override
        protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
            // Stores the target so tests can check it; the player rereads it through getState.
            position = positionMs;
            return Futures.immediateVoidFuture();
        }

        @Override
        protected ListenableFuture<?> handleSetPlaybackParameters(PlaybackParameters parameters) {
            speed = parameters.speed;
            return Futures.immediateVoidFuture();
        }

        @Override
        protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
            this.playWhenReady = playWhenReady;
            return Futures.immediateVoidFuture();
        }
    }

    @Test
    public void boundsKeepTheWindowOnScreenAtItsRatioAndSizeLimits() {
        // 1080x1920 at density 2.75: margin 22, width 770 (280 dp) .. 1036 (usable width).
        FloatingWindowLayout bounds = FloatingWindowLayout.computeBounds(-50, 5000, 935, 1080, 1920, 2.75f, 16f / 9f);
        // The negative x is clamped to the 22-pixel margin.
        assertEquals(22, bounds.posX);
        assertEquals(935, bounds.width);
        // 935 / (16 / 9) = 525.9, rounded to 526.
        assertEquals(526, bounds.height);
        // y = 5000 is pulled back to 1920 - 526 - 22 = 1372, keeping the bottom margin.
        assertEquals(1920 - 526 - 22, bounds.posY);

        bounds = FloatingWindowLayout.computeBounds(100, 100, 5000, 1080, 1920, 2.75f, 16f / 9f);
        // 5000 is capped at the usable width, 1080 - 2 * 22 = 1036.
        assertEquals(1036, bounds.width);
        bounds = FloatingWindowLayout.computeBounds(100, 100, 10, 1080, 1920, 2.75f, 2.4f);
        assertEquals(770, bounds.width);
        // A width of 10 is raised to 770; 770 / 2.4 would be about 321, so the 156 dp floor, 156 *
        // 2.75 = 429, sets the height.
        assertEquals("at least 156 dp high", 429, bounds.height);
        // A ratio of 10 counts as 2.4; landscape 1920x1080: width up to 480 dp = 1320.
        bounds = FloatingWindowLayout.computeBounds(100, 100, 5000, 1920, 1080, 2.75f, 10f);
        // Usable width here is 1920 - 44 = 1876, so the 480 dp cap of 1320 is the one that
        // applies.
        assertEquals(1320, bounds.width);
        // 1320 / 2.4 = 550.
        assertEquals(550, bounds.height);
    }

    @Test
    public void seekDragMovesAFifthOfTheDurationAcrossTheWidthOnlyWhenHorizontal() {
        SeekGestureTracker tracker = new SeekGestureTracker();
        // Starts at (0, 0) on a 1000-pixel-wide view with a 10-pixel slop, at 100 s of a 20-minute
        // item; the full width is worth a fifth of it, 240 s.
        tracker.startTracking(0, 0, 1000, 10, 100_000, 1_200_000);
        assertFalse("within the slop", tracker.updateDrag(5, 0));
        assertTrue(tracker.updateDrag(500, 5));
        // 500 of 1000 pixels is half of 240 s, giving a delta of 120 s and a target of 100 + 120 =
        // 220 s.
        assertEquals(120_000, tracker.getPositionDelta());
        assertEquals(Long.valueOf(220_000), tracker.finishSeek(false));
        assertNull("state resets", tracker.finishSeek(false));

        tracker.startTracking(0, 0, 1000, 10, 100_000, 1_200_000);
        assertTrue(tracker.updateDrag(-2000, 0));
        // A drag further left than the start position allows stops at zero.
        assertEquals(0, tracker.currentPosition);
        assertNull("a cancelled drag seeks nowhere", tracker.finishSeek(true));

        tracker.startTracking(0, 0, 1000, 10, 100_000, 1_200_000);
        // Once past the slop a move with dx no greater than dy is treated as vertical, and later
        // horizontal moves do not change that.
        assertFalse(tracker.updateDrag(30, 30));
        assertFalse("a vertical gesture stays vertical", tracker.updateDrag(600, 30));
        assertNull(tracker.finishSeek(false));

        tracker.startTracking(0, 0, 1000, 10, 0, 0);
        // With a duration of zero, no drag becomes a seek.
        assertFalse("unknown duration", tracker.updateDrag(600, 0));
    }

    /**
     * The content-description search also matches descriptions that only contain the text; the
     * play control's text is part of two other descriptions, so only exact matches are kept.
     * get(0) throws when none is found.
     */
    private static View withDescription(View view, String description) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(v -> !description.contentEquals(v.getContentDescription()));
        return found.get(0);
    }

    /**
     * Sends a down at fromX, then a move and an up at toX, all at y = 100 and 50 ms apart, then
     * idles so posted updates run.
     */
    private static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float x = action == MotionEvent.ACTION_DOWN ? fromX : toX;
            MotionEvent event = MotionEvent.obtain(time, time += 50, action, x, 100, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        AppRun.idle();
    }

    @Test
    public void controlsSeekLockAndCycleTheSpeed() {
        List<MotionEvent> moves = new ArrayList<>();
        // The touch listener records each event the controls pass on for moving the window.
        PipControlsView controls = new PipControlsView(RuntimeEnvironment.getApplication(), () -> {}, () -> {},
                (view, event) -> moves.add(event), null, null);
        // A fixed 1000-pixel width is what the seek-drag numbers below rely on.
        controls.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(562, View.MeasureSpec.EXACTLY));
        controls.layout(0, 0, 1000, 562);
        TenMinutePlayer player = new TenMinutePlayer();
        controls.bindPlayer(player, "Episode 7");

        View rewind = withDescription(controls, "快退15秒");
        rewind.performClick();
        // 100 s - 15 s = 85 s.
        assertEquals(85_000, player.position);
        player.moveTo(590_000);
        withDescription(controls, "快进15秒").performClick();
        // 590 s + 15 s would pass the 600 s end.
        assertEquals("clamped to the duration", 600_000, player.position);

        // Half the width of a 10-minute item: half of 2 minutes.
        player.moveTo(100_000);
        View background = controls.getChildAt(0);
        drag(background, 100, 600);
        // A fifth of 10 minutes is 120 s across the full width; 500 pixels is half, so 100 s + 60
        // s = 160 s.
        assertEquals(160_000, player.position);

        withDescription(controls, "锁定播放器").performClick();
        assertTrue(controls.isLockEngaged());
        rewind.performClick();
        drag(background, 100, 600);
        assertEquals("locked: no seek", 160_000, player.position);
        // The first drag, made before the lock, passed no events on; the locked drag passed its
        // down, move and up.
        assertEquals("locked: a drag moves the window", 3, moves.size());
        withDescription(controls, "解除锁定").performClick();
        assertFalse(controls.isLockEngaged());

        View speed = withDescription(controls, "切换播放倍速");
        // From 1x each tap steps to the next speed, and after 2x it goes to 0.75x and then back to
        // 1x.
        float[] cycle = {1.25f, 1.5f, 2f, 0.75f, 1f};
        for (float expected : cycle) {
            speed.performClick();
            AppRun.idle();
            assertEquals(expected, player.speed, 0f);
        }

        // Play after the end starts again from the beginning.
        player.state = Player.STATE_ENDED;
        player.moveTo(600_000);
        // Binding again makes the controls read the ended state.
        controls.bindPlayer(player, "Episode 7");
        withDescription(controls, "播放").performClick();
        // With the item ended, play seeks back to 0 and sets play-when-ready.
        assertEquals(0, player.position);
        assertTrue(player.playWhenReady);
    }
}
