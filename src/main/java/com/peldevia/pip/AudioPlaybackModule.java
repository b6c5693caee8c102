/*
 * Connects the media controls of VideoPlaybackService to JavaScript. initialize registers an
 * episode listener on the service, and each call of it is emitted as an AudioEpisodeCommand event
 * with direction next or previous. setControls switches the PlaybackController on or off and sets
 * which control groups the service offers. Host resume, pause and destroy are forwarded to the
 * controller. invalidate undoes the registration, the flags and the controller state.
 */
package com.peldevia.pip;

import com.brentvatne.exoplayer.VideoPlaybackService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public final class AudioPlaybackModule extends ReactContextBaseJavaModule
        implements LifecycleEventListener {
    private final ReactApplicationContext context;
    private final PlaybackController playbackController;

    /**
     * Created once so invalidate can compare it by identity with the service's current listener.
     */
    private final VideoPlaybackService.EpisodeListener episodeListener = this::emitEpisodeCommand;

    public AudioPlaybackModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        playbackController = new PlaybackController(context, getName());
    }

    private void emitEpisodeCommand(boolean next) {
        // Commands that arrive while no React instance is active are dropped.
        if (!context.hasActiveReactInstance()) return;
        WritableMap event = Arguments.createMap();
        event.putString("direction", next ? "next" : "previous");
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("AudioEpisodeCommand", event);
    }

    @Override
    public String getName() {
        return "AudioPlayback";
    }

    @Override
    public void initialize() {
        super.initialize();
        context.addLifecycleEventListener(this);
        // Registration goes through the UI thread, as do the other changes this module makes to
        // the service's static state.
        UiThreadUtil.runOnUiThread(
                () -> VideoPlaybackService.setEpisodeListener(episodeListener));
    }

    @Override public void onHostResume() { playbackController.resume(); }
    @Override public void onHostPause() { playbackController.pause(); }

    @Override
    public void onHostDestroy() {
        playbackController.setActive(false);
    }

    @ReactMethod
    public void setControls(boolean active, boolean playback, boolean episodes) {
        UiThreadUtil.runOnUiThread(() -> {
            playbackController.setActive(active);
            // Both flags are forced off when active is false; for example, setControls(false,
            // true, true) sets (false, false).
            VideoPlaybackService.setControlFlags(
                    active && playback, active && episodes);
        });
    }

    @Override
    public void invalidate() {
        context.removeLifecycleEventListener(this);
        UiThreadUtil.runOnUiThread(() -> {
            // Clears the listener only if it is still this module's, so a listener registered by a
            // newer module instance is left in place.
            if (VideoPlaybackService.getEpisodeListener() == episodeListener) {
                VideoPlaybackService.setEpisodeListener(null);
            }
            VideoPlaybackService.setControlFlags(false, false);
            playbackController.setActive(false);
        });
        super.invalidate();
    }
}
