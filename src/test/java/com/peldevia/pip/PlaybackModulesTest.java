/*
 * Robolectric tests that start the whole app with AppRun and then drive three native modules,
 * reached by name as JS would reach them. Each method call gets a fresh JsPromise that records how
 * it was settled. Events the modules emit are read back from the React context's JsSide through
 * received(). The order of calls in each test matters: each assertion depends on state left by
 * earlier steps, such as a system feature, the activity's paused or resumed state, or the controls
 * last set.
 */
package com.peldevia.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import com.brentvatne.exoplayer.VideoPlaybackService;
import com.facebook.react.bridge.JsSide;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import testsupport.AppRun;
import testsupport.JsPromise;

/** PictureInPicture, AudioPlayback and AudioNotificationPermission from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackModulesTest {
    /**
     * Collects the string under key from every event recorded under eventName, in emit order; the
     * list is empty when none was sent.
     */
    private static List<String> received(String eventName, String key) {
        List<String> values = new ArrayList<>();
        for (JsSide.Event event : AppRun.context().getJsSide().events(eventName)) values.add(event.map().getString(key));
        return values;
    }

    @Test
    public void pictureInPictureEntersAndTurnsMediaControlsIntoActions() {
        AppRun run = AppRun.start();
        PictureInPictureModule module = AppRun.module("PictureInPicture");
        JsPromise supported = new JsPromise();
        JsPromise refused = new JsPromise();
        module.isSupported(supported);
        module.enter(refused);
        // Before the picture-in-picture feature is declared, isSupported resolves false and enter
        // rejects with NOT_SUPPORTED.
        assertEquals(false, supported.value);
        assertEquals("NOT_SUPPORTED", refused.code);

        // Declaring the feature on the activity's package manager makes the later isSupported and
        // enter calls succeed.
        shadowOf(run.main.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        supported = new JsPromise();
        module.isSupported(supported);
        assertEquals(true, supported.value);
        JsPromise state = new JsPromise();
        module.setPlaybackState(false, state);
        assertEquals(true, state.value);
        JsPromise entered = new JsPromise();
        module.enter(entered);
        assertTrue(entered.toString(), entered.resolved());
        // Checks the activity itself switched mode, not only that the promise resolved.
        assertTrue(run.main.get().isInPictureInPictureMode());

        // The PiP window's buttons: rewind, play/pause, forward, and an unknown code.
        Context app = RuntimeEnvironment.getApplication();
        // Codes 1, 2 and 3 are expected as seekBackward, togglePlayPause and seekForward, in that
        // order; 9 must emit nothing, so the list stays three long.
        for (int controlType : new int[] {1, 2, 3, 9}) {
            // setPackage makes the broadcast explicit to this app, so the app's own receiver gets
            // it.
            app.sendBroadcast(new Intent(PictureInPictureModule.ACTION_MEDIA_CONTROL)
                    .setPackage(app.getPackageName()).putExtra(PictureInPictureModule.EXTRA_CONTROL_TYPE, controlType));
        }
        // Broadcasts are delivered on the main looper, so it is drained before the events are
        // read.
        AppRun.idle();
        assertEquals(List.of("seekBackward", "togglePlayPause", "seekForward"), received("PictureInPictureAction", "action"));
    }

    /** The media notification's button: its intent must reach the service declared in the manifest. */
    private static void notificationButton(String action) {
        // resolveService returns null unless the manifest declares VideoPlaybackService, so the
        // assertion fails before the service is started.
        Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), VideoPlaybackService.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0));
        // Creates the service and hands it the intent, as the notification button would, with
        // flags 0 and start id 1.
        Robolectric.buildService(VideoPlaybackService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void episodeButtonsReachJsOnlyWhileEpisodeControlsAreOn() {
        AppRun.start();
        AudioPlaybackModule module = AppRun.module("AudioPlayback");
        // With all three flags on, the next and previous buttons below each produce one event.
        module.setControls(true, true, true);
        notificationButton(VideoPlaybackService.ACTION_NEXT_EPISODE);
        notificationButton(VideoPlaybackService.ACTION_PREVIOUS_EPISODE);
        module.setControls(false, true, true);
        // First flag off: this press must not reach JS.
        notificationButton(VideoPlaybackService.ACTION_NEXT_EPISODE);
        module.setControls(true, true, false);
        // Third flag off: this press must not reach JS either, so only the first two presses
        // appear in the list below.
        notificationButton(VideoPlaybackService.ACTION_NEXT_EPISODE);
        assertEquals(List.of("next", "previous"), received("AudioEpisodeCommand", "direction"));
    }

    @Test
    public void activeAudioKeepsTheDeviceAwakeOnlyWhileTheAppIsInTheBackground() {
        AppRun run = AppRun.start();
        AudioPlaybackModule module = AppRun.module("AudioPlayback");
        run.main.pause();
        // No wake lock may exist yet, so a null latest lock counts as not held.
        assertFalse(ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
        module.setControls(true, true, false);
        // Paused app plus active audio acquires the lock; resuming at the next step releases it,
        // and pausing again re-acquires it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        run.main.resume();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        run.main.pause();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Turning all controls off releases the lock even while the app stays paused.
        module.setControls(false, false, false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void notificationStatusAndSettingsResolveWithTheStatusOnReturn() {
        AppRun run = AppRun.start();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notifications are off app-wide; the session channel does not exist yet, and its status
        // is expected to read as enabled.
        shadowOf(notifications).setNotificationsEnabled(false);
        AudioNotificationPermissionModule module = AppRun.module("AudioNotificationPermission");
        JsPromise status = new JsPromise();
        module.getStatus(status);
        assertFalse(status.map().getBoolean("appEnabled"));
        assertTrue(status.map().getBoolean("channelEnabled"));

        JsPromise opened = new JsPromise();
        JsPromise again = new JsPromise();
        module.openSettings(opened);
        // A second request while the first is still pending rejects with UNAVAILABLE, and only one
        // settings screen is started.
        module.openSettings(again);
        assertEquals("UNAVAILABLE", again.code);
        Intent settings = shadowOf(run.main.get()).getNextStartedActivity();
        // With the app switched off, the app's notification page is opened rather than a channel
        // page.
        assertEquals("app switched off: the app's page", Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        run.main.resume();
        // The promise settles only on a resume that follows a pause, so this first resume leaves
        // it pending.
        assertFalse("a resume before leaving does not settle it", opened.settled);
        run.main.pause();
        shadowOf(notifications).setNotificationsEnabled(true);
        // A channel with IMPORTANCE_NONE reads as disabled, so the resume below resolves with
        // appEnabled true and channelEnabled false.
        notifications.createNotificationChannel(new NotificationChannel(
                "RNVIDEO_SESSION_NOTIFICATION", "Playback", NotificationManager.IMPORTANCE_NONE));
        run.main.resume();
        assertTrue(opened.map().getBoolean("appEnabled"));
        assertFalse(opened.map().getBoolean("channelEnabled"));

        // The app is now enabled but the channel is off, so the channel's own settings page is
        // opened, naming the channel in EXTRA_CHANNEL_ID.
        module.openSettings(new JsPromise());
        settings = shadowOf(run.main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("RNVIDEO_SESSION_NOTIFICATION", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
