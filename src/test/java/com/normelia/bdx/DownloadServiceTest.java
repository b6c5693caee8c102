/*
 * Drives the JS-facing download service module under Robolectric and checks what reaches Android.
 * Each module call settles a JsPromise. The test then acts as the system: it builds a
 * DownloadForegroundService through a ServiceController from the intent the module started. The
 * notification test runs start, update, stop and a late update in that order, because each step
 * reads the started or stopped service that the previous call queued on the shadow application.
 * The playlist test serves a redirect and a 404 from a LocalServer and waits on each promise with
 * await before reading it.
 */
package com.normelia.bdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.LocalServer.await;
import static testsupport.LocalServer.reply;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import com.facebook.react.bridge.JavaOnlyMap;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import testsupport.AppRun;
import testsupport.JsPromise;
import testsupport.LocalServer;

/** DownloadService: the foreground notification's start / update / stop, and fetchPlaylist. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The Robolectric application; its shadow records the services the module starts and stops,
     * and the tests read them back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DownloadServiceModule downloads;

    /**
     * Each test gets a freshly started app and the module registered under the name
     * DownloadService.
     */
    @Before
    public void startApp() {
        AppRun.start();
        downloads = AppRun.module("DownloadService");
    }

    /**
     * Returns a notification extra as a String, or null when the extra is absent, so assertions
     * compare plain text.
     */
    private static String text(Notification notification, String extra) {
        CharSequence value = notification.extras.getCharSequence(extra);
        return value == null ? null : value.toString();
    }

    @Test
    public void startUpdateAndStopDriveTheDownloadNotification() {
        JsPromise start = new JsPromise();
        downloads.startDownloadService("第1集", 3, start);
        assertTrue(start.resolved());
        // Android creates the service from the intent the module started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.normelia.bdx.DOWNLOAD_START", started.getAction());
        // The first command uses start id 1. The update below reuses this controller with start id
        // 2, so both commands land on the same service instance.
        ServiceController<DownloadForegroundService> service =
            Robolectric.buildService(DownloadForegroundService.class, started).create().startCommand(0, 1);
        assertTrue(DownloadForegroundService.isRunning());
        // Before any progress is known, the start notification is indeterminate and its text
        // carries the task count, 3 here.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("正在下载 3 个视频", text(shown, Notification.EXTRA_TEXT));
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals("video_download", shown.getChannelId());
        assertEquals(R.drawable.notification_icon, shown.getSmallIcon().getResId());

        JsPromise update = new JsPromise();
        downloads.updateDownloadService("第1集", 42, "1.2 MB/s", 1, update);
        assertTrue(update.resolved());
        // The update only takes effect once its intent is delivered to the running service. Its
        // notification is then read from the NotificationManager under id 9312: the title in the
        // main text, 42 as the progress and the speed string as the sub text.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification updated = shadowOf(notifications).getNotification(9312);
        assertEquals("第1集", text(updated, Notification.EXTRA_TEXT));
        assertEquals(42, updated.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("1.2 MB/s", text(updated, Notification.EXTRA_SUB_TEXT));

        JsPromise stop = new JsPromise();
        downloads.stopDownloadService(stop);
        assertTrue(stop.resolved());
        // Stopping only asks Android to stop the service. The controller's destroy is what makes
        // isRunning false.
        assertEquals(DownloadForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(DownloadForegroundService.isRunning());

        // Once the service is gone, an update rejects with SERVICE_NOT_RUNNING and queues no start
        // intent.
        JsPromise late = new JsPromise();
        downloads.updateDownloadService("第1集", 50, "", 1, late);
        assertEquals("SERVICE_NOT_RUNNING", late.code);
        assertNull("an update never starts the service", shadowOf(app).getNextStartedService());
    }

    @Test
    public void aBackgroundAppMayNotStartTheService() {
        // Reports this process as cached, so the app counts as being in the background when the
        // start is requested.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        JsPromise start = new JsPromise();
        downloads.startDownloadService("第1集", 1, start);
        // The start is refused before any intent is sent, so nothing is queued on the shadow
        // application.
        assertEquals("BACKGROUND_START_NOT_ALLOWED", start.code);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fetchPlaylistAnswersTheContentAndTheUrlAfterRedirectsAndRejectsHttpErrors() throws Exception {
        // try-with-resources closes the local server even when an assertion fails.
        try (LocalServer server = new LocalServer()) {
            // /old.m3u8 answers 302 with an empty body and a Location pointing at
            // /live/index.m3u8.
            server.handle("/old.m3u8", exchange -> {
                exchange.getResponseHeaders().set("Location", "/live/index.m3u8");
                reply(exchange, 302, null, new byte[0], false);
            }).handle("/live/index.m3u8", exchange -> {
                // The playlist echoes the Referer it received in its last line. This shows the
                // headers map passed to fetchPlaylist is still sent after the redirect.
                String referer = exchange.getRequestHeaders().getFirst("Referer");
                reply(exchange, 200, "application/vnd.apple.mpegurl",
                    ("#EXTM3U\n#EXT-X-ENDLIST\n# referer " + referer).getBytes(StandardCharsets.UTF_8), false);
            });

            JsPromise playlist = new JsPromise();
            downloads.fetchPlaylist(server.url("/old.m3u8"), JavaOnlyMap.of("Referer", "https://site.example/"), playlist);
            await(playlist);
            assertTrue(playlist.toString(), playlist.resolved());
            // The resolved url is the one reached after the redirect, not the one requested.
            assertEquals(server.url("/live/index.m3u8"), playlist.map().getString("url"));
            assertEquals("#EXTM3U\n#EXT-X-ENDLIST\n# referer https://site.example/", playlist.map().getString("content"));

            JsPromise missing = new JsPromise();
            // No handler is registered for /none.m3u8, so the server answers 404 and the rejection
            // message carries that status.
            downloads.fetchPlaylist(server.url("/none.m3u8"), JavaOnlyMap.of(), missing);
            await(missing);
            assertEquals("PLAYLIST_HTTP_ERROR", missing.code);
            assertEquals("Failed to fetch M3U8: HTTP 404", missing.message);
        }
    }
}
