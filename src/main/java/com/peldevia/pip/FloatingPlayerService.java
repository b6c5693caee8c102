package com.peldevia.pip;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.PlayerView;

import com.facebook.react.bridge.Promise;

import java.lang.ref.WeakReference;

import views.TaggedViewFinder;

/**
 * Foreground service that moves a player's video output from an activity into a system overlay
 * window and back again. Only one overlay can exist at a time. The static fields below are shared
 * by every caller.
 */
public final class FloatingPlayerService extends Service {
    private static final String ACTION_CLOSE = "com.peldevia.pip.CLOSE_FLOATING_PLAYER";
    private static final String NOTIFICATION_CHANNEL_ID = "floating_video";
    private static final int NOTIFICATION_ID = 8242;

    interface OverlayEventListener {
        void onOverlayEvent(String eventName, boolean isPlaying, float playbackRate, String reason);
    }

    private static final class OverlayRequest {
        final WeakReference<Activity> activityRef;
        final String playerId;
        String subtitle;
        final OverlayEventListener eventListener;
        Promise promise;
        boolean restoreRequested;

        OverlayRequest(Activity activity, String playerId, String subtitle,
                OverlayEventListener eventListener, Promise promise) {
            activityRef = new WeakReference<>(activity);
            this.playerId = playerId;
            this.subtitle = subtitle;
            this.eventListener = eventListener;
            this.promise = promise;
        }
    }

    /**
     * currentRequest is non-null from startOverlay until finish, so it also covers the gap before
     * the service runs. instance is set only while this service owns the overlay.
     */
    private static FloatingPlayerService instance;
    private static OverlayRequest currentRequest;

