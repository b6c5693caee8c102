/*
 * Runs the app under Robolectric and drives the FloatingPlayer and PlaybackSleepTimer modules the
 * way the JS side calls them. show finds a react-native-video view by its nativeID on MainActivity
 * and asks Android to start FloatingPlayerService. The tests start that service by hand, then look
 * at the window manager's views to find the overlay and check where the player sits. Module
 * results arrive as JsPromise codes or values, and emitted JS events are read back as compact
 * strings. The sleep timer cases let alarms fire as the main looper's clock is advanced, then
 * check the overlay, the player and the activity.
 */
package com.peldevia.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import androidx.media3.common.Player;
import com.brentvatne.exoplayer.PlayerView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JsSide;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.normelia.bdx.R;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import testsupport.AppRun;
import testsupport.JsPromise;

/**
 * FloatingPlayer from the app's start: a video view in MainActivity moves into the overlay window and back;
 * PlaybackSleepTimer closes it all at its deadline.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {
    /**
     * Set by each test through AppRun.start; videoView and the lifecycle steps read MainActivity
     * from it, so it must be set first.
     */
    private AppRun run;

    /**
     * Runs after every test, even a failed one, so an overlay a test left open is closed before
     * the next test starts.
     */
    @After
    public void closeLeftOverlay() {
        FloatingPlayerService.dismiss(null, "destroyed");
    }

    /** A react-native-video view with this nativeID on MainActivity's React screen. */
    private PlayerView videoView(String nativeId) {
        // The nativeID tag is what show looks up: a show for an id no view carries is refused with
        // OVERLAY_NOT_READY. setPausedModifier(false) leaves the video playing, which the pause
        // checks later rely on.
        PlayerView video = new PlayerView(new ThemedReactContext((ReactApplicationContext) AppRun.context(), run.main.get()));
        video.setTag(R.id.view_tag_native_id, nativeId);
        ((ViewGroup) run.main.get().findViewById(android.R.id.content)).addView(video);
        video.setPausedModifier(false);
        return video;
    }

    private static Player playerOf(PlayerView video) {
        // The inner media3 view holds the player; after show its player is null, which is how the
        // tests see that the player moved.
        return ((androidx.media3.ui.PlayerView) video.getChildAt(0)).getPlayer();
    }

    /** Starts the service the module asked for, as Android does. */
    private static void startService() {
        // The module only queues the start request and Robolectric does not run it, so the service
        // is built from that intent, created and given one start command. The main looper is then
        // idled so the overlay work it posts completes.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingPlayerService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(FloatingPlayerService.class, intent).create().startCommand(0, 1);
        AppRun.idle();
    }

    /**
     * The views added through the window manager; the overlay is taken as the last one added.
     */
    private static List<View> overlayWindows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * Depth-first search in child order that returns the first view of the type, or null when none
     * matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * True when any view in the subtree shows the text, as found by Android's text search.
     */
    private static boolean showsText(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Joins each event as type/reason/sourceNativeID with spaces between events, in the order they
     * were sent; an event without a reason reads like "playback//episode-7".
     */
    private static String events() {
        StringBuilder text = new StringBuilder();
        for (JsSide.Event event : AppRun.context().getJsSide().events("FloatingPlayerEvent")) {
            text.append(event.map().getString("type")).append('/').append(event.map().getString("reason"))
                    .append('/').append(event.map().getString("sourceNativeID")).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void showMovesTheVideoIntoTheOverlayUpdateRetitlesAndReturningRestoresIt() {
        run = AppRun.start();
        // The overlay permission is granted before show, because show checks it first.
        ShadowSettings.setCanDrawOverlays(true);
        PlayerView video = videoView("episode-7");
        Player player = playerOf(video);
        FloatingPlayerModule module = AppRun.module("FloatingPlayer");

        JsPromise shown = new JsPromise();
        // The promise is checked only after the service has run its start command.
        module.show("episode-7", JavaOnlyMap.of("title", "Episode 7"), shown);
        startService();
        assertTrue(shown.toString(), shown.resolved());
        View overlay = overlayWindows().get(overlayWindows().size() - 1);
        assertNotNull("the overlay holds PipControlsView", find(overlay, PipControlsView.class));
        assertSame("the video plays in the overlay", player, find(overlay, androidx.media3.ui.PlayerView.class).getPlayer());
        // The page's own view no longer holds the player: it is moved, not shared.
        assertNull(((androidx.media3.ui.PlayerView) video.getChildAt(0)).getPlayer());
        assertTrue(showsText(overlay, "Episode 7"));

        // update changes the title in the open overlay without opening another window.
        module.update("episode-7", JavaOnlyMap.of("title", "Episode 8"));
        AppRun.idle();
        assertTrue(showsText(overlay, "Episode 8"));

        // The app went to the background: the video keeps playing in the overlay.
        run.main.pause();
        assertTrue(player.getPlayWhenReady());
        // Resuming the activity closes the overlay and hands the same player back to the page
        // without pausing it.
        run.main.resume();
        AppRun.idle();
        assertFalse("returning to the app closes the overlay", overlayWindows().contains(overlay));
        assertSame("the video is back in the page", player, ((androidx.media3.ui.PlayerView) video.getChildAt(0)).getPlayer());
        assertTrue("and still plays", player.getPlayWhenReady());
        // Three events in order: a playback event with no reason, the open, then the close with
        // reason "restored".
        assertEquals("playback//episode-7 opened//episode-7 closed/restored/episode-7", events());
    }

    @Test
    public void dismissPausesAndClosesAndBadRequestsAreRejected() {
        run = AppRun.start();
        FloatingPlayerModule module = AppRun.module("FloatingPlayer");
        PlayerView video = videoView("episode-7");

        // No permission has been granted yet, so the first show is refused for the permission.
        JsPromise noPermission = new JsPromise();
        module.show("episode-7", JavaOnlyMap.of("title", "E7"), noPermission);
        assertEquals("OVERLAY_PERMISSION", noPermission.code);

        ShadowSettings.setCanDrawOverlays(true);
        JsPromise noVideo = new JsPromise();
        // No view carries "episode-9", so the show is refused before any service is started.
        module.show("episode-9", JavaOnlyMap.of("title", "E9"), noVideo);
        assertEquals("OVERLAY_NOT_READY", noVideo.code);

        JsPromise shown = new JsPromise();
        JsPromise busy = new JsPromise();
        module.show("episode-7", JavaOnlyMap.of("title", "E7"), shown);
        // A second show while the first still waits for its service is refused as busy.
        module.show("episode-7", JavaOnlyMap.of("title", "E7"), busy);
        assertEquals("OVERLAY_BUSY", busy.code);
        startService();
        assertTrue(shown.resolved());
        View overlay = overlayWindows().get(overlayWindows().size() - 1);

        // A dismiss for an id other than the open one is ignored.
        module.dismiss("episode-8");
        AppRun.idle();
        assertTrue("another id leaves the overlay open", overlayWindows().contains(overlay));
        module.dismiss("episode-7");
        AppRun.idle();
        assertFalse(overlayWindows().contains(overlay));
        // A matching dismiss closes the overlay, pauses the player and sends a close event with
        // reason "closed".
        assertFalse(playerOf(video).getPlayWhenReady());
        assertTrue(events().endsWith("closed/closed/episode-7"));
    }

    @Test
    public void requestPermissionOpensSettingsAndResolvesWithTheGrantOnReturn() {
        run = AppRun.start();
        ShadowSettings.setCanDrawOverlays(false);
        FloatingPlayerModule module = AppRun.module("FloatingPlayer");
        JsPromise asked = new JsPromise();
        JsPromise again = new JsPromise();
        // The first request opens the system overlay-permission screen for a result; the second,
        // sent while the first is open, is refused at once.
        module.requestPermission(asked);
        module.requestPermission(again);
        assertEquals("one request at a time", "OVERLAY_UNAVAILABLE", again.code);
        Intent settings = shadowOf(run.main.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        // The grant is set while the activity is paused, so the check on resume sees it and
        // resolves the first request with true.
        run.main.pause();
        ShadowSettings.setCanDrawOverlays(true);
        run.main.resume();
        assertEquals(true, asked.value);
        JsPromise granted = new JsPromise();
        // With the permission already held, a new request resolves with true.
        module.requestPermission(granted);
        assertEquals(true, granted.value);
    }

    /**
     * The tokens of all timer-expired events, in the order they were sent.
     */
    private static List<String> tokens() {
        List<String> tokens = new ArrayList<>();
        for (JsSide.Event event : AppRun.context().getJsSide().events("PlaybackSleepTimerExpired")) tokens.add(event.map().getString("token"));
        return tokens;
    }

    @Test
    public void sleepTimerClosesTheOverlayPausesTheVideoAndFinishesThePage() {
        run = AppRun.start();
        ShadowSettings.setCanDrawOverlays(true);
        PlayerView video = videoView("episode-7");
        ((FloatingPlayerModule) AppRun.module("FloatingPlayer")).show("episode-7", JavaOnlyMap.of("title", "E7"), new JsPromise());
        startService();
        View overlay = overlayWindows().get(overlayWindows().size() - 1);

        // With auto-schedule on, alarms set through AlarmManager run once the main looper's clock
        // passes their time.
        ShadowAlarmManager.setAutoSchedule(true);
        SleepTimerModule timer = AppRun.module("PlaybackSleepTimer");
        JsPromise replaced = new JsPromise();
        JsPromise started = new JsPromise();
        timer.start("episode-7", "token-1", 30_000, replaced);
        // A second start for the same pip id replaces the 30-second timer, so nothing fires at 30
        // s and the deadline becomes 60 s.
        timer.start("episode-7", "token-2", 60_000, started);
        assertTrue(started.resolved());
        // At 59 s nothing has fired yet; the last second reaches the 60 s deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(overlayWindows().contains(overlay));
        assertFalse(run.main.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(overlayWindows().contains(overlay));
        // Expiry closes the overlay with reason "sleepTimer", pauses the video and finishes
        // MainActivity.
        assertTrue(events().endsWith("closed/sleepTimer/episode-7"));
        assertFalse(playerOf(video).getPlayWhenReady());
        assertTrue(run.main.get().isFinishing());
        // Only the replacing timer's token is ever sent.
        assertEquals("one timer per pip id", List.of("token-2"), tokens());
    }

    @Test
    public void cancelledTimersNeverFireAndBadDeadlinesAreRefused() {
        run = AppRun.start();
        PlayerView video = videoView("episode-7");
        ShadowAlarmManager.setAutoSchedule(true);
        SleepTimerModule timer = AppRun.module("PlaybackSleepTimer");
        // Zero, negative, NaN, infinite and just-past-int-range deadlines are each refused before
        // any alarm is set.
        for (double deadline : new double[] {0, -5, Double.NaN, Double.POSITIVE_INFINITY, Integer.MAX_VALUE + 1.0}) {
            JsPromise refused = new JsPromise();
            timer.start("episode-7", "token", deadline, refused);
            assertEquals("deadline " + deadline, "SLEEP_TIMER_UNAVAILABLE", refused.code);
        }
        JsPromise started = new JsPromise();
        timer.start("episode-7", "token-1", 1_000, started);
        // Cancelling before the 1-second deadline means advancing 2 s sends no event, leaves the
        // video playing and keeps the page open.
        timer.cancel("episode-7");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(started.resolved());
        assertTrue(tokens().isEmpty());
        assertTrue(playerOf(video).getPlayWhenReady());
        assertFalse(run.main.get().isFinishing());
    }
}
