/*
 * Exposes ad operations to JavaScript as promise-based methods. Each call checks its options,
 * picks an AdPlatform through AdsProviderRegistry, and passes the request and a callback to that
 * platform's splash, banner, feed, interstitial or reward-video provider. The callback settles the
 * promise. Validation failures either reject or resolve with the success/code/message map built by
 * requestResult; banner, feed and splash requests use the map form. Methods that take no options
 * always use the registry's default provider.
 */
package com.peldevia.ads

import android.app.Activity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.peldevia.ads.providers.BannerRequest
import com.peldevia.ads.providers.FeedRequest
import com.peldevia.ads.providers.InterstitialRequest
import com.peldevia.ads.providers.RewardVideoRequest

class ReactNativeAdsModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Gives the registry this context up front, so it can resolve one later even for calls that pass
   * a different ReactContext.
   */
  init {
    AdsProviderRegistry.setReactContext(reactContext)
  }

  override fun getName(): String {
    return "ReactNativeAdsModule"
  }

  override fun getConstants(): Map<String, Any> {
    return mapOf("startupSplashVersion" to 2)
  }
  /**
   * The provider key comes from options.provider; null options or a missing key select the
   * registry's default provider.
   */
  private fun platform(options: ReadableMap?): AdPlatform {
    return AdsProviderRegistry.getPlatform(options?.getString("provider"), reactContext)
  }
  /**
   * Rejects the promise itself when no activity is attached, so callers only return on null and
   * must not settle it again.
   */
  private fun currentActivity(promise: Promise): Activity? {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "Activity not available")
    }
    return activity
  }
  private fun buildInterstitialRequest(
    options: ReadableMap?,
    promise: Promise
  ): InterstitialRequest? {
    // Blank strings count as missing, so "" or "  " fails the same way as an absent key.
    val slotId = options?.getString("slotId")?.takeIf { it.isNotBlank() }
    if (slotId == null) {
      promise.reject("E_MISSING_SLOT_ID", "slotId is required")
      return null
    }
    return InterstitialRequest(
      appId = options?.getString("appId"),
      appKey = options?.getString("appKey"),
      slotId = slotId
    )
  }
  private fun buildRewardRequest(
    options: ReadableMap?,
    promise: Promise
  ): RewardVideoRequest? {
    val slotId = options?.getString("slotId")?.takeIf { it.isNotBlank() }
    if (slotId == null) {
      promise.reject("E_MISSING_SLOT_ID", "slotId is required")
      return null
    }
    // A reward load needs both userId and customData to be non-blank; if either is missing it
    // fails with one shared error code.
    val userId = options?.getString("userId")?.takeIf { it.isNotBlank() }
    val customData = options?.getString("customData")?.takeIf { it.isNotBlank() }
    if (userId == null || customData == null) {
      promise.reject("E_MISSING_REWARD_DATA", "userId and customData are required")
      return null
    }
    // diagnosticContext is not truncated: a value longer than 8192 characters becomes null, and
    // the request is built without it.
    return RewardVideoRequest(
      appId = options?.getString("appId"),
      appKey = options?.getString("appKey"),
      slotId = slotId,
      userId = userId,
      customData = customData,
      diagnosticContext = options?.getString("diagnosticContext")?.takeIf { it.length <= 8192 }
    )
  }
  /**
   * Unlike the interstitial and reward builders, failures here resolve the promise with success
   * false and a code instead of rejecting.
   */
  private fun buildBannerRequest(options: ReadableMap?, promise: Promise): BannerRequest? {
    val slotId = options?.getString("slotId")?.takeIf { it.isNotBlank() }
    if (slotId == null) {
      promise.resolve(requestResult(false, "E_MISSING_SLOT_ID", "slotId is required"))
      return null
    }
    val requestId = options?.getString("requestId")?.takeIf { it.isNotBlank() }
    if (requestId == null) {
      promise.resolve(requestResult(false, "E_MISSING_REQUEST_ID", "requestId is required"))
      return null
    }
    // Absent keys become 0. A width of 0 or less fails below, but a height of 0 is passed through
    // unchanged.
    val adWidth = if (options?.hasKey("adWidth") == true) {
      options.getInt("adWidth")
    } else {
      0
    }
    val adHeight = if (options?.hasKey("adHeight") == true) {
      options.getInt("adHeight")
    } else {
      0
    }
    // For example, options {slotId:"a", requestId:"r", adHeight:50} give adWidth 0 and resolve
    // with E_MISSING_AD_WIDTH.
    if (adWidth <= 0) {
      promise.resolve(requestResult(false, "E_MISSING_AD_WIDTH", "adWidth is required"))
      return null
    }
    return BannerRequest(
      appId = options?.getString("appId"),
      appKey = options?.getString("appKey"),
      requestId = requestId,
      slotId = slotId,
      adWidth = adWidth,
      adHeight = adHeight
    )
  }
  /**
   * Same checks and error codes as buildBannerRequest, but it produces a FeedRequest.
   */
  private fun buildFeedRequest(options: ReadableMap?, promise: Promise): FeedRequest? {
    val slotId = options?.getString("slotId")?.takeIf { it.isNotBlank() }
    if (slotId == null) {
      promise.resolve(requestResult(false, "E_MISSING_SLOT_ID", "slotId is required"))
      return null
    }
    val requestId = options?.getString("requestId")?.takeIf { it.isNotBlank() }
    if (requestId == null) {
      promise.resolve(requestResult(false, "E_MISSING_REQUEST_ID", "requestId is required"))
      return null
    }
    val adWidth = if (options?.hasKey("adWidth") == true) {
      options.getInt("adWidth")
    } else {
      0
    }
    val adHeight = if (options?.hasKey("adHeight") == true) {
      options.getInt("adHeight")
    } else {
      0
    }
    if (adWidth <= 0) {
      promise.resolve(requestResult(false, "E_MISSING_AD_WIDTH", "adWidth is required"))
      return null
    }
    return FeedRequest(
      appId = options?.getString("appId"),
      appKey = options?.getString("appKey"),
      requestId = requestId,
      slotId = slotId,
      adWidth = adWidth,
      adHeight = adHeight
    )
  }
  /**
   * Builds the map JavaScript receives from request-style calls. The code and message keys are
   * left out when null, so a success result holds only success true.
   */
  private fun requestResult(success: Boolean, code: String?, message: String?): ReadableMap {
    val result = Arguments.createMap()
    result.putBoolean("success", success)
    if (code != null) result.putString("code", code)
    if (message != null) result.putString("message", message)
    return result
  }
  @ReactMethod
  fun hasPreloadedSplashAd(promise: Promise) {
    // platform(null) always means the default provider's cached instance, so a splash preloaded
    // under another provider name is not seen here.
    promise.resolve(platform(null).splashProvider.hasPreloaded())
  }
  @ReactMethod
  fun initAds(options: ReadableMap?, promise: Promise) {
    // The platform gets the raw options and settles the promise itself.
    platform(options).init(reactContext, options, promise)
  }

  @ReactMethod
  fun discardSplashAd(options: ReadableMap?, promise: Promise) {
    val requestId = options?.getString("requestId")?.takeIf { it.isNotBlank() }
    if (requestId == null) {
      promise.reject("E_MISSING_REQUEST_ID", "requestId is required")
      return
    }
    platform(options).splashProvider.discard(requestId)
    // Resolves as soon as discard returns; the provider reports no result here.
    promise.resolve(null)
  }

  @ReactMethod
  fun appendRewardDiagnostic(event: String, promise: Promise) {
    // Diagnostic calls go straight to the RewardDiagnosticStore for this context, and the store
    // settles the promise.
    RewardDiagnosticStore.get(reactContext).append(event, promise)
  }

  @ReactMethod
  fun readRewardDiagnostics(promise: Promise) {
    RewardDiagnosticStore.get(reactContext).read(promise)
  }

  @ReactMethod
  fun ackRewardDiagnostics(ids: String, promise: Promise) {
    RewardDiagnosticStore.get(reactContext).acknowledge(ids, promise)
  }

  @ReactMethod
  fun dismissStartupSplash(promise: Promise) {
    val activity = reactContext.currentActivity
    // Having no activity is not treated as an error here: the promise resolves instead of
    // rejecting.
    if (activity == null) {
      promise.resolve(null)
      return
    }

    // Finding and closing the host runs on the UI thread; any exception there becomes an
    // E_DISMISS_STARTUP_SPLASH rejection.
    activity.runOnUiThread {
      try {
        val host = StartupSplashHost.find(activity)
        // If no host is found, nothing is closed and the promise still resolves.
        host?.close("js_decision_finished")
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("E_DISMISS_STARTUP_SPLASH", error.message, error)
      }
    }
  }

  @ReactMethod
  fun isSplashAdPreloading(promise: Promise) {
    promise.resolve(platform(null).splashProvider.isPreloading())
  }

  @ReactMethod
  fun preloadSplashAd(options: ReadableMap?, promise: Promise) {
    // The activity is checked before slotId, so with no activity the rejection is E_NO_ACTIVITY
    // even when slotId is also missing.
    val activity = currentActivity(promise) ?: return
    val slotId = options?.getString("slotId")?.takeIf { it.isNotBlank() }
    if (slotId == null) {
      promise.reject("E_MISSING_SLOT_ID", "slotId is required")
      return
    }
    val appId = options?.getString("appId")
    val appKey = options?.getString("appKey")
    // fetchDelay and supportDeepLink are passed as null when absent; no default is applied here.
    val fetchDelay = if (options?.hasKey("fetchDelay") == true) options.getInt("fetchDelay") else null
    val supportDeepLink = if (options?.hasKey("supportDeepLink") == true) options.getBoolean("supportDeepLink") else null
    // The fifth argument, which carries requestId in requestSplashAd, is null for a preload.
    platform(options).splashProvider.preload(
      activity,
      appId,
      appKey,
      slotId,
      null,
      fetchDelay,
      supportDeepLink
    ) { ok, error ->
      if (ok) {
        promise.resolve(null)
      } else {
        promise.reject("E_PRELOAD_FAILED", error ?: "Splash preload failed")
      }
    }
  }

  @ReactMethod
  fun requestSplashAd(options: ReadableMap?, promise: Promise) {
    // Only the no-activity case rejects here. Missing fields and a failed request resolve with
    // success false.
    val activity = currentActivity(promise) ?: return
    val slotId = options?.getString("slotId")?.takeIf { it.isNotBlank() }
    if (slotId == null) {
      promise.resolve(requestResult(false, "E_MISSING_SLOT_ID", "slotId is required"))
      return
    }
    val requestId = options?.getString("requestId")?.takeIf { it.isNotBlank() }
    if (requestId == null) {
      promise.resolve(requestResult(false, "E_MISSING_REQUEST_ID", "requestId is required"))
      return
    }
    val appId = options?.getString("appId")
    val appKey = options?.getString("appKey")
    val fetchDelay = if (options?.hasKey("fetchDelay") == true) options.getInt("fetchDelay") else null
    val supportDeepLink = if (options?.hasKey("supportDeepLink") == true) options.getBoolean("supportDeepLink") else null
    platform(options).splashProvider.request(
      activity,
      appId,
      appKey,
      slotId,
      requestId,
      fetchDelay,
      supportDeepLink
    ) { ok, error ->
      if (ok) {
        promise.resolve(requestResult(true, null, null))
      } else {
        promise.resolve(requestResult(false, "E_REQUEST_FAILED", error ?: "Splash request failed"))
      }
    }
  }

  @ReactMethod
  fun showSplashAd(options: ReadableMap?, promise: Promise) {
    val activity = currentActivity(promise) ?: return
    val requestId = options?.getString("requestId")?.takeIf { it.isNotBlank() }
    if (requestId == null) {
      promise.reject("E_MISSING_REQUEST_ID", "requestId is required")
      return
    }
    // Forwarded as null when the key is absent.
    val showTimeoutMs =
      if (options?.hasKey("showTimeoutMs") == true) options.getInt("showTimeoutMs") else null
    platform(options).splashProvider.show(activity, requestId, showTimeoutMs) { ok, error ->
      if (ok) {
        promise.resolve(null)
      } else {
        promise.reject("E_SHOW_FAILED", error ?: "Failed to show splash ad")
      }
    }
  }

  @ReactMethod
  fun requestBannerAd(options: ReadableMap?, promise: Promise) {
    val activity = currentActivity(promise) ?: return
    val request = buildBannerRequest(options, promise) ?: return
    // A failed banner load still resolves, with code E_REQUEST_FAILED and the provider's message
    // or a fixed fallback.
    platform(options).bannerProvider.request(activity, request) { ok, error ->
      if (ok) {
        promise.resolve(requestResult(true, null, null))
      } else {
        promise.resolve(requestResult(false, "E_REQUEST_FAILED", error ?: "Banner request failed"))
      }
    }
  }

  @ReactMethod
  fun requestFeedAd(options: ReadableMap?, promise: Promise) {
    val activity = currentActivity(promise) ?: return
    val request = buildFeedRequest(options, promise) ?: return
    platform(options).feedProvider.request(activity, request) { ok, error ->
      if (ok) {
        promise.resolve(requestResult(true, null, null))
      } else {
        promise.resolve(requestResult(false, "E_REQUEST_FAILED", error ?: "Feed request failed"))
      }
    }
  }

  @ReactMethod
  fun isInterstitialAdReady(promise: Promise) {
    promise.resolve(platform(null).interstitialProvider.isReady())
  }

  @ReactMethod
  fun isInterstitialAdLoading(promise: Promise) {
    promise.resolve(platform(null).interstitialProvider.isLoading())
  }

  @ReactMethod
  fun preloadInterstitialAd(options: ReadableMap?, promise: Promise) {
    // Uses buildInterstitialRequest, so a missing slotId rejects instead of resolving a result
    // map.
    val activity = currentActivity(promise) ?: return
    val request = buildInterstitialRequest(options, promise) ?: return
    platform(options).interstitialProvider.preload(activity, request)
    // Resolves as soon as preload returns. Unlike loadInterstitialAd, no success or failure of the
    // load reaches this promise.
    promise.resolve(null)
  }

  @ReactMethod
  fun loadInterstitialAd(options: ReadableMap?, promise: Promise) {
    val activity = currentActivity(promise) ?: return
    val request = buildInterstitialRequest(options, promise) ?: return
    platform(options).interstitialProvider.load(activity, request) { ok, error ->
      if (ok) {
        promise.resolve(null)
      } else {
        promise.reject("E_LOAD_FAILED", error ?: "Failed to load interstitial")
      }
    }
  }

  @ReactMethod
  fun showInterstitialAd(promise: Promise) {
    val activity = currentActivity(promise) ?: return
    // Uses the default provider's instance, so an ad loaded under another provider name is not
    // shown by this call.
    platform(null).interstitialProvider.show(activity) { ok, error ->
      if (ok) {
        promise.resolve(null)
      } else {
        promise.reject("E_SHOW_FAILED", error ?: "Failed to show interstitial")
      }
    }
  }

  @ReactMethod
  fun isRewardVideoAdShowing(promise: Promise) {
    promise.resolve(platform(null).rewardVideoProvider.isShowing())
  }

  @ReactMethod
  fun loadRewardVideoAd(options: ReadableMap?, promise: Promise) {
    val activity = currentActivity(promise) ?: return
    val request = buildRewardRequest(options, promise) ?: return
    platform(options).rewardVideoProvider.load(activity, request) { ok, error ->
      if (ok) {
        promise.resolve(null)
      } else {
        // The rejection carries error.toMap() as user info, giving JavaScript the provider's error
        // details, or an empty map when error is null.
        promise.reject("E_LOAD_FAILED", error?.message ?: "Failed to load reward video", error?.toMap() ?: Arguments.createMap())
      }
    }
  }

  @ReactMethod
  fun showRewardVideoAd(promise: Promise) {
    val activity = currentActivity(promise) ?: return
    // On success, the reward flag, amount and name from the callback are packed into the resolved
    // map under rewarded, rewardAmount and rewardName.
    platform(null).rewardVideoProvider.show(activity) { ok, rewarded, amount, name, error ->
      if (ok) {
        val result = Arguments.createMap()
        result.putBoolean("rewarded", rewarded)
        result.putInt("rewardAmount", amount)
        result.putString("rewardName", name)
        promise.resolve(result)
      } else {
        promise.reject("E_SHOW_FAILED", error?.message ?: "Failed to show reward video", error?.toMap() ?: Arguments.createMap())
      }
    }
  }
}
