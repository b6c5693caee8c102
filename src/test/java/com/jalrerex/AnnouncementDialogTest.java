/*
 * Drives AnnouncementDialog under Robolectric through its page's JavaScript interface instead of
 * running JS: callBridge finds the interface the dialog's WebView registered and reflectively
 * invokes the named method. Dismissals are read back from shared preferences by storedVersion, and
 * freshProcess clears the static installed flag so each install test acts as a new process would.
 * The tests cover install waiting for a resumed activity, install showing at once on a resumed
 * one, the stored version only rising, and a destroyed host closing the dialog.
 */
package com.jalrerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import testsupport.AppRun;

/** The library dialog as the README's example installs it; JS is played through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementDialogTest {
    // The hidden bridge name, preferences file and dismissed-version key, as their markers.
    private static final String BRIDGE = "hidden:428";
    private static final String PREFS = "hidden:1022";
    private static final String DISMISSED_VERSION = "hidden:50";

    /**
     * The page is taken as the first child of the dialog's content frame; the cast fails if
     * anything else comes first.
     */
    private static WebView page(Dialog dialog) {
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void callBridge(Dialog dialog, String method, Object... args) throws Exception {
        Object bridge = shadowOf(page(dialog)).getJavascriptInterface(BRIDGE);
        // Every public method with that name is invoked with the same arguments, so an overload
        // that rejects them makes reflection throw.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        AppRun.idle();
    }

    private static int storedVersion() {
        // -1 marks no stored dismissal, so any saved version stands apart from an empty file.
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, 0).getInt(DISMISSED_VERSION, -1);
    }

    /** install runs once per process, and Robolectric keeps static state between tests. */
    private static void freshProcess() throws Exception {
        // Without this reset, an install after another test's install in the same JVM would not
        // act as a first one.
        Field installed = AnnouncementDialog.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.set(null, false);
    }

    @Test
    public void installShowsTheTemplateOnTheNextResumedActivityAndCloseStoresTheVersion() throws Exception {
        AppRun run = AppRun.start();
        freshProcess();
        AnnouncementDialog.install(RuntimeEnvironment.getApplication());
        assertTrue("nothing shows before an activity resumes", ShadowDialog.getLatestDialog() == null);
        // Pausing and resuming the main activity gives the resume that install waits for, since
        // the already resumed activity was not used when install got the Application.
        run.main.pause().resume();
        AppRun.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AnnouncementDialog);
        assertTrue(dialog.isShowing());
        // The config's texts are markers that the template does not hold, so the page is the template itself.
        assertEquals(AnnouncementWebUtils.announcementHtml(), shadowOf(page(dialog)).getLastLoadDataWithBaseURL().data);

        // The page's "enter" button with "don't show again" checked: saveDismissed(cfg.version), then close().
        callBridge(dialog, "saveDismissed", 1);
        callBridge(dialog, "close");
        assertFalse(dialog.isShowing());
        assertEquals(1, storedVersion());

        // A second dialog, built directly without install, stays hidden on show, so the check
        // against the stored version runs in show itself.
        AnnouncementDialog again = new AnnouncementDialog(run.main.get());
        again.show();
        assertFalse("version 1 is dismissed", again.isShowing());
    }

    @Test
    public void installWithAnActivityThatHasResumedShowsOnItAtOnce() throws Exception {
        AppRun run = AppRun.start();
        freshProcess();
        // Given an activity that has already resumed, install shows on it without another resume;
        // only an idle is needed.
        AnnouncementDialog.install(run.main.get());
        AppRun.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AnnouncementDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theStoredVersionOnlyRisesAndADestroyedHostClosesTheDialog() throws Exception {
        AppRun run = AppRun.start();
        // Built and shown directly, so install's static flag plays no part in this test.
        AnnouncementDialog dialog = new AnnouncementDialog(run.main.get());
        dialog.show();
        assertTrue(dialog.isShowing());
        // Saving 3 then 2 leaves 3: a lower version never replaces a higher stored one.
        callBridge(dialog, "saveDismissed", 3);
        callBridge(dialog, "saveDismissed", 2);
        assertEquals(3, storedVersion());

        Activity host = run.main.get();
        // The host is run through pause, stop and destroy; the dialog must close with it without
        // the test dismissing it.
        run.main.pause().stop().destroy();
        AppRun.idle();
        assertTrue(host.isDestroyed());
        assertFalse(dialog.isShowing());
    }
}
