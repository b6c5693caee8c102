/*
 * Checks how a tap on a notification reaches JS. contentIntent builds an immutable activity
 * PendingIntent for MainActivity that carries the route. On a cold start, consumeInitialRoute
 * hands that route over exactly once. A tap while the app runs arrives instead as a
 * notificationRouteOpened event. The two tests differ only in whether MainActivity is created from
 * the tapped intent or receives it through newIntent.
 */
package com.normelia.bdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import com.facebook.react.bridge.JsSide;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AppRun;
import testsupport.JsPromise;

/** NotificationRoute: the notification's contentIntent, the launch route taken once, routes of later taps as events. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRouteTest {
    /**
     * Builds the PendingIntent, checks that it targets an activity and is immutable, and returns
     * the intent Android would launch on the tap.
     */
    private static Intent tapped(String route, int requestCode) {
        PendingIntent intent = NotificationRouteModule.contentIntent(RuntimeEnvironment.getApplication(), route, requestCode);
        assertTrue(shadowOf(intent).isActivityIntent());
        assertTrue(shadowOf(intent).isImmutable());
        return shadowOf(intent).getSavedIntent();
    }

    /**
     * Calls consumeInitialRoute on the registered module and returns the resolved value, which is
     * null when no route is waiting.
     */
    private static String consumeInitialRoute() {
        JsPromise promise = new JsPromise();
        ((NotificationRouteModule) AppRun.module("NotificationRoute")).consumeInitialRoute(promise);
        assertTrue(promise.resolved());
        return (String) promise.value;
    }

    @Test
    public void aColdStartFromTheNotificationHandsItsRouteOverOnce() {
        Intent launch = tapped("/detail/42", 42);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // NEW_TASK allows starting the activity from outside an activity context. SINGLE_TOP sends
        // the intent to a MainActivity already on top through onNewIntent instead of creating
        // another instance.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.getFlags());

        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Idles the main looper so the launch intent is processed before the route is asked for.
        AppRun.idle();
        assertEquals("/detail/42", consumeInitialRoute());
        assertNull("the route is consumed", consumeInitialRoute());
    }

    @Test
    public void aTapWhileRunningSendsTheRouteToJs() {
        AppRun run = AppRun.start();
        // The app was started without the notification, so no initial route exists.
        assertNull(consumeInitialRoute());

        Intent tap = tapped("/downloads", 7);
        run.main.newIntent(tap);
        List<JsSide.Event> events = AppRun.context().getJsSide().events("notificationRouteOpened");
        assertEquals(1, events.size());
        assertEquals("/downloads", events.get(0).map().getString("route"));
        // After the event is sent, the activity's intent no longer holds the route extra.
        assertFalse(run.main.get().getIntent().hasExtra(NotificationRouteModule.EXTRA_ROUTE));
    }
}
