/*
 * Exposes the Taku ad providers to React Native and runs one SDK initialization shared by its
 * callers. init rejects blank or missing credentials, stores them through configure, then calls
 * ensureInitialized, which falls back to the stored values when its arguments are null. Callers
 * arriving during an init queue in pendingCallbacks, and only the first posts the init work to the
 * main thread. After success, later callers are answered at once; after failure, both flags reset
 * so the next call retries.
 */
package com.peldevia.ads.taku

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.anythink.core.api.ATSDK
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.peldevia.ads.AdPlatform
import com.peldevia.ads.providers.BannerAdProvider
import com.peldevia.ads.providers.FeedAdProvider
import com.peldevia.ads.providers.InterstitialAdProvider
import com.peldevia.ads.providers.RewardVideoAdProvider
import com.peldevia.ads.providers.SplashAdProvider
import java.util.concurrent.CopyOnWriteArrayList

class TakuAdPlatform(private val reactContext: ReactApplicationContext) : AdPlatform {
  override fun getName(): String = "taku"

  /**
   * Each provider is created once per platform object, and its getter returns that same instance.
   */
  private val splashProviderImpl = TakuSplashProvider()
  private val bannerProviderImpl = TakuBannerProvider(reactContext)
  private val feedProviderImpl = TakuFeedProvider(reactContext)
  private val rewardProviderImpl = TakuRewardVideoProvider(reactContext)
  private val interstitialProviderImpl = TakuInterstitialProvider()

  override fun getSplashProvider(): SplashAdProvider = splashProviderImpl
  override fun getBannerProvider(): BannerAdProvider = bannerProviderImpl
  override fun getFeedProvider(): FeedAdProvider = feedProviderImpl
  override fun getRewardVideoProvider(): RewardVideoAdProvider = rewardProviderImpl
  override fun getInterstitialProvider(): InterstitialAdProvider = interstitialProviderImpl

  override fun init(context: ReactApplicationContext, options: ReadableMap?, promise: Promise) {
    // Blank values count as missing.
    val appId = options?.getString("appId")?.takeIf { it.isNotBlank() }
    val appKey = options?.getString("appKey")?.takeIf { it.isNotBlank() }
    // The hasKey and isNull checks guard the boolean read; debug defaults to false.
    val debug = options?.takeIf { it.hasKey("debug") && !it.isNull("debug") }?.getBoolean("debug") ?: false
    if (appId == null || appKey == null) {
      promise.reject("E_MISSING_PARAMS", "appId/appKey are required")
      return
    }
    // Credentials are stored even if this init then fails, so later argument-less
    // ensureInitialized calls reuse them.
    configure(appId, appKey, debug)
    ensureInitialized(context, appId, appKey, debug) { ok, error ->
      if (ok) {
        promise.resolve(null)
      } else {
        promise.reject("E_INIT_FAILED", error ?: "Taku init failed")
      }
    }
  }

  companion object {
    var cachedAppId: String? = null
      private set
    var cachedAppKey: String? = null
      private set
    private var defaultDebug: Boolean = false
    /**
     * These flags are written on the main thread inside the posted block and read from callers'
     * threads.
     */
    @Volatile private var isInitializing = false
    @Volatile private var isInitialized = false
    private val handler = Handler(Looper.getMainLooper())
    // Callbacks waiting for the SDK initialization that is currently running.
    private val pendingCallbacks = CopyOnWriteArrayList<(Boolean, String?) -> Unit>()

    fun configure(appId: String?, appKey: String?, debug: Boolean = false) {
      cachedAppId = appId
      cachedAppKey = appKey
      defaultDebug = debug
    }

    /**
     * The list is copied and the copied callbacks removed before any runs; one queued after the
     * copy waits for the next init. A callback that throws does not stop the rest from being called.
     */
    private fun resolvePending(success: Boolean, error: String?) {
      val callbacks = pendingCallbacks.toList()
      pendingCallbacks.removeAll(callbacks)
      callbacks.forEach { cb ->
        try {
          cb(success, error)
        } catch (_: Exception) { }
      }
    }

    fun ensureInitialized(
      context: Context,
      appIdParam: String? = null,
      appKeyParam: String? = null,
      debugParam: Boolean? = null,
      callback: (success: Boolean, error: String?) -> Unit
    ) {
      // Explicit arguments win. For example, ensureInitialized(ctx) with no ids uses cachedAppId
      // and cachedAppKey.
      val appId = appIdParam ?: cachedAppId
      val appKey = appKeyParam ?: cachedAppKey
      val debug = debugParam ?: defaultDebug
      // With no usable credentials, the callback fails synchronously without being queued.
      if (appId.isNullOrBlank() || appKey.isNullOrBlank()) {
        Log.e(TAG, "Missing appId/appKey, appId=$appId appKey=$appKey")
        callback(false, "appId/appKey are required")
        return
      }

      if (isInitialized) {
        callback(true, null)
        return
      }

      // The callback is queued before the isInitializing check, so a caller arriving mid-init is
      // answered by that init.
      pendingCallbacks.add(callback)
      if (isInitializing) return
      isInitializing = true
      // The SDK calls run later on the main looper, and this method returns immediately.
      handler.post {
        try {
          Log.i(TAG, "Initializing Taku SDK (appId=$appId)")
          ATSDK.setNetworkLogDebug(debug)
          // The SDK receives the application context rather than the caller's context, which may
          // be an Activity.
          ATSDK.init(context.applicationContext, appId, appKey)
          ATSDK.start()
          // The flags are updated before resolvePending, so a callback that calls
          // ensureInitialized again gets an immediate success.
          isInitialized = true
          isInitializing = false
          resolvePending(true, null)
        } catch (e: Exception) {
          Log.e(TAG, "Taku SDK init failed", e)
          // Clearing both flags lets the next ensureInitialized start a fresh attempt.
          isInitializing = false
          isInitialized = false
          resolvePending(false, e.message ?: "Taku init failed")
        }
      }
    }

    private const val TAG = "TakuAdsManager"
  }
}
