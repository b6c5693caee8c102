// Stand-in for react-native-video's video view (React Native cannot run here; see README): a
// FrameLayout holding a media3 PlayerView that plays through its own ExoPlayer. It answers the
// paused prop (setPausedModifier) and playInBackground, and pauses when the host goes to the
// background unless it plays in background.
package com.brentvatne.exoplayer;

import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.ThemedReactContext;

public class PlayerView extends FrameLayout implements LifecycleEventListener {
    private final ThemedReactContext themedReactContext;
    private final ExoPlayer player;
    private boolean isPaused;
    private boolean playInBackground;

    public PlayerView(ThemedReactContext context) {
        super(context);
        themedReactContext = context;
        player = new ExoPlayer.Builder(context).build();
        androidx.media3.ui.PlayerView exoPlayerView = new androidx.media3.ui.PlayerView(context);
        exoPlayerView.setUseController(false);
        exoPlayerView.setPlayer(player);
        addView(exoPlayerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        context.getReactApplicationContext().addLifecycleEventListener(this);
    }

    public void setPausedModifier(boolean paused) {
        isPaused = paused;
        player.setPlayWhenReady(!paused);
    }

    public void setPlayInBackground(boolean playInBackground) {
        this.playInBackground = playInBackground;
    }

    @Override
    public void onHostResume() {
        player.setPlayWhenReady(!isPaused);
    }

    @Override
    public void onHostPause() {
        if (!playInBackground) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onHostDestroy() {
        themedReactContext.getReactApplicationContext().removeLifecycleEventListener(this);
        player.release();
    }
}
