/*
 * Checks, under Robolectric, the path from a previous process's exit records to JS. The test seeds
 * the shadow ActivityManager with two exit records and a log file, simulates a new process start,
 * then reads reports, writes a log line and acknowledges through the React module. startProcess
 * must run before each read that should see a fresh start, and reports returns the string that
 * getReports resolved with.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.LocalServer.await;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import com.facebook.react.bridge.JavaOnlyArray;
import com.soldaza.diagnostics.AppDiagnosticsModule;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import testsupport.AppRun;
import testsupport.JsPromise;

/** Diagnostics: exit reports collected by AppDiagnostics.init at the app's start, read, acknowledged and logged from JS. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written before the simulated start so that it plays the log the previous process left
     * behind.
     */
    private final File log = new File(app.getNoBackupFilesDir(), "app-diagnostics/recent.log");

    /** AppDiagnostics keeps the first Application of this JVM; a new process starts without one, then runs onCreate. */
    private void startProcess() throws Exception {
        // Clearing the static field by reflection makes the following onCreate behave as the first
        // start of a process.
        Field application = AppDiagnostics.class.getDeclaredField("application");
        application.setAccessible(true);
        application.set(null, null);
        app.onCreate();
    }

    /**
     * Drives getReports through a test promise and casts the settled value to String for JSON
     * parsing.
     */
    private static String reports(AppDiagnosticsModule diagnostics) {
        JsPromise promise = new JsPromise();
        diagnostics.getReports(promise);
        return (String) await(promise).value;
    }

    @Test
    public void aCrashOfThePreviousProcessIsReportedWithItsLogUntilAcknowledged() throws Exception {
        // A minute back, so both seeded exits predate this run; the user-requested exit, a second
        // earlier, must be filtered out, leaving only the crash.
        long crashed = System.currentTimeMillis() - 60_000;
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setTimestamp(crashed - 1000).setPid(4241).setReason(ApplicationExitInfo.REASON_USER_REQUESTED).build());
        shadowOf(activityManager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setTimestamp(crashed).setPid(4242).setReason(ApplicationExitInfo.REASON_CRASH).setStatus(6)
            .setProcessName("com.normelia.bdx").build());
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "2026-01-01T00:00:00.000Z player_open\n".getBytes(StandardCharsets.UTF_8));
        startProcess();
        AppRun.start();
        AppDiagnosticsModule diagnostics = AppRun.module("AppDiagnostics");

        JSONArray reports = new JSONArray(reports(diagnostics));
        assertEquals("only the crash is reportable", 1, reports.length());
        JSONObject crash = reports.getJSONObject(0);
        // The expected id is built from the crash record's timestamp, pid, reason and status, so
        // the same value can later be handed to acknowledge.
        String id = crashed + ":4242:" + ApplicationExitInfo.REASON_CRASH + ":6";
        assertEquals(id, crash.getString("id"));
        assertEquals("CRASH", crash.getString("reasonName"));
        assertEquals("2026-01-01T00:00:00.000Z player_open\n", crash.getString("previousProcessLog"));

        diagnostics.log("tap\r\n\tplay");
        // After the start the file holds only this process's lines, showing that the old content
        // went into previousProcessLog and was not appended to.
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // The first line is the start entry written during onCreate with the emulated SDK level;
        // the second shows the carriage return, newline and tab of the logged message collapsed to
        // one space.
        assertTrue(lines.get(0), lines.get(0).endsWith(" app_start sdk_int=35"));
        assertTrue(lines.get(1), lines.get(1).endsWith(" tap play"));

        JsPromise acknowledged = new JsPromise();
        // A null and an unknown id sit beside the real one; acknowledge must still resolve with
        // null and leave no report.
        diagnostics.acknowledge(JavaOnlyArray.of(id, null, "unknown"), acknowledged);
        assertNull(await(acknowledged).value);
        assertEquals("[]", reports(diagnostics));

        // The crash record is still in the shadow ActivityManager, so only an acknowledgement kept
        // across starts can keep it out of this report.
        startProcess();
        assertEquals("an acknowledged exit does not come back", "[]", reports(diagnostics));
    }
}
