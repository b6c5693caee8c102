/*
 * Builds the touch overlay for a floating picture-in-picture video window on top of a Media3
 * Player. The overlay has a full-size tap layer, a top bar, a centre play button, side seek and
 * lock buttons, a bottom progress bar, corner resize handles, a status label and a toast message
 * that comes and goes. The owner passes callbacks for expanding, closing, moving and resizing. It
 * then calls bindPlayer whenever controls should be refreshed from the player, and release at the
 * end. Background touches go either to the move callback (while locked) or to TapAndSeekListener,
 * which turns taps into show/hide or play/pause and horizontal drags into seeks through
 * SeekGestureTracker. The shared flags scrubbing, gestureSeeking, locked and controlsShown decide
 * what updateControlVisibility shows and whether bindPlayer may overwrite the position readout.
 */
package com.peldevia.pip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.util.Locale;

final class PipControlsView extends FrameLayout {
    /**
     * Every delayed action (auto-hide, toast dismissal) is posted here on the main thread, so
     * release can drop them all with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout topBar;
    private final LinearLayout bottomBar;
    private final TextView titleView;
    private final TextView speedView;
    private final TextView positionView;
    private final TextView durationView;
    private final TextView statusView;
    private final TextView toastView;
    private final ImageButton playButton;
    private final ImageButton lockButton;
    private final ImageButton resizeLeftButton;
    private final ImageButton resizeRightButton;
    private final LinearLayout seekButtons;
    private final FrameLayout controlsLayer;
    private final SeekBar progressBar;
    /**
     * Holds the state of one background drag from ACTION_DOWN until the gesture ends.
     */
    private final SeekGestureTracker seekTracker = new SeekGestureTracker();
    /**
     * These cache the icon resource last set on playButton and lockButton, so setImageResource
     * runs only when the wanted icon changes.
     */
    private int playIconRes;
    private int lockIconRes;

    private Player player;
    /**
     * While scrubbing (finger on the SeekBar) or gestureSeeking (horizontal background drag) is
     * true, bindPlayer leaves the position readout alone and the auto-hide timer is not run.
     */
    private boolean scrubbing;
    private boolean locked;
    private boolean gestureSeeking;
    /**
     * Starts true, so the overlay is visible on creation and the constructor's scheduleAutoHide
     * call starts the first timer.
     */
    private boolean controlsShown = true;
    /**
     * Records which player was bound when a seek gesture began. A seek is committed only if that
     * same player is still bound, so a bindPlayer swap mid-drag never applies the old target to
     * new media.
     */
    private Player seekPlayer;

    /**
     * Kept as fields so that removeCallbacks can match the exact instances that were posted.
     */
    private final Runnable autoHideRunnable = this::autoHideIfIdle;
    private final Runnable hideToastRunnable = this::hideToast;

