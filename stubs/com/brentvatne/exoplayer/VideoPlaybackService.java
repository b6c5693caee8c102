// Stand-in for react-native-video's VideoPlaybackService with this app's additions, the episode
// listener and the control flags (React Native cannot run here; see README). The media
// notification's next / previous buttons reach it as ACTION_NEXT_EPISODE / ACTION_PREVIOUS_EPISODE;
// each becomes an episode command while the episode controls are on.
package com.brentvatne.exoplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VideoPlaybackService extends Service {
    public static final String ACTION_NEXT_EPISODE = "com.brentvatne.exoplayer.NEXT_EPISODE";
    public static final String ACTION_PREVIOUS_EPISODE = "com.brentvatne.exoplayer.PREVIOUS_EPISODE";

    public interface EpisodeListener {
        void onEpisodeCommand(boolean next);
    }

    private static EpisodeListener episodeListener;
    /** Whether the notification offers play / pause. */
    private static boolean playbackControls;
    /** Whether the notification offers next / previous episode. */
    private static boolean episodeControls;

    public static void setEpisodeListener(EpisodeListener listener) {
        episodeListener = listener;
    }

    public static EpisodeListener getEpisodeListener() {
        return episodeListener;
    }

    public static void setControlFlags(boolean playback, boolean episodes) {
        playbackControls = playback;
        episodeControls = episodes;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        boolean next = ACTION_NEXT_EPISODE.equals(action);
        if ((next || ACTION_PREVIOUS_EPISODE.equals(action)) && episodeControls && episodeListener != null) {
            episodeListener.onEpisodeCommand(next);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