    /**
     * Rejects with OVERLAY_BUSY while any request is pending or shown. Rejects with
     * OVERLAY_NOT_READY unless the tagged view holds a PlayerView that already has a player. Apart
     * from a failed start, the service settles the promise.
     */
    static void startOverlay(Activity activity, String playerId, String subtitle,
            OverlayEventListener listener, Promise promise) {
        if (currentRequest != null) {
            promise.reject("OVERLAY_BUSY", "悬浮播放器已开启");
            return;
        }
        PlayerView playerView = findPlayerView(
                TaggedViewFinder.findView(activity.getWindow().getDecorView(), playerId));
        if (playerView == null || playerView.getPlayer() == null) {
            promise.reject("OVERLAY_NOT_READY", "请等待视频加载完成后再开启小窗");
            return;
        }
        // Set before the service starts, because onStartCommand stops itself when it finds no
        // request.
        currentRequest = new OverlayRequest(activity, playerId, subtitle, listener, promise);
        try {
            Intent intent = new Intent(activity, FloatingPlayerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } catch (Exception exception) {
            // Cleared so the next call is not refused as busy.
            currentRequest = null;
            promise.reject("OVERLAY_START", "无法开启悬浮播放", exception);
        }
    }

    /**
     * Does nothing until markReady has flagged the current request.
     */
    static void restoreOverlay() {
        if (currentRequest != null && currentRequest.restoreRequested && instance != null) {
            instance.finish("restored", false);
        }
    }

    static void updateDescription(String playerId, String subtitle) {
        if (currentRequest != null && currentRequest.playerId.equals(playerId)) {
            currentRequest.subtitle = subtitle;
            if (instance != null) {
                instance.updateControls();
            }
        }
    }

    static void markReady() {
        if (currentRequest != null) {
            currentRequest.restoreRequested = true;
        }
    }

    /**
     * A null playerId dismisses any overlay. If the service has not started yet, the pending
     * request is dropped here. The service then stops itself on finding no request.
     */
    static void dismiss(String playerId, String reason) {
        if (currentRequest == null) {
            return;
        }
        if (playerId != null && !playerId.equals(currentRequest.playerId)) {
            return;
        }
        if (instance != null) {
            instance.finish(reason, false);
            return;
        }
        OverlayRequest request = currentRequest;
        currentRequest = null;
        if (request.promise != null) {
            request.promise.reject("OVERLAY_CANCELLED", "悬浮播放已取消");
        }
    }

    private PlayerView playerView;
    private PlayerView attachedPlayerView;
    private com.brentvatne.exoplayer.PlayerView backgroundHost;
    private Player player;
    private WindowManager windowManager;
    private FrameLayout container;
    private PipControlsView controls;
    private WindowManager.LayoutParams layoutParams;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean viewAdded;
    private boolean stopped;
    private boolean restoring;
    private long unavailableSince;
    private float aspectRatio = 16f / 9f;

    /**
     * Posted two seconds after a restore attempt. If finish has not run by then, the activity did
     * not come to the front, and a retry becomes possible.
     */
    private final Runnable failureCheck = this::showRestoreFailure;

    private void requestRestore() {
        finish("restored", true);
    }

    private void requestClose() {
        finish("closed", false);
    }

    private void showRestoreFailure() {
        if (stopped || !restoring) {
            return;
        }
        restoring = false;
        Toast.makeText(this,
                "未能打开播放页，请允许后台弹出界面后重试，或从最近任务打开",
                Toast.LENGTH_LONG).show();
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            updateControls();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            notifyListener("playback", "");
            updateControls();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            notifyListener("playback", "");
            updateControls();
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) {
                // Width times pixel ratio over height. For example, 1920x1080 with square pixels
                // gives 1.78, and 1440x1080 with ratio 1.333 also gives 1.78.
                aspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
                applyWindowLayout();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // The close action comes from the notification button and may arrive after the request is
        // gone; finish copes with that.
        if (ACTION_CLOSE.equals(action)) {
            finish("closed", false);
            return START_NOT_STICKY;
        }
        if (currentRequest == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start while the overlay already exists is ignored.
        if (container != null) {
            return START_NOT_STICKY;
        }
        // Set first so that finish in the catch block clears it again.
        instance = this;
        try {
            // Must come first, because startForegroundService needs a prompt startForeground and
            // buildNotification reads currentRequest.
            startForeground(NOTIFICATION_ID, buildNotification());
            createOverlayView();
            Activity activity = currentRequest.activityRef.get();
            if (activity == null) {
                throw new IllegalStateException("Player activity disappeared");
            }
            // This call may finish the overlay itself and leave player null. The next check turns
            // that into a start failure.
            attachToActivity(activity);
            if (player == null) {
                throw new IllegalStateException("Player is not ready");
            }
            notifyListener("opened", "");
            // Resolved once and then nulled, so that finish does not reject it afterwards.
            if (currentRequest.promise != null) {
                currentRequest.promise.resolve(true);
                currentRequest.promise = null;
            }
            // Sends the app to the background so only the overlay stays visible. The watcher then
            // polls every 250 ms.
            activity.moveTaskToBack(true);
            handler.post(overlayWatcher);
        } catch (Exception exception) {
            // currentRequest may already be null if attachToActivity called finish.
            if (currentRequest != null && currentRequest.promise != null) {
                currentRequest.promise.reject("OVERLAY_START", "无法开启悬浮播放，请重试", exception);
                currentRequest.promise = null;
            }
            finish("error", false);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            applyWindowLayout();
        } catch (Exception exception) {
            finish("error", false);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        finish("closed", false);
    }

    @Override
    public void onDestroy() {
        finish("destroyed", false);
        super.onDestroy();
    }

    private void createOverlayView() {
        ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Material_NoActionBar);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        container = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.BLACK);
        background.setCornerRadius(dpToPx(12));
        container.setBackground(background);
        container.setClipToOutline(true);
        container.setElevation(dpToPx(8));

        LayoutInflater inflater = LayoutInflater.from(context);
        playerView = (PlayerView) inflater.inflate(
                PipLayouts.playerLayout, container, false);
        playerView.setKeepContentOnPlayerReset(false);
        container.addView(playerView);

        controls = new PipControlsView(context, this::requestRestore, this::requestClose,
                new PipTouchListener(0), new PipTouchListener(-1), new PipTouchListener(1));
        container.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 340x191 dp is roughly 16:9, but applyWindowLayout resizes it to the video ratio before
        // the window is added. Because the window is not focusable and not touch-modal, keys and
        // touches outside it go to other apps.
        layoutParams = new WindowManager.LayoutParams(
                dpToPx(340), dpToPx(191),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = dpToPx(12);
        layoutParams.y = dpToPx(80);
        layoutParams.setTitle("悬浮播放器");
        // Bounds are clamped before addView. viewAdded is still false at this point, so
        // updateViewLayout is skipped.
        applyWindowLayout();
        windowManager.addView(container, layoutParams);
        viewAdded = true;
    }

    /**
     * Runs at start and every 250 ms afterwards. It re-attaches when the activity's PlayerView was
     * replaced or now holds a different player. The video output then moves from that view into
     * the overlay view.
     */
    private void attachToActivity(Activity activity) {
        View sceneRoot = TaggedViewFinder.findView(activity.getWindow().getDecorView(), currentRequest.playerId);
        if (sceneRoot == null) {
            finish("destroyed", false);
            return;
        }
        PlayerView currentView = findPlayerView(sceneRoot);
        if (currentView != attachedPlayerView
                || (currentView != null && currentView.getPlayer() != null && currentView.getPlayer() != player)) {
            detachPlayer(false);
            if (currentView != null && currentView.getPlayer() != null) {
                attachedPlayerView = currentView;
                backgroundHost = findPlaybackHost(currentView);
                player = currentView.getPlayer();
                if (backgroundHost != null) {
                    // Background play is cleared again in detachPlayer.
                    backgroundHost.setPlayInBackground(true);
                }
                PlayerView.switchTargetView(player, attachedPlayerView, playerView);
                player.addListener(playerListener);
                VideoSize videoSize = player.getVideoSize();
                if (videoSize.width > 0 && videoSize.height > 0) {
                    aspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
                }
                unavailableSince = 0;
                applyWindowLayout();
                notifyListener("playback", "");
            }
        }
        // Give up after the player has been missing for a minute.
        if (player == null) {
            // Zero means nothing is missing. The value is reset whenever a player attaches, and
            // uptime is used because it ignores wall-clock changes.
            if (unavailableSince == 0) {
                unavailableSince = SystemClock.uptimeMillis();
            }
            if (SystemClock.uptimeMillis() - unavailableSince > 60000) {
                // 60000 ms. This takes the restore path, so the overlay stays up until the
                // activity returns.
                finish("unavailable", true);
            }
        }
    }

    /**
     * Brings the original activity forward instead of closing. If the activity already has focus,
     * the overlay just closes as restored. Otherwise its task is moved to front, and if no task is
     * found the activity class is relaunched. The restoring flag blocks repeat attempts until
     * failureCheck runs.
     */
    private void restoreOriginalActivity() {
        if (stopped || restoring || currentRequest == null) {
            return;
        }
        Activity activity = currentRequest.activityRef.get();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            finish("destroyed", false);
            return;
        }
        if (activity.hasWindowFocus()) {
            finish("restored", false);
            return;
        }
        restoring = true;
        boolean foregrounded = false;
        try {
            ActivityManager activityManager =
                    (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                if (task.getTaskInfo().id == activity.getTaskId()) {
                    task.moveToFront();
                    foregrounded = true;
                    break;
                }
            }
        } catch (Exception exception) {
            android.util.Log.w("FloatingPlayer", "Unable to foreground original playback task", exception);
        }
        if (!foregrounded) {
            try {
                activity.startActivity(new Intent(this, activity.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } catch (Exception exception) {
                android.util.Log.w("FloatingPlayer", "Unable to restore original playback activity", exception);
            }
        }
        if (!stopped) {
            handler.postDelayed(failureCheck, 2000);
        }
    }

    /**
     * Stops by not reposting once stopped. Also closes when the overlay permission is revoked or
     * the activity is gone.
     */
    private final Runnable overlayWatcher = new Runnable() {
        @Override
        public void run() {
            if (stopped || currentRequest == null) {
                return;
            }
            if (!Settings.canDrawOverlays(FloatingPlayerService.this)) {
                finish("permissionRevoked", false);
                return;
            }
            Activity activity = currentRequest.activityRef.get();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                finish("destroyed", false);
                return;
            }
            try {
                attachToActivity(activity);
                updateControls();
            } catch (Exception exception) {
                finish("error", false);
                return;
            }
            handler.postDelayed(this, 250);
        }
    };

    private void updateControls() {
        if (currentRequest == null || controls == null || stopped) {
            return;
        }
        controls.bindPlayer(player, currentRequest.subtitle);
        // Keeps the screen on only while playback is requested and has not ended.
        container.setKeepScreenOn(player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED);
    }

    /**
     * Re-reads the screen size on every call, so rotation is handled through
     * onConfigurationChanged. The computed bounds replace position and size together.
     */
    private void applyWindowLayout() {
        if (layoutParams == null || windowManager == null) {
            return;
        }
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        FloatingWindowLayout bounds = FloatingWindowLayout.computeBounds(
                layoutParams.x, layoutParams.y, layoutParams.width,
                screenSize.x, screenSize.y,
                getResources().getDisplayMetrics().density, aspectRatio);
        layoutParams.x = bounds.posX;
        layoutParams.y = bounds.posY;
        layoutParams.width = bounds.width;
        layoutParams.height = bounds.height;
        if (viewAdded) {
            windowManager.updateViewLayout(container, layoutParams);
        }
    }

    /**
     * Recreating an existing channel id does not duplicate it. Request codes 1 and 2 keep the two
     * PendingIntents distinct. If the activity is gone, tapping the notification opens the launch
     * intent.
     */
    private Notification buildNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "悬浮播放", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                : new Notification.Builder(this);
        Activity activity = currentRequest.activityRef.get();
        Intent restoreIntent = activity == null
                ? getPackageManager().getLaunchIntentForPackage(getPackageName())
                : new Intent(this, activity.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent closeIntent = PendingIntent.getService(this, 2,
                new Intent(this, FloatingPlayerService.class).setAction(ACTION_CLOSE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("正在悬浮播放")
                .setContentText(currentRequest.subtitle)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel, "关闭", closeIntent).build());
        if (restoreIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 1,
                    restoreIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * With reattach, the output returns to the activity's view only if that view is still attached
     * to a window. Otherwise the overlay simply drops the player. Background play is always
     * cleared.
     */
    private void detachPlayer(boolean reattach) {
        if (player != null) {
            player.removeListener(playerListener);
            if (reattach && attachedPlayerView != null && attachedPlayerView.isAttachedToWindow()) {
                PlayerView.switchTargetView(player, playerView, attachedPlayerView);
            } else if (playerView != null) {
                playerView.setPlayer(null);
            }
        }
        if (backgroundHost != null) {
            backgroundHost.setPlayInBackground(false);
        }
        player = null;
        attachedPlayerView = null;
        backgroundHost = null;
    }

    /**
     * Single exit point. With restorePlayback it only tries to bring the activity back and does
     * not stop anything. Otherwise it runs once. The finally block rejects any unsettled promise,
     * clears static state and removes the window, even if pausing or the listener throws.
     */
    private void finish(String reason, boolean restorePlayback) {
        if (stopped) {
            return;
        }
        if (restorePlayback) {
            restoreOriginalActivity();
            return;
        }
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        if (controls != null) {
            controls.release();
        }
        OverlayRequest request = currentRequest;
        try {
            // On restore, playback continues in the activity; every other reason pauses.
            if (!"restored".equals(reason) && player != null) {
                player.pause();
            }
            // Sent before detaching so the event still reports the player's state.
            notifyListener("closed", reason);
            detachPlayer(true);
        } finally {
            if (request != null && request.promise != null) {
                request.promise.reject("OVERLAY_CANCELLED", "悬浮播放已结束");
            }
            currentRequest = null;
            if (viewAdded) {
                try {
                    windowManager.removeViewImmediate(container);
                } catch (IllegalArgumentException ignored) {}
                viewAdded = false;
            }
            instance = null;
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * With no player, reports not playing at speed 1.
     */
    private void notifyListener(String eventName, String reason) {
        if (currentRequest != null) {
            currentRequest.eventListener.onOverlayEvent(
                    eventName, player != null && player.getPlayWhenReady(),
                    player == null ? 1f : player.getPlaybackParameters().speed, reason);
        }
    }

    /**
     * For example, 12 dp at density 2.75 gives 33 px.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Depth-first search that returns the first PlayerView found.
     */
    private static PlayerView findPlayerView(View view) {
        if (view instanceof PlayerView) {
            return (PlayerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                PlayerView found = findPlayerView(group.getChildAt(index));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the nearest video view ancestor. It stops at the root, whose parent is not a View.
     */
    private static com.brentvatne.exoplayer.PlayerView findPlaybackHost(View view) {
        View parent = view;
        while (parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
            if (parent instanceof com.brentvatne.exoplayer.PlayerView) {
                return (com.brentvatne.exoplayer.PlayerView) parent;
            }
        }
        return null;
    }

    /**
     * Mode 0 drags the window. Mode -1 resizes from the left edge and mode 1 from the right edge.
     * While the lock is engaged, resize touches are swallowed but dragging still works.
     */
    private final class PipTouchListener implements View.OnTouchListener {
        final int mode;
        boolean moved;
        int startX;
        int startY;
        int startWidth;
        float startRawX;
        float startRawY;

        PipTouchListener(int mode) {
            this.mode = mode;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (controls != null && controls.isLockEngaged() && mode != 0) {
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    startWidth = layoutParams.width;
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - startRawX;
                    float dy = event.getRawY() - startRawY;
                    // Once the slop is exceeded, moved stays true for the rest of the gesture.
                    // Smaller jitter still counts as a tap.
                    if (Math.hypot(dx, dy) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                        moved = true;
                    }
                    if (moved) {
                        if (mode == 0) {
                            layoutParams.x = startX + Math.round(dx);
                            layoutParams.y = startY + Math.round(dy);
                            applyWindowLayout();
                        } else {
                            // Multiplying dx by mode makes dragging outward from either edge grow
                            // the window. A vertical drag is converted to width, so 90 px down at
                            // 16:9 adds 160 px.
                            float horizontalDelta = Math.abs(dx) >= Math.abs(dy)
                                    ? dx * mode : dy * aspectRatio;
                            layoutParams.width = startWidth + Math.round(horizontalDelta);
                            applyWindowLayout();
                            if (mode < 0) {
                                // Keeps the right edge fixed. For example, x 100 with width 600
                                // growing to 700 gives x 0. The layout is applied again so that x
                                // is clamped.
                                layoutParams.x = startX + startWidth - layoutParams.width;
                                applyWindowLayout();
                            }
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A press without movement becomes a click, so the control's click handler
                    // still fires.
                    if (!moved) {
                        view.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    return true;
                default:
                    return false;
            }
        }
    }
}
