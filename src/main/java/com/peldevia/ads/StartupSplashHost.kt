/*
 * Covers an activity's window with startup artwork and gives one ad a container inside that cover,
 * under a deadline. install attaches the host to the decor view and starts a 5,500 ms timer.
 * beginAd may shorten that timer and hands out the container, and confirmAdShown cancels the timer
 * once the ad is visible. Every exit goes through close, which acts only once, runs the ad's abort
 * callback and tears the view down. Calls are expected on the main thread, where the timer also
 * runs.
 */
package com.peldevia.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Owns every startup-related native view for its current window.
 */
internal class StartupSplashHost private constructor(activity: Activity) : FrameLayout(activity) {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Measured from construction, so install's timer and any later beginAd share this upper bound.
   */
  private var deadline = SystemClock.uptimeMillis() + MAX_WAIT_MS
  private var claimed = false
  private var shown = false
  private var closed = false
  private var abortAd: (() -> Unit)? = null
  private val timeout = Runnable {
    close("show_deadline")
  }

  private fun scheduleDeadline() {
    handler.removeCallbacks(timeout)
    // Removing the callback first keeps a single pending timeout, and a deadline already past
    // posts with zero delay.
    handler.postDelayed(timeout, maxOf(0L, deadline - SystemClock.uptimeMillis()))
  }

  /** One-shot handoff of an ad container; returns null once claimed, closed or detached. */
  fun beginAd(timeoutMs: Long, onAbort: () -> Unit): FrameLayout? {
    if (closed || claimed || !isAttachedToWindow) return null
    // The deadline can only be shortened, never extended past the install-time one.
    deadline = minOf(deadline, SystemClock.uptimeMillis() + timeoutMs)
    // With install at t=0 and this call at t=1,000 with timeoutMs 3,000, the deadline becomes
    // 4,000; a timeoutMs of 0 or less closes the host here.
    if (SystemClock.uptimeMillis() >= deadline) {
      close("expired_before_show")
      return null
    }
    claimed = true
    abortAd = onAbort
    scheduleDeadline()
    return FrameLayout(context).also {
      addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
      Log.d(TAG, "ad container attached; remaining=${deadline - SystemClock.uptimeMillis()}ms")
    }
  }

  fun close(reason: String) = close(reason, removeFromParent = true)

  private fun close(reason: String, removeFromParent: Boolean) {
    if (closed) return
    closed = true
    handler.removeCallbacks(timeout)
    val abort = abortAd
    abortAd = null
    try {
      // abortAd is cleared before the call and removal sits in finally, so a throwing callback
      // still leaves the view removed and cannot run twice.
      abort?.invoke()
    } finally {
      if (removeFromParent) (parent as? ViewGroup)?.removeView(this)
      removeAllViews()
      Log.d(TAG, "closed: $reason")
    }
  }

  fun confirmAdShown(): Boolean {
    if (closed || !claimed || !isAttachedToWindow) return false
    // Once the ad has shown, the deadline no longer applies and repeat calls return true.
    if (!shown && SystemClock.uptimeMillis() >= deadline) {
      close("late_onAdShow")
      return false
    }
    shown = true
    handler.removeCallbacks(timeout)
    Log.d(TAG, "onAdShow; holding window host until ad closes")
    return true
  }

  override fun onDetachedFromWindow() {
    // The view is already being detached, so only its children and the timer are cleared, not its
    // place in the parent.
    close("window_detached", removeFromParent = false)
    super.onDetachedFromWindow()
  }

  companion object {
    private const val TAG = "StartupSplash"
    private const val MAX_WAIT_MS = 5_500L
    private const val VIEW_TAG = "gugugu_native_startup_host"

    fun find(activity: Activity): StartupSplashHost? =
      activity.window.decorView.findViewWithTag(VIEW_TAG)

    fun install(activity: Activity, artwork: View): StartupSplashHost {
      // An existing host on this window is returned unchanged, and the new artwork is not added.
      find(activity)?.let { return it }
      val root = activity.window.decorView as ViewGroup
      val host = StartupSplashHost(activity)
        .apply {
          tag = VIEW_TAG
          // A very high elevation, in pixels, keeps the cover drawn above sibling views. Being
          // clickable and focusable, it takes touches meant for views beneath.
          elevation = activity.resources.displayMetrics.density * 1_000f
          isClickable = true
          isFocusable = true
        }
      host.addView(artwork, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
      root.addView(host, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      host.scheduleDeadline()
      Log.d(TAG, "installed on window decor")
      return host
    }
  }
}
