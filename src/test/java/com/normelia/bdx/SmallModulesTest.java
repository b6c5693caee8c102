/*
 * Checks three small pieces after the app's start. The first is which memory trim levels produce
 * memoryWarning events for JS. The second is the fallback strings the security bridge answers. The
 * third is the height cap UpdaterDialogLayout applies when measured on a 360 by 640 dp xhdpi
 * screen.
 */
package com.normelia.bdx;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import com.peldevia.securitybridge.SecurityBridgeModule;
import com.peldevia.updater.UpdaterDialogLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testsupport.AppRun;

/** MemoryPressure, SecurityBridge and UpdaterDialogLayout from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SmallModulesTest {
    @Test
    public void memoryWarningsReachJsForLowCriticalAndBackgroundTrimLevels() {
        AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        // MODERATE and UI_HIDDEN send no event. LOW, CRITICAL, BACKGROUND and COMPLETE each send
        // one, and onLowMemory adds one more, for 4 + 1 = 5.
        int[] ignored = {ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN};
        int[] warned = {ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_COMPLETE};
        for (int level : ignored) app.onTrimMemory(level);
        assertEquals(0, AppRun.context().getJsSide().events("memoryWarning").size());
        for (int level : warned) app.onTrimMemory(level);
        app.onLowMemory();
        assertEquals(warned.length + 1, AppRun.context().getJsSide().events("memoryWarning").size());
    }

    @Test
    public void securityBridgeAnswersItsFallbacksWithoutTheNativeLibrary() {
        AppRun.start();
        SecurityBridgeModule bridge = AppRun.module("SecurityBridge");
        // Each getter answers a fixed fallback string for the given argument.
        assertEquals("finger_fallback", bridge.getAppFinger(1));
        assertEquals("sk_fallback", bridge.getSecretKey(2));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void updaterDialogLayoutKeepsItsHeightWithinTheScreenLess32dp() {
        Context activity = AppRun.start().main.get();
        UpdaterDialogLayout layout = new UpdaterDialogLayout(activity, null);
        View tall = new View(activity);
        // A child taller than any screen, so the layout's own cap decides the measured height.
        tall.setMinimumHeight(10_000);
        layout.addView(tall, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // At xhdpi one dp is 2 px, so the cap is (640 − 32) × 2 = 1216 px.
        int cap = (640 - 32) * 2;
        // Under UNSPECIFIED, or AT_MOST with 5000 px, the cap wins. An EXACTLY height of 500 is
        // kept as given.
        assertEquals(cap, measuredHeight(layout, MeasureSpec.UNSPECIFIED, 0));
        assertEquals(cap, measuredHeight(layout, MeasureSpec.AT_MOST, 5000));
        assertEquals(500, measuredHeight(layout, MeasureSpec.EXACTLY, 500));
    }

    /**
     * Measures at an exact width of 720 px, which is the 360 dp screen at 2 px per dp, with the
     * given height spec.
     */
    private static int measuredHeight(View layout, int mode, int size) {
        layout.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, mode));
        return layout.getMeasuredHeight();
    }
}
