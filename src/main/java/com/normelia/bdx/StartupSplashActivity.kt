/*
 * Shows a splash screen while the React host starts, then hands off to MainActivity with the
 * caller's intent. onCreate picks a splash delay, posts a timeout at that delay and a fallback at
 * 2800 ms, and, if no React context exists yet, listens for one and starts the host. The timeout,
 * the React listener and onResume all go through launchIfReady. The fallback, and onResume after
 * 2800 ms, launch without the React check, and the launched flag allows only one hand-off.
 */
package com.normelia.bdx

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier
import ui.SplashIds
import ui.SplashLayouts
import ui.TabletDetector

open class StartupSplashActivity : Activity() {
  private val handler = Handler(Looper.getMainLooper())

  private lateinit var reactHost: ReactHost
  private var reactListener: ReactInstanceEventListener? = null

  private var startTimeMillis = 0L
  private var reactReady = false
  /**
   * Set before the hand-off so later timers, listener callbacks or resumes cannot start
   * MainActivity a second time.
   */
  private var launched = false
  /**
   * Launches happen only while resumed, and a launch skipped while paused is retried from
   * onResume.
   */
  private var resumed = false
  private var startupDomain: String? = null
  /**
   * Minimum splash time: 1050 ms when React was already up at creation, otherwise 1400 ms.
   */
  private var splashDelayMillis = 1400L

  private val timeoutRunnable = Runnable {
    onTimeout()
  }
  private val fallbackRunnable = Runnable {
    onResumeFallback()
  }