    PipControlsView(
            Context context,
            Runnable onExpand,
            Runnable onClose,
            View.OnTouchListener onMove,
            View.OnTouchListener onLeftResize,
            View.OnTouchListener onRightResize) {
        super(context);
        // Added first, so every later child sits above it and gets touches first; only touches
        // outside those children reach this layer.
        View backgroundTouchLayer = new View(context);
        backgroundTouchLayer.setContentDescription("单击显示控制，双击播放或暂停，左右滑动调节进度");
        backgroundTouchLayer.setOnClickListener(this::onBackgroundClick);
        TapAndSeekListener tapAndSeekListener = new TapAndSeekListener();
        // While locked, touches on the background only move the window.
        backgroundTouchLayer.setOnTouchListener(
                (view, event) -> dispatchTouch(onMove, tapAndSeekListener, view, event));
        addView(backgroundTouchLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A 34dp strip along the top edge whose touch listener is the move callback, so dragging
        // the top moves the window even when unlocked; its click toggles the controls.
        View handle = new View(context);
        handle.setContentDescription("拖动顶部移动小窗");
        handle.setOnClickListener(this::onDragHandleClick);
        handle.setOnTouchListener(onMove);
        LayoutParams handleParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(34), Gravity.TOP);
        addView(handle, handleParams);

        // Groups the gradients, both bars and the play button so one visibility change hides them
        // together. The seek column, lock button, resize handles, status and toast go on the root
        // so they can be shown on their own.
        controlsLayer = new FrameLayout(context);
        addView(controlsLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        View topGradient = new View(context);
        topGradient.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x99000000, Color.TRANSPARENT}));
        controlsLayer.addView(
                topGradient,
                new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(58), Gravity.TOP));

        View bottomGradient = new View(context);
        bottomGradient.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, 0xBB000000}));
        controlsLayer.addView(
                bottomGradient,
                new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(60), Gravity.BOTTOM));

        topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dpToPx(4), 0, dpToPx(6), 0);
        controlsLayer.addView(
                topBar,
                new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(34), Gravity.TOP));

        ImageButton back = createIconButton(
                PipIcons.expand,
                "展开回到播放页",
                false,
                view -> onExpand.run());
        topBar.addView(back, new LinearLayout.LayoutParams(dpToPx(34), LayoutParams.MATCH_PARENT));

        titleView = createTextView(12);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setContentDescription("拖动顶部移动小窗");
        titleView.setOnTouchListener(onMove);
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        speedView = createTextView(10);
        speedView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        speedView.setBackground(rippleBackground(0x33000000, 9));
        speedView.setContentDescription("切换播放倍速");
        speedView.setOnClickListener(this::cycleSpeed);
        LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(24));
        speedParams.setMargins(dpToPx(6), 0, dpToPx(4), 0);
        topBar.addView(speedView, speedParams);

        ImageButton close = createIconButton(
                PipIcons.close,
                "关闭小窗",
                false,
                view -> onClose.run());
        topBar.addView(close, new LinearLayout.LayoutParams(dpToPx(30), LayoutParams.MATCH_PARENT));

        playButton = createIconButton(
                PipIcons.pause,
                "暂停",
                true,
                this::onPlayPauseClick);
        playButton.setBackground(rippleBackground(0x66000000, 26));
        LayoutParams playParams = new LayoutParams(
                dpToPx(50),
                dpToPx(50),
                Gravity.CENTER);
        controlsLayer.addView(playButton, playParams);

        // Column height 80dp = two 36dp buttons plus the forward button's 8dp top margin.
        seekButtons = new LinearLayout(context);
        seekButtons.setOrientation(LinearLayout.VERTICAL);
        LayoutParams seekButtonsParams = new LayoutParams(
                dpToPx(36),
                dpToPx(80),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        seekButtonsParams.rightMargin = dpToPx(14);
        addView(seekButtons, seekButtonsParams);

        ImageButton rewindButton = createIconButton(
                PipIcons.rewind,
                "快退15秒",
                true,
                this::onRewindClick);
        seekButtons.addView(
                rewindButton,
                new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)));

        ImageButton forwardButton = createIconButton(
                PipIcons.forward,
                "快进15秒",
                true,
                this::onForwardClick);
        LinearLayout.LayoutParams forwardButtonParams =
                new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36));
        forwardButtonParams.topMargin = dpToPx(8);
        seekButtons.addView(forwardButton, forwardButtonParams);

        lockButton = createIconButton(
                PipIcons.lockOpen,
                "锁定播放器",
                true,
                this::toggleLock);
        LayoutParams lockParams = new LayoutParams(
                dpToPx(36),
                dpToPx(36),
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        lockParams.leftMargin = dpToPx(14);
        addView(lockButton, lockParams);

        bottomBar = new LinearLayout(context);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(dpToPx(27), 0, dpToPx(27), dpToPx(2));
        controlsLayer.addView(
                bottomBar,
                new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(34), Gravity.BOTTOM));

        positionView = createTimeView();
        bottomBar.addView(positionView, new LinearLayout.LayoutParams(dpToPx(47), LayoutParams.MATCH_PARENT));

        // Progress is expressed on a 0..10000 scale of the media duration.
        progressBar = new SeekBar(context);
        // Example: a 90 000 ms duration at progress 2 500 maps to 90 000 × 2 500 / 10 000 = 22 500
        // ms.
        progressBar.setMax(10_000);
        progressBar.setPadding(dpToPx(9), 0, dpToPx(9), 0);
        progressBar.setMinHeight(dpToPx(3));
        progressBar.setMaxHeight(dpToPx(3));
        progressBar.setSplitTrack(false);
        GradientDrawable progressRail = createRoundedBackground(0x55FFFFFF, 2);
        GradientDrawable bufferedFill = createRoundedBackground(0x99FFFFFF, 2);
        GradientDrawable progressFill = createRoundedBackground(0xFF3FD3A7, 2);
        // The layers are the rail, the buffered fill and the played fill; their ids tell the
        // SeekBar which layer to clip by secondary progress and which by progress. The null tint
        // lists below keep these custom colours.
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{
                progressRail,
                new ClipDrawable(bufferedFill, Gravity.LEFT, ClipDrawable.HORIZONTAL),
                new ClipDrawable(progressFill, Gravity.LEFT, ClipDrawable.HORIZONTAL)
        });
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.secondaryProgress);
        progressDrawable.setId(2, android.R.id.progress);
        progressBar.setProgressDrawable(progressDrawable);
        progressBar.setThumb(context.getDrawable(PipIcons.seekThumb));
        progressBar.setThumbTintList(null);
        progressBar.setProgressTintList(null);
        progressBar.setSecondaryProgressTintList(null);
        progressBar.setProgressBackgroundTintList(null);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        progressBar.setContentDescription("播放进度");
        bottomBar.addView(progressBar, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        durationView = createTimeView();
        bottomBar.addView(durationView, new LinearLayout.LayoutParams(dpToPx(47), LayoutParams.MATCH_PARENT));

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only previews the time under the thumb while dragging; the actual seek waits for
                // onStopTrackingTouch. Example: duration 120 000 and progress 5 000 show 01:00.
                if (fromUser && canSeek()) {
                    positionView.setText(formatTime(player.getDuration() * progress / 10_000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Captures the bound player and stops auto-hide while the finger is on the bar.
                scrubbing = true;
                seekPlayer = player;
                handler.removeCallbacks(autoHideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Commits only if no other player was bound during the drag and seeking is still
                // possible. The long duration times the int progress stays in long arithmetic.
                if (player == seekPlayer && canSeek()) {
                    player.seekTo(player.getDuration() * seekBar.getProgress() / 10_000);
                }
                scrubbing = false;
                scheduleAutoHide();
            }
        });

        // Mirrored with scaleX -1 so one icon serves both corners. It has no click listener, only
        // the resize touch callback.
        resizeLeftButton = createIconButton(PipIcons.resizeHandle, "拖动左下角调整大小", false, null);
        resizeLeftButton.setScaleX(-1);
        resizeLeftButton.setOnTouchListener(onLeftResize);
        addView(resizeLeftButton, new LayoutParams(dpToPx(28), dpToPx(32), Gravity.BOTTOM | Gravity.LEFT));

        resizeRightButton = createIconButton(PipIcons.resizeHandle, "拖动右下角调整大小", false, null);
        resizeRightButton.setOnTouchListener(onRightResize);
        addView(resizeRightButton, new LayoutParams(dpToPx(28), dpToPx(32), Gravity.BOTTOM | Gravity.RIGHT));

        statusView = createTextView(10);
        statusView.setBackground(createRoundedBackground(0x99000000, 8));
        statusView.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));
        LayoutParams statusParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // 39dp lifts the status label just above the 34dp bottom bar.
        statusParams.bottomMargin = dpToPx(39);
        addView(statusView, statusParams);
        toastView = createTextView(13);
        toastView.setSingleLine(false);
        toastView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        toastView.setBackground(createRoundedBackground(0xDD172124, 12));
        toastView.setPadding(dpToPx(18), dpToPx(12), dpToPx(18), dpToPx(12));
        toastView.setVisibility(GONE);
        addView(toastView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Sets the initial visibility and starts the idle timer before any player is bound.
        updateControlVisibility();
        scheduleAutoHide();
    }

    /**
     * Refreshes every control from the player; safe to call repeatedly. Binding a different player
     * first drops any seek or toast tied to the previous one.
     */
    void bindPlayer(Player player, String title) {
        if (this.player != player) {
            resetSeekState();
            hideToast();
            updateControlVisibility();
        }
        this.player = player;
        titleView.setText(title);
        // playWhenReady in the ended state counts as not playing, so the button offers play, which
        // togglePlayPause turns into a restart from 0.
        boolean playing = this.player != null
                && this.player.getPlayWhenReady()
                && this.player.getPlaybackState() != Player.STATE_ENDED;
        int playRes = playing ? PipIcons.pause : PipIcons.play;
        if (playIconRes != playRes) {
            playButton.setImageResource(playRes);
            playIconRes = playRes;
        }
        playButton.setContentDescription(playing ? "暂停" : "播放");
        playButton.setEnabled(this.player != null);
        float speed = this.player == null
                ? 1f
                : this.player.getPlaybackParameters().speed;
        speedView.setText(formatSpeed(speed));

        long duration = this.player == null ? 0 : this.player.getDuration();
        // Skipped while the user drags so their preview is not overwritten. Example: position 30
        // 000 of 120 000 gives progress 2 500. The min caps a position past the duration at 10
        // 000, and a non-positive duration (unknown) gives 0 instead of dividing.
        if (!scrubbing && !gestureSeeking) {
            long current = this.player == null ? 0 : this.player.getCurrentPosition();
            positionView.setText(formatTime(current));
            progressBar.setProgress(duration <= 0 ? 0 : (int) Math.min(10_000, current * 10_000 / duration));
            progressBar.setSecondaryProgress(duration <= 0
                    ? 0
                    : (int) Math.min(10_000, this.player.getBufferedPosition() * 10_000 / duration));
        }
        // With no positive duration, a live item shows the live label and anything else a
        // placeholder.
        durationView.setText(duration > 0
                ? formatTime(duration)
                : (this.player != null && this.player.isCurrentMediaItemLive() ? "直播" : "--:--"));
        // When locked or unseekable, the bar and the rewind/forward buttons are disabled, and the
        // buttons are dimmed to 35% alpha.
        progressBar.setEnabled(!locked && canSeek());
        for (int index = 0; index < seekButtons.getChildCount(); index++) {
            seekButtons.getChildAt(index).setEnabled(!locked && canSeek());
            seekButtons.getChildAt(index).setAlpha(!locked && canSeek() ? 1f : 0.35f);
        }

        boolean error = this.player != null && this.player.getPlayerError() != null;
        // A null player counts as buffering, so the loading label shows until a player is bound.
        // The error text wins over loading, and both are hidden during a drag seek, when the toast
        // is showing instead.
        boolean buffering = this.player == null || this.player.getPlaybackState() == Player.STATE_BUFFERING;
        statusView.setText(error ? "播放失败，请返回重试" : "正在加载…");
        statusView.setVisibility((error || buffering) && !gestureSeeking ? VISIBLE : GONE);
    }

    /**
     * Cancels every pending auto-hide and toast callback, abandons any seek in progress, and
     * unbinds the player.
     */
    void release() {
        handler.removeCallbacksAndMessages(null);
        resetSeekState();
        player = null;
    }

    boolean isLockEngaged() {
        return locked;
    }

    private void onBackgroundClick(View view) { toggleControls(); }

    private void onDragHandleClick(View view) { toggleControls(); }

    private void onPlayPauseClick(View view) { togglePlayPause(); }

    private void onRewindClick(View view) { seekBy(-15_000); }

    private void onForwardClick(View view) { seekBy(15_000); }

    /**
     * Checks locked on every event, so locking or unlocking mid-gesture switches where the
     * remaining events go.
     */
    private boolean dispatchTouch(
            View.OnTouchListener onMove,
            TapAndSeekListener tapAndSeekListener,
            View view,
            MotionEvent event) {
        return locked ? onMove.onTouch(view, event) : tapAndSeekListener.onTouch(view, event);
    }

    /**
     * Does nothing while a seek is in progress; the end of each seek calls scheduleAutoHide again.
     */
    private void autoHideIfIdle() {
        if (!scrubbing && !gestureSeeking) {
            controlsShown = false;
            updateControlVisibility();
        }
    }

    /**
     * Each call cancels the previous timer, so the 5 s countdown restarts. No timer is posted
     * while controls are hidden, during a seek, or when touch exploration is on, so screen-reader
     * users keep the controls visible.
     */
    private void scheduleAutoHide() {
        handler.removeCallbacks(autoHideRunnable);
        AccessibilityManager manager = (AccessibilityManager)
                getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean keepControlsForBlindUser = manager != null && manager.isTouchExplorationEnabled();
        if (controlsShown && !scrubbing && !gestureSeeking && !keepControlsForBlindUser) {
            handler.postDelayed(autoHideRunnable, 5_000);
        }
    }

    private void hideToast() {
        toastView.setVisibility(GONE);
    }

    /**
     * A durationMillis of 0 leaves the toast up until something posts or calls hideToast. The drag
     * seek relies on this: it rewrites the toast on every move and dismisses it when the gesture
     * ends.
     */
    private void showToast(String message, long durationMillis) {
        handler.removeCallbacks(hideToastRunnable);
        toastView.setText(message);
        toastView.setVisibility(VISIBLE);
        if (durationMillis > 0) {
            handler.postDelayed(hideToastRunnable, durationMillis);
        }
    }

    /**
     * Ends any tracker gesture with the same true argument that onTouch passes for abandoned
     * gestures, then clears all seek flags.
     */
    private void resetSeekState() {
        seekTracker.finishSeek(true);
        gestureSeeking = false;
        scrubbing = false;
        seekPlayer = null;
    }

    /**
     * A positive duration is required, so the 10 000-scale maths never divides by zero or an
     * unknown duration.
     */
    private boolean canSeek() {
        return player != null
                && player.isCurrentMediaItemSeekable()
                && player.getDuration() > 0;
    }

    /**
     * Feeds taps to a GestureDetector and horizontal drags to seekTracker. It returns true for
     * every event, so the layer receives the whole gesture.
     */
    private final class TapAndSeekListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector = new GestureDetector(
                getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent event) { return true; }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        toggleControls();
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        togglePlayPause();
                        return true;
                    }
                });

        TapAndSeekListener() {
            // Long press is disabled so a finger held still before dragging is not turned into a
            // long press.
            gestureDetector.setIsLongpressEnabled(false);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getActionMasked();
            // Snapshots the player, its position and the touch slop. When locked or unseekable it
            // passes 0 as the duration. It also pauses auto-hide while the finger is down.
            if (action == MotionEvent.ACTION_DOWN) {
                seekPlayer = player;
                seekTracker.startTracking(
                        event.getX(),
                        event.getY(),
                        view.getWidth(),
                        ViewConfiguration.get(getContext()).getScaledTouchSlop(),
                        player == null ? 0 : player.getCurrentPosition(),
                        canSeek() && !locked ? player.getDuration() : 0);
                handler.removeCallbacks(autoHideRunnable);
            }

            // A move drives a seek only when unlocked, with the same player as at ACTION_DOWN, and
            // when updateDrag reports a seek drag.
            if (action == MotionEvent.ACTION_MOVE
                    && !locked
                    && player == seekPlayer
                    && seekTracker.updateDrag(event.getX(), event.getY())) {
                // The first qualifying move switches to seek mode, which hides the controls
                // through updateControlVisibility.
                if (!gestureSeeking) {
                    // Cancel pending tap detection once a horizontal seek drag starts.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    gestureDetector.onTouchEvent(cancel);
                    cancel.recycle();
                    gestureSeeking = true;
                    updateControlVisibility();
                }
                // Shows target / duration, then a signed delta in whole seconds; integer division
                // truncates toward zero, so a delta of -12 500 ms shows −12.
                showToast(formatTime(seekTracker.currentPosition)
                        + " / "
                        + formatTime(player.getDuration())
                        + "\n"
                        + (seekTracker.getPositionDelta() >= 0 ? "+" : "−")
                        + Math.abs(seekTracker.getPositionDelta() / 1_000)
                        + " 秒", 0);
                positionView.setText(formatTime(seekTracker.currentPosition));
                return true;
            }

            // The gesture ends on up, cancel, or a second finger going down. Only a plain
            // ACTION_UP while unlocked with the same player leaves the tracker's target usable;
            // every other case passes true.
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN) {
                Long seekTarget = seekTracker.finishSeek(
                        action != MotionEvent.ACTION_UP
                                || locked
                                || player != seekPlayer);
                if (gestureSeeking) {
                    // Seeks only if the tracker returned a target and the media is still seekable.
                    if (seekTarget != null && canSeek()) {
                        player.seekTo(seekTarget);
                    }
                    gestureSeeking = false;
                    controlsShown = true;
                    updateControlVisibility();
                    // After a release the toast lingers 600 ms to show the final target; after a
                    // cancel it goes at once.
                    handler.postDelayed(hideToastRunnable, action == MotionEvent.ACTION_UP ? 600 : 0);
                    scheduleAutoHide();
                    // Returns before the detector, so the release ending a drag seek is not also
                    // taken as a tap.
                    return true;
                }
                // A gesture without a drag seek restarts the idle timer that ACTION_DOWN
                // cancelled.
                scheduleAutoHide();
            }
            // Every other event, including the up of a plain tap, goes to the detector for tap and
            // double-tap detection.
            gestureDetector.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Clamps the target to [0, duration]. Example: position 8 000 minus 15 000 gives -7 000, which
     * clamps to 0.
     */
    private void seekBy(long deltaMillis) {
        if (!locked && canSeek()) {
            player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + deltaMillis)));
            showToast(deltaMillis > 0 ? "快进 15 秒" : "快退 15 秒", 650);
            scheduleAutoHide();
        }
    }

    /**
     * Shows the controls and abandons any seek in progress. The lock button stays visible while
     * locked, so it is the way back out.
     */
    private void toggleLock(View view) {
        locked = !locked;
        controlsShown = true;
        resetSeekState();
        updateControlVisibility();
        showToast(locked ? "已锁定" : "已解锁", 800);
        scheduleAutoHide();
    }

    private void cycleSpeed(View view) {
        if (player == null) return;
        float speed = player.getPlaybackParameters().speed;
        // Steps 0.75 → 1 → 1.25 → 1.5 → 2 → 0.75. An off-step speed such as 1.1 moves up to the
        // next step (1.25), and anything at or above 2 wraps to 0.75.
        float next = speed < 1f
                ? 1f
                : speed < 1.25f
                ? 1.25f
                : speed < 1.5f
                ? 1.5f
                : speed < 2f ? 2f : 0.75f;
        player.setPlaybackSpeed(next);
        showToast(formatSpeed(next) + " 倍速", 900);
        scheduleAutoHide();
    }

    private void toggleControls() {
        controlsShown = !controlsShown;
        updateControlVisibility();
        scheduleAutoHide();
    }

    private void togglePlayPause() {
        if (player == null || locked) return;
        // At the end of playback the position is rewound to 0 and playback starts again.
        boolean ended = player.getPlaybackState() == Player.STATE_ENDED;
        if (ended) {
            player.seekTo(0);
        }
        // The ended state forces play after rewinding; otherwise the current playWhenReady is
        // inverted.
        player.setPlayWhenReady(ended || !player.getPlayWhenReady());
        controlsShown = true;
        updateControlVisibility();
        scheduleAutoHide();
    }

    /**
     * The controls layer and seek column need shown, unlocked and no drag seek. The lock button
     * ignores locked. The resize handles hide only while locked and dim to 0.35 when the controls
     * are hidden.
     */
    private void updateControlVisibility() {
        controlsLayer.setVisibility(controlsShown && !locked && !gestureSeeking ? VISIBLE : INVISIBLE);
        seekButtons.setVisibility(controlsShown && !locked && !gestureSeeking ? VISIBLE : INVISIBLE);
        lockButton.setVisibility(controlsShown && !gestureSeeking ? VISIBLE : INVISIBLE);
        int lockRes = locked ? PipIcons.lockClosed : PipIcons.lockOpen;
        if (lockIconRes != lockRes) {
            lockButton.setImageResource(lockRes);
            lockIconRes = lockRes;
        }
        lockButton.setContentDescription(locked ? "解除锁定" : "锁定播放器");
        resizeLeftButton.setVisibility(locked ? INVISIBLE : VISIBLE);
        resizeRightButton.setVisibility(locked ? INVISIBLE : VISIBLE);
        resizeLeftButton.setAlpha(controlsShown ? 0.85f : 0.35f);
        resizeRightButton.setAlpha(controlsShown ? 0.85f : 0.35f);
    }

    private ImageButton createIconButton(
            int iconRes,
            String description,
            boolean roundedRipple,
            View.OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(iconRes);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        // roundedRipple gives a visible dark rounded background; otherwise the background is
        // transparent and only the press ripple shows.
        button.setBackground(rippleBackground(roundedRipple ? 0x66000000 : Color.TRANSPARENT, 24));
        button.setContentDescription(description);
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        return button;
    }

    private Drawable rippleBackground(int color, int radiusDp) {
        // The drawable named mask is passed as the RippleDrawable's content layer and is drawn.
        // The white rounded shape is the ripple mask, which only bounds the ripple to the rounded
        // corners.
        GradientDrawable mask = createRoundedBackground(color, radiusDp);
        if (color != Color.TRANSPARENT) {
            mask.setStroke(dpToPx(0.5f), 0x22FFFFFF);
        }
        return new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                mask,
                createRoundedBackground(Color.WHITE, radiusDp));
    }

    private TextView createTextView(int sizeSp) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(sizeSp);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setIncludeFontPadding(false);
        // A small dark shadow keeps white text readable over bright video.
        textView.setShadowLayer(dpToPx(1), 0, dpToPx(0.5f), 0x88000000);
        return textView;
    }

    private TextView createTimeView() {
        TextView textView = createTextView(10);
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Tabular figures give every digit the same width, so time labels don't shift as they
        // count.
        textView.setFontFeatureSettings("tnum");
        return textView;
    }

    private GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dpToPx(radiusDp));
        return background;
    }

    /**
     * Rounds to the nearest pixel. Example: at density 2.75, 0.5 dp = 1.375, which rounds to 1 px.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private static String formatSpeed(float speed) {
        // Whole speeds drop the decimal: 2.0 gives "2×", while 1.25 gives "1.25×".
        int whole = (int) speed;
        return (speed == whole ? Integer.toString(whole) : Float.toString(speed)) + "×";
    }

    private static String formatTime(long milliseconds) {
        // Negative input clamps to 0. Example: 3 725 000 ms = 3 725 s gives "1:02:05", while 65
        // 000 ms gives "01:05". Locale.US keeps the digits ASCII.
        long seconds = Math.max(0, milliseconds / 1000);
        if (seconds >= 3_600) {
            return String.format(
                    Locale.US,
                    "%d:%02d:%02d",
                    seconds / 3_600,
                    seconds / 60 % 60,
                    seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
