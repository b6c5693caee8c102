/*
 * Robolectric tests of the VoiceRecorder module in the started app. call() looks the module up by
 * name on each call and returns the promise it settled. clip() turns prepare's resolved file URI
 * into a File. The first test runs one whole clip and an interrupted one in sequence, so each step
 * relies on the recorder state the previous step left behind.
 */
package com.soldaza.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AppRun;
import testsupport.JsPromise;

/** VoiceRecorder: prepare / start / level / stop / discard, and the refusal without the microphone permission. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lets method references such as VoiceRecorderModule::prepare be passed to call().
     */
    private interface Call {
        void on(VoiceRecorderModule recorder, JsPromise promise);
    }

    private static JsPromise call(Call call) {
        JsPromise promise = new JsPromise();
        call.on(AppRun.module("VoiceRecorder"), promise);
        return promise;
    }

    /**
     * Fails with the promise's state unless prepare resolved, then parses its value as a URI
     * string and keeps only the path.
     */
    private static File clip(JsPromise prepared) {
        assertTrue(prepared.toString(), prepared.resolved());
        return new File(Uri.parse((String) prepared.value).getPath());
    }

    @Test
    public void recordsOneClipWithTheMicrophoneAllowed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppRun run = AppRun.start();
        File dir = new File(app.getCacheDir(), "voice-input");
        dir.mkdirs();
        File old = new File(dir, "speech-old.m4a");
        File recent = new File(dir, "speech-recent.m4a");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Backdated two hours (2 × 3,600,000 ms), past the one-hour cut that prepare applies;
        // recent keeps the current time and must survive.
        old.setLastModified(System.currentTimeMillis() - 2 * 3_600_000L);

        File file = clip(call(VoiceRecorderModule::prepare));
        assertEquals(dir, file.getParentFile());
        assertFalse("clips older than an hour are deleted", old.exists());
        assertTrue(recent.exists());

        assertTrue(call(VoiceRecorderModule::start).resolved());
        // Starting is expected to request audio focus.
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        // Robolectric's recorder hears silence and writes no audio: the test writes the clip as the encoder would.
        assertEquals(-160.0, (Double) call(VoiceRecorderModule::level).value, 0.0);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        JsPromise stopped = call(VoiceRecorderModule::stop);
        assertEquals(Uri.fromFile(file).toString(), stopped.value);

        // Discard resolves with null and deletes the clip; afterwards stop rejects with MIC_EMPTY
        // and start rejects with MIC_START until prepare runs again.
        assertNull(call(VoiceRecorderModule::discard).value);
        assertFalse(file.exists());
        assertEquals("MIC_EMPTY", call(VoiceRecorderModule::stop).code);
        assertEquals("start needs a prepared recorder", "MIC_START", call(VoiceRecorderModule::start).code);

        File interrupted = clip(call(VoiceRecorderModule::prepare));
        assertTrue(call(VoiceRecorderModule::start).resolved());
        // Pausing the activity mid-recording deletes the clip, so the following stop has nothing
        // to return.
        run.main.pause();
        assertFalse("leaving the app discards the clip", interrupted.exists());
        assertEquals("MIC_EMPTY", call(VoiceRecorderModule::stop).code);
    }

    @Test
    public void prepareIsRefusedWithoutTheMicrophonePermission() {
        // With RECORD_AUDIO denied, prepare rejects with MIC_PERMISSION.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AppRun.start();
        assertEquals("MIC_PERMISSION", call(VoiceRecorderModule::prepare).code);
    }
}
