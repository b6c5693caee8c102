/*
 * Launches StartupSplashActivity under Robolectric and checks the app's start on the main looper's
 * controlled clock. The splash reads the stored official-site domain from React Native async
 * storage and shows its host, then after a delay hands the launch intent to MainActivity, which
 * keeps the splash artwork in a tagged host view until its deadline. The splash helper records the
 * creation time in the static started field and advance measures each wait from it, so splash must
 * run before advance. The tests cover the 1400 ms and 1050 ms waits, a React host that is ready
 * late, the 2800 ms cap and launches held while paused.
 */
package com.normelia.bdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.facebook.react.bridge.NativeModule;
import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import testsupport.AppRun;
import ui.SplashIds;

/** The start: `mvn -B test -Dtest=AppStartTest` launches the app and prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The extra that carries the shown domain to MainActivity, whose splash host shows the same
     * label.
     */
    private static final String EXTRA_STARTUP_DOMAIN = "com.normelia.bdx.extra.STARTUP_DOMAIN";

    /**
     * Writes straight to the async storage database under the key the splash reads; it must run
     * before splash creates the activity.
     */
    private static void storeDomain(String value) {
        AsyncLocalStorageUtil.setItemImpl(
            ReactDatabaseSupplier.getInstance(RuntimeEnvironment.getApplication()).get(), "tvapp:official-site-domain", value);
    }

    /**
     * A hidden label reads as null, so a hidden label can be told apart from an empty one.
     */
    private static String label(Activity activity) {
        TextView label = activity.findViewById(SplashIds.domainLabel);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    private static ActivityController<StartupSplashActivity> splash(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), StartupSplashActivity.class);
        // Taken just before setup, so advance counts its offsets from the splash's creation.
        started = SystemClock.uptimeMillis();
        return Robolectric.buildActivity(StartupSplashActivity.class, intent).setup();
    }

    private static long started;

    /** Runs the main looper until this many ms after the splash was created. */
    private static void advance(long millis) {
        // Offsets are absolute, so calls do not add up: with the clock at started, advance(1399)
        // idles 1399 ms and a following advance(1400) only 1 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + millis - SystemClock.uptimeMillis()));
    }

    @Test
    public void launcherShowsTheStoredDomainThenHandsTheIntentToMainActivity() {
        // Padding, scheme, path and mixed case test the parsing: only the host is shown, with its
        // case as stored.
        storeDomain("  https://Watch.Example.org/home  ");
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("bdx://open/42"))
            .putExtra("source", "link")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityController<StartupSplashActivity> splash = splash(launch);
        System.out.println("Splash screen shows domain: " + label(splash.get()));
        assertEquals("Watch.Example.org", label(splash.get()));

        advance(1399);
        // peekNextStartedActivity looks without taking the intent, so getNextStartedActivity below
        // still finds the launch.
        assertNull("the splash stays for 1400 ms", shadowOf(splash.get()).peekNextStartedActivity());
        advance(1400);
        Intent handedOver = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), handedOver.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, handedOver.getAction());
        assertEquals(Uri.parse("bdx://open/42"), handedOver.getData());
        assertEquals("link", handedOver.getStringExtra("source"));
        // CLEAR_TOP from the launch intent is dropped and NO_ANIMATION added, while the URI grant
        // flag is passed on unchanged.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_ANIMATION, handedOver.getFlags());
        assertEquals("Watch.Example.org", handedOver.getStringExtra(EXTRA_STARTUP_DOMAIN));
        assertTrue(splash.get().isFinishing());

        // MainActivity is built from the handed-over intent, as the system would deliver it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, handedOver).setup().get();
        AppRun.idle();
        View host = main.getWindow().getDecorView().findViewWithTag("gugugu_native_startup_host");
        assertNotNull("the splash artwork stays on top in StartupSplashHost", host);
        System.out.println("MainActivity shows the splash host with domain: " + label(main));
        assertEquals("Watch.Example.org", label(main));
        StringBuilder modules = new StringBuilder();
        // The expected string fixes both the set of module names and their order, so adding or
        // reordering a package changes it.
        for (NativeModule module : AppRun.context().getNativeModules()) modules.append(' ').append(module.getName());
        System.out.println("React host modules:" + modules);
        assertEquals(" UIManager DownloadEngine DownloadService MemoryPressure NotificationRoute RuleHttp VoiceRecorder"
            + " ReactNativeAdsModule AppDiagnostics SecurityBridge DLNACast PictureInPicture FloatingPlayer AudioPlayback"
            + " PlaybackSleepTimer AudioNotificationPermission", modules.toString());
        assertTrue(AppRun.context().getCurrentActivity() == main);
        // 8400 ms counts from the splash's creation, not from MainActivity's start.
        advance(8400);
        assertNull("with no splash ad the host closes at its deadline", main.getWindow().getDecorView().findViewWithTag("gugugu_native_startup_host"));
    }

    @Test
    public void badOrMissingDomainsFallBackToTheDefault() {
        // Each call creates a new splash reading the value stored just before: nothing stored, a
        // scheme with no host and blank text fall back to the default, while a scheme-relative
        // address keeps its host.
        assertEquals("official-site.example", label(splash(new Intent(Intent.ACTION_MAIN)).get()));
        storeDomain("http://");
        assertEquals("official-site.example", label(splash(new Intent(Intent.ACTION_MAIN)).get()));
        storeDomain("//cdn.example.org");
        assertEquals("cdn.example.org", label(splash(new Intent(Intent.ACTION_MAIN)).get()));
        storeDomain("   ");
        assertEquals("official-site.example", label(splash(new Intent(Intent.ACTION_MAIN)).get()));
    }

    @Test
    public void whenReactIsAlreadyReadyTheSplashWaits1050Ms() {
        // Starting the host and idling before the splash makes React ready at creation, which this
        // test expects to cut the wait to 1050 ms.
        AppRun.host().start();
        AppRun.idle();
        ActivityController<StartupSplashActivity> splash = splash(new Intent(Intent.ACTION_MAIN));
        advance(1049);
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        advance(1050);
        assertNotNull(shadowOf(splash.get()).peekNextStartedActivity());
    }

    @Test
    public void reactReadyAfterTheDelayLaunchesAtOnce() {
        // Runs before the host's start on the main looper and keeps React from being ready for 2 s.
        new Handler(Looper.getMainLooper()).post(() -> SystemClock.sleep(2000));
        ActivityController<StartupSplashActivity> splash = splash(new Intent(Intent.ACTION_MAIN));
        assertNotNull(AppRun.context());
        // Under 2800 ms since creation yet already launched: the 2 s the sleep took exceed the
        // splash delay, so the launch follows React becoming ready rather than the cap.
        assertTrue(SystemClock.uptimeMillis() - started < 2800);
        assertNotNull(shadowOf(splash.get()).peekNextStartedActivity());
    }

    @Test
    public void launchesAreDeferredWhilePausedAndHappenOnResume() {
        ActivityController<StartupSplashActivity> splash = splash(new Intent(Intent.ACTION_MAIN));
        // While paused, the launch is held even after the delay has passed and React is ready.
        splash.pause();
        advance(2000);
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        splash.resume();
        assertNotNull("React is ready and the delay is over", shadowOf(splash.get()).getNextStartedActivity());

        // Past the 2800 ms cap, a resume launches at once.
        splash = splash(new Intent(Intent.ACTION_MAIN));
        splash.pause();
        // 3000 ms passes the 2800 ms cap while paused; the splash still neither launches nor
        // finishes until it resumes.
        advance(3000);
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        assertFalse(splash.get().isFinishing());
        splash.resume();
        assertNotNull(shadowOf(splash.get()).peekNextStartedActivity());
    }
}
