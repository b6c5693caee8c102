/*
 * Launches the app through Robolectric the way the launcher would. The splash is built from the
 * launch intent, and the main looper is advanced 2800 ms so the splash can start its next
 * activity. MainActivity is then built from that handed-over intent, and the looper is drained.
 * The static helpers reach the ReactHost, the current React context and native modules through
 * MainApplication, so tests use them after start().
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.ReactContext;
import com.normelia.bdx.MainActivity;
import com.normelia.bdx.MainApplication;
import com.normelia.bdx.StartupSplashActivity;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does: the launcher splash, then MainActivity with the intent it hands over. */
public final class AppRun {
    public final ActivityController<StartupSplashActivity> splash;
    public final ActivityController<MainActivity> main;

    private AppRun(ActivityController<StartupSplashActivity> splash, ActivityController<MainActivity> main) {
        this.splash = splash;
        this.main = main;
    }

    public static AppRun start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static AppRun start(Intent launch) {
        // setClass replaces any component already set on the given intent, so the splash is always
        // the activity launched.
        launch.setClass(RuntimeEnvironment.getApplication(), StartupSplashActivity.class);
        ActivityController<StartupSplashActivity> splash = Robolectric.buildActivity(StartupSplashActivity.class, launch).setup();
        // If the splash has not started an activity within these 2800 ms, getNextStartedActivity
        // below returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        Intent handedOver = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, handedOver).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return new AppRun(splash, main);
    }

    public static ReactHost host() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).obtainReactHost();
    }

    public static ReactContext context() {
        return host().getCurrentReactContext();
    }

    /** The native module JS would reach under this name. */
    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        // Unchecked: a wrong target type only fails, with ClassCastException, where the caller
        // assigns the result.
        return (T) context().getNativeModule(name);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