  private fun applyInsetsListener() {
    val content = findViewById<ViewGroup>(android.R.id.content)!!
    val target = content.getChildAt(0)

    // Layouts containing the splash root view are left alone; only other layouts get their first
    // child padded.
    if (findViewById<View?>(SplashIds.splashRoot) != null) {
      return
    }

    // Captured once, outside the listener, so repeated inset dispatches add insets to the original
    // values instead of piling up.
    val paddingLeft = target.paddingLeft
    val paddingTop = target.paddingTop
    val paddingRight = target.paddingRight
    val paddingBottom = target.paddingBottom

    // Keep the original padding and add the system bar / cutout insets on top of it.
    ViewCompat.setOnApplyWindowInsetsListener(target) { view, insets ->
      val safeInsets = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
      )
      view.setPadding(
        paddingLeft + safeInsets.left,
        paddingTop + safeInsets.top,
        paddingRight + safeInsets.right,
        paddingBottom + safeInsets.bottom,
      )
      insets
    }
    ViewCompat.requestApplyInsets(target)
  }

  private fun loadStartupDomain() {
    // Any failure reading the stored value becomes null, which falls through to the default
    // domain.
    val stored = runCatching {
      AsyncLocalStorageUtil.getItemImpl(
        ReactDatabaseSupplier.getInstance(applicationContext).get(),
        "tvapp:official-site-domain",
      )
    }.getOrNull()

    val domain = normalizeDomain(stored) ?: "official-site.example"
    startupDomain = domain
    findViewById<TextView?>(SplashIds.domainLabel)?.apply {
      text = domain
      visibility = View.VISIBLE
    }
  }

  private fun normalizeDomain(rawDomain: String?): String? {
    val trimmed = rawDomain?.trim()?.ifEmpty { null } ?: return null
    val normalized = when {
      trimmed.startsWith("//") -> "https:$trimmed"
      trimmed.startsWith("http://", ignoreCase = true) ||
        trimmed.startsWith("https://", ignoreCase = true) -> trimmed
      else -> "https://$trimmed"
    }

    val uri = runCatching { Uri.parse(normalized) }.getOrNull() ?: return null
    if (!uri.scheme.equals("http", true) && !uri.scheme.equals("https", true)) return null
    val host = uri.host?.trim()?.ifEmpty { null } ?: return null
    return host.take(80)
  }

  private fun onTimeout() {
    launchIfReady()
  }

  private fun launchMainActivity() {
    if (launched || isFinishing || isDestroyed) {
      return
    }

    launched = true
    detachReactListener()
    handler.removeCallbacks(timeoutRunnable)
    handler.removeCallbacks(fallbackRunnable)

    // Forwards action, data, extras and clip data so MainActivity receives the same launch
    // request.
    val sourceIntent = intent
    val targetIntent = Intent(this, MainActivity::class.java).apply {
      action = sourceIntent.action
      data = sourceIntent.data
      sourceIntent.extras?.let { putExtras(it) }
      clipData = sourceIntent.clipData
      // Pass on only the URI grant flags and suppress the transition animation.
      flags = (sourceIntent.flags and (
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
          Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
      )) or Intent.FLAG_ACTIVITY_NO_ANIMATION
      putExtra(EXTRA_STARTUP_DOMAIN, startupDomain)
    }

    startActivity(
      targetIntent,
      ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle(),
    )
    // Finishing drops the splash from the back stack, and zero animations keep the switch unseen.
    finish()
    overridePendingTransition(0, 0)
  }

  private fun launchIfReady() {
    // Whichever condition is met last triggers the launch. Example: if React becomes ready at 600
    // ms, this returns early on the delay check, and the 1400 ms timeout then launches.
    if (!resumed || !reactReady) {
      return
    }

    val elapsed = SystemClock.uptimeMillis() - startTimeMillis
    if (elapsed < splashDelayMillis) {
      return
    }

    launchMainActivity()
  }

  private fun detachReactListener() {
    reactListener?.let(reactHost::removeReactInstanceEventListener)
    reactListener = null
  }

  private fun onResumeFallback() {
    // At 2800 ms this launches without waiting for React; if paused, onResume repeats the check.
    if (resumed) {
      launchMainActivity()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    TabletDetector.configure(this)

    startTimeMillis = SystemClock.uptimeMillis()
    reactHost = (application as MainApplication).obtainReactHost()
    reactReady = reactHost.currentReactContext != null
    splashDelayMillis = if (reactReady) 1050L else 1400L

    // Draws behind transparent system bars with dark icons; the insets listener keeps content
    // clear of them.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isStatusBarContrastEnforced = false
      window.isNavigationBarContrastEnforced = false
    }
    WindowCompat.getInsetsController(window, window.decorView).apply {
      isAppearanceLightStatusBars = true
      isAppearanceLightNavigationBars = true
    }

    setContentView(SplashLayouts.splash)
    loadStartupDomain()
    applyInsetsListener()
    // Upper bound for the splash, regardless of React readiness.
    handler.postDelayed(fallbackRunnable, 2800L)
    handler.postDelayed(timeoutRunnable, splashDelayMillis)

    // React already existed, so the posted timeout alone leads to the launch.
    if (reactReady) {
      return
    }

    reactListener = object : ReactInstanceEventListener {
      override fun onReactContextInitialized(context: ReactContext) {
        reactReady = true
        detachReactListener()
        launchIfReady()
      }
    }
    reactListener?.let(reactHost::addReactInstanceEventListener)

    // Rechecks after registering, covering a context created between the first check and the
    // listener being added.
    if (reactHost.currentReactContext != null) {
      reactReady = true
      detachReactListener()
      launchIfReady()
      return
    }
    // If starting the host throws, a second fallback at the splash delay is posted and the
    // exception is rethrown from onCreate.
    runCatching {
      reactHost.start()
    }.onFailure {
      handler.postDelayed(fallbackRunnable, splashDelayMillis)
    }.getOrThrow()
  }

  override fun onDestroy() {
    detachReactListener()
    handler.removeCallbacks(timeoutRunnable)
    handler.removeCallbacks(fallbackRunnable)
    super.onDestroy()
  }

  override fun onPause() {
    resumed = false
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    resumed = true
    // Covers a fallback that ran while paused and did nothing; once 2800 ms have passed, resuming
    // launches at once.
    val elapsed = SystemClock.uptimeMillis() - startTimeMillis
    if (elapsed >= 2800L) {
      launchMainActivity()
      return
    }
    launchIfReady()
  }

  companion object {
    internal const val EXTRA_STARTUP_DOMAIN = "com.normelia.bdx.extra.STARTUP_DOMAIN"
  }
}
