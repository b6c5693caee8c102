/*
 * Wraps a Taku reward video ad in the RewardVideoAdProvider interface and keeps all of its state
 * changes on the main thread. load first initializes the SDK, then creates an ad and runs a load
 * tagged with a generation number and guarded by a timeout. show checks that the loaded ad has a
 * cache bound to the loaded request, then follows the presentation through SDK callbacks, a host
 * window focus listener and a lifecycle timeout. Every event goes through emitEvent, which records
 * a richer diagnostic map and sends a slimmer one to React Native. A load or show that arrives
 * while another is in progress is refused with ad_busy.
 */
package com.peldevia.ads.taku

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATSDK
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.peldevia.ads.AdEventDispatcher
import com.peldevia.ads.RewardDiagnosticStore
import com.peldevia.ads.providers.RewardAdFailure
import com.peldevia.ads.providers.RewardVideoAdProvider
import com.peldevia.ads.providers.RewardVideoRequest
import java.util.UUID

/**
 * The four function parameters carry every outside effect: ad creation, SDK initialization,
 * diagnostic recording and JS event dispatch. The secondary constructor wires in the real
 * implementations, so the rest of the class only ever calls these lambdas.
 */
internal class TakuRewardVideoProvider(
  private val createAd: (Activity, RewardVideoRequest) -> TakuRewardAd,
  private val initialize: (Activity, RewardVideoRequest, (Boolean, String?) -> Unit) -> Unit,
  private val record: (String?, String, Map<String, Any?>) -> Unit,
  private val dispatch: (String, Map<String, Any?>) -> Unit,
) : RewardVideoAdProvider {
  /**
   * Bound to the main looper; it carries the timeouts, the delayed host-return check and calls
   * reposted from other threads.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * rewardVideoAd, isLoading and showing are volatile because isShowing can be read from any
   * thread. Every write still happens on the main thread.
   */
  @Volatile private var rewardVideoAd: TakuRewardAd? = null
  private var loadedRequest: RewardVideoRequest? = null
  /**
   * Set by show and cleared before it is invoked, so the caller hears exactly once. That happens
   * either early, through finishShowCallback on reward or failure, or through finishPresentation.
   */
  private var showCallback: ((Boolean, Boolean, Int, String, RewardAdFailure?) -> Unit)? = null
  private var rewardEarned = false
  private var rewardAmount = 0
  private var rewardName = ""
  @Volatile private var isLoading = false
  @Volatile private var showing = false

  private var loadTimeout: Runnable? = null
  private var showLifecycleTimeout: Runnable? = null
  private var hostView: View? = null
  private var hostFocusListener: android.view.ViewTreeObserver.OnWindowFocusChangeListener? = null
  private var hostLostFocus = false
  private var hostReturnCheck: Runnable? = null
  /**
   * Together with presentationFailed, this gates scheduleHostReturn. A returning focus only ends
   * the show once the SDK has reported that play started or failed.
   */
  private var presentationStarted = false
  private var presentationFailed = false
  /**
   * Incremented on each fresh load. The timeout and SDK callbacks capture the value and are
   * ignored once it has moved on.
   */
  private var loadGeneration = 0L
  private var diagnosticContext: String? = null
  private var adInfo: Map<String, Any?> = emptyMap()
  private var loadStartedAt = 0L
  private var loadMs = 0L
  private var showStartedAt = 0L
  private var rewardMs: Long? = null
  private var adInstanceId = ""

  override fun isShowing(): Boolean = showing

  constructor(reactContext: ReactApplicationContext) : this(
    createAd = { activity, request -> SdkTakuRewardAd(activity, request) },
    initialize = { activity, request, callback ->
      TakuAdPlatform.ensureInitialized(
        activity,
        request.appId,
        request.appKey,
        callback = callback,
      )
    },
    record = RewardDiagnosticStore.get(reactContext)::record,
    dispatch = { type, data -> dispatchEvent(reactContext, type, data) },
  )

  /**
   * Runs inline when already on the main thread; otherwise it posts, so the action runs later and
   * out of the caller's stack.
   */
  private fun onMain(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
  }

  /**
   * Groups the SDK's string error code into a coarse category. For example, "4001" falls into
   * no_fill, and any code not listed, such as "9999", becomes other. The platform code and message
   * are kept alongside in the details.
   */
  private fun sdkFailure(error: AdError): RewardAdFailure {
    val code = error.code
    val category = when (code) {
      "1001", "2001" -> "network"
      "2036", "2037", "2038", "4001", "4005", "4008" -> "no_fill"
      "2004", "2007", "2008", "2009", "2014", "2023", "2024", "2029", "2030" -> "frequency"
      else -> "other"
    }
    return failure(
      code = error.code,
      message = error.desc,
      extra = mapOf(
        "category" to category,
        "networkErrorCode" to error.platformCode,
        "networkErrorMessage" to error.platformMSG,
        "sdkErrorDetail" to error.fullErrorInfo,
      ),
    )
  }

  /**
   * The details maps are merged left to right, so on a clashing key the timing entries override
   * adInfo and extra overrides both. showMs is null until show has set showStartedAt.
   */
  private fun failure(
    code: String,
    message: String,
    extra: Map<String, Any?> = emptyMap(),
  ): RewardAdFailure = RewardAdFailure(
    code,
    message,
    adInfo +
      mapOf(
        "loadMs" to loadMs,
        "showMs" to if (showStartedAt > 0) SystemClock.elapsedRealtime() - showStartedAt else null,
        "rewardMs" to rewardMs,
      ) +
      extra,
  )

  /**
   * The recorded map adds instance id, generation, timings and SDK version on top of adInfo and
   * data. The dispatched map carries only adInfo plus data, with data winning on a clash.
   */
  private fun emitEvent(type: String, data: Map<String, Any?>?) {
    val diagnosticData =
      adInfo +
        (data ?: emptyMap()) +
        mapOf(
          "ad_instance_id" to adInstanceId,
          "load_generation" to loadGeneration,
          "loadMs" to loadMs,
          "rewardMs" to rewardMs,
          "showMs" to if (showStartedAt > 0) SystemClock.elapsedRealtime() - showStartedAt else null,
          "sdk_version" to ATSDK.getSDKVersionName(),
        )
    record(diagnosticContext, type, diagnosticData)
    dispatch(type, adInfo + (data ?: emptyMap()))
  }

  /**
   * The code and message are repeated under native* keys, so consumers of either naming find them.
   */
  private fun emitFailure(type: String, error: RewardAdFailure) =
    emitEvent(
      type,
      error.details + mapOf(
        "code" to error.code,
        "message" to error.message,
        "nativeErrorCode" to error.code,
        "nativeErrorMessage" to error.message,
      ),
    )

  /**
   * finishLoad acts as the once-only gate. If the timeout fires after success, or success arrives
   * after a failure, only the first outcome clears the ad and calls back.
   */
  private fun failLoad(
    generation: Long,
    error: RewardAdFailure,
    callback: (Boolean, RewardAdFailure?) -> Unit,
  ) {
    if (!finishLoad(generation)) return
    emitFailure("load_fail", error)
    clearLoadedAd()
    callback(false, error)
  }

  /**
   * Returns false when no load is running or the generation is stale. Otherwise it stops loading,
   * fixes loadMs and cancels the pending load timeout.
   */
  private fun finishLoad(generation: Long): Boolean {
    if (!isLoading || loadGeneration != generation) return false
    isLoading = false
    loadMs = SystemClock.elapsedRealtime() - loadStartedAt
    loadTimeout?.let { handler.removeCallbacks(it) }
    loadTimeout = null
    return true
  }

  /**
   * Both identity and the showing flag must hold, so callbacks from a replaced ad, or arriving
   * after the show was cleared, fall through.
   */
  private fun isCurrentAd(ad: TakuRewardAd): Boolean = rewardVideoAd === ad && showing

  private fun isReady(): Boolean {
    if (isLoading || showing) return false
    val ad = rewardVideoAd
    return ad != null && ad.isAdReady()
  }

  // The diagnostic context is left out when matching a cached ad to a request.
  private fun isReadyFor(request: RewardVideoRequest): Boolean =
    isReady() && loadedRequest?.copy(diagnosticContext = null) == request.copy(diagnosticContext = null)

  /**
   * Watches the activity's decor view for window focus. Losing focus marks that the ad covered the
   * host, and regaining it schedules a check that may end the presentation.
   */
  private fun watchHostWindow(activity: Activity, ad: TakuRewardAd) {
    val host = activity.window.decorView
    hostView = host
    hostLostFocus = false
    hostFocusListener = android.view.ViewTreeObserver.OnWindowFocusChangeListener { focused ->
      if (!isCurrentAd(ad)) return@OnWindowFocusChangeListener
      if (!focused) {
        hostLostFocus = true
        // While the host is covered again, any pending return check is cancelled so it cannot end
        // the show early.
        hostReturnCheck?.let { handler.removeCallbacks(it) }
      } else if (hostLostFocus) {
        scheduleHostReturn(ad)
      }
    }
    host.viewTreeObserver?.addOnWindowFocusChangeListener(hostFocusListener)
  }

  /**
   * Does nothing if the callback was already used, which keeps the early reward or failure result
   * from firing twice.
   */
  private fun finishShowCallback(success: Boolean, rewarded: Boolean, error: RewardAdFailure?) {
    val callback = showCallback ?: return
    showCallback = null
    callback(success, rewarded, rewardAmount, rewardName, error)
  }

  /**
   * The reward values and callback are captured before clearShowingAd, which tears the state down
   * and destroys the ad. The callback is invoked last, so the caller can start a new load from it.
   * If onReward already delivered the result, the callback is null here and only the close event
   * is emitted.
   */
  private fun finishPresentation(ad: TakuRewardAd, reason: String) {
    if (!isCurrentAd(ad)) return
    emitEvent(
      "close",
      mapOf("reason" to reason, "rewarded" to rewardEarned, "rewardAmount" to rewardAmount, "rewardName" to rewardName),
    )
    val rewarded = rewardEarned
    val amount = rewardAmount
    val name = rewardName
    val callback = showCallback
    showCallback = null
    clearShowingAd(ad)
    callback?.invoke(true, rewarded, amount, name, null)
  }

  /**
   * Needs play to have started or failed. Unless allowNeverLeft is set, the host must also have
   * lost focus. For example, on a play failure with allowNeverLeft true, if the host is still
   * focused and shown one second later, the show ends with host_window_returned.
   */
  private fun scheduleHostReturn(ad: TakuRewardAd, allowNeverLeft: Boolean = false) {
    if (!presentationStarted && !presentationFailed) return
    if (!hostLostFocus && !allowNeverLeft) return
    // Each call restarts the one-second delay, so repeated focus changes cause only one check.
    hostReturnCheck?.let { handler.removeCallbacks(it) }
    val check = Runnable {
      if (!isCurrentAd(ad)) return@Runnable
      if (hostView?.hasWindowFocus() != true) return@Runnable
      if (hostView?.isShown != true) return@Runnable
      finishPresentation(ad, "host_window_returned")
    }
    hostReturnCheck = check
    handler.postDelayed(check, 1_000)
  }

  /**
   * Ignores a stale ad, so a late callback cannot tear down a newer show. The focus listener is
   * removed only if the view tree observer is still alive.
   */
  private fun clearShowingAd(ad: TakuRewardAd) {
    if (rewardVideoAd !== ad) return
    showLifecycleTimeout?.let { handler.removeCallbacks(it) }
    showLifecycleTimeout = null
    hostReturnCheck?.let { handler.removeCallbacks(it) }
    hostReturnCheck = null
    hostFocusListener?.let { hostView?.viewTreeObserver?.takeIf { observer -> observer.isAlive }?.removeOnWindowFocusChangeListener(it) }
    hostFocusListener = null
    hostView = null
    showing = false
    clearLoadedAd()
  }

  /**
   * Nulls the fields before destroying, so the state is cleared even if destroy throws. That
   * exception is only logged.
   */
  private fun clearLoadedAd() {
    val ad = rewardVideoAd
    rewardVideoAd = null
    loadedRequest = null
    try {
      ad?.destroy()
    } catch (error: Exception) {
      Log.w(TAG, "Failed to destroy reward video", error)
    }
  }

  override fun load(
    activity: Activity,
    request: RewardVideoRequest,
    callback: (Boolean, RewardAdFailure?) -> Unit,
  ) {
    // Re-enters on the main thread, so every check below sees state that only the main thread
    // writes.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { load(activity, request, callback) }
      return
    }

    Log.d(TAG, "loadRewardVideoAd slot=${request.slotId} appId=${TakuAdPlatform.cachedAppId}")

    if (showing) {
      record(request.diagnosticContext, "load_blocked", mapOf("message" to "ad_busy"))
      callback(false, RewardAdFailure("ad_busy", "Reward video is showing"))
      return
    }

    // This check comes before the isLoading check, but isReady is already false during a load. A
    // cache hit needs a ready, idle ad whose request equals this one once the diagnostic context
    // is ignored.
    if (isReadyFor(request)) {
      diagnosticContext = request.diagnosticContext
      emitEvent("cache_hit", mapOf("cache_hit" to true))
      callback(true, null)
      return
    }

    if (isLoading) {
      record(request.diagnosticContext, "load_blocked", mapOf("message" to "ad_busy"))
      callback(false, RewardAdFailure("ad_busy", "Reward video is loading"))
      return
    }

    // A fresh load drops any previous ad and resets the timings and ad info, so new diagnostics
    // don't carry values from the prior instance.
    clearLoadedAd()
    diagnosticContext = request.diagnosticContext
    adInstanceId = UUID.randomUUID().toString()
    isLoading = true
    loadStartedAt = SystemClock.elapsedRealtime()
    loadMs = 0L
    showStartedAt = 0L
    rewardMs = null
    adInfo = emptyMap()
    val generation = ++loadGeneration
    emitEvent("load_start", null)

    // After LOAD_TIMEOUT_MS the load fails with timeout, unless finishLoad already ran for this
    // generation.
    loadTimeout = Runnable {
      failLoad(generation, failure("timeout", "Reward video load timed out"), callback)
    }.also { handler.postDelayed(it, LOAD_TIMEOUT_MS) }

    try {
      initialize(activity, request) { initialized, errorMessage ->
        onMain {
          // The initialize callback may arrive after a timeout or a newer load. In that case the
          // generation check drops it.
          if (!isLoading || generation != loadGeneration) return@onMain
          if (!initialized) {
            failLoad(generation, failure("init_failed", errorMessage ?: "Taku SDK not ready"), callback)
            return@onMain
          }
          loadInternal(activity, request, generation, callback)
        }
      }
    } catch (error: Exception) {
      // Covers initialize throwing synchronously, before any callback.
      failLoad(generation, failure("init_failed", error.message ?: "Taku SDK not ready"), callback)
    }
  }

  private fun loadInternal(
    activity: Activity,
    request: RewardVideoRequest,
    generation: Long,
    callback: (Boolean, RewardAdFailure?) -> Unit,
  ) {
    // Captured so that ignored-callback records name this load's context and instance, even after
    // a newer load has replaced the fields.
    val callbackContext = request.diagnosticContext
    val callbackInstanceId = adInstanceId
    Log.d(
      TAG,
      "Loading reward video: " +
        "slot=${request.slotId}, userId=${!request.userId.isBlank()}, " +
        "customData=${!request.customData.isBlank()}",
    )

    try {
      val ad = createAd(activity, request)
      // Stored before load starts, so a failure or timeout can destroy this ad through
      // clearLoadedAd.
      rewardVideoAd = ad
      loadedRequest = request
      ad.load(object : ATRewardVideoListener {
        override fun onRewardedVideoAdLoaded() = onMain {
          if (!finishLoad(generation)) {
            record(
              callbackContext,
              "callback_ignored",
              mapOf("reason" to "load_success_stale", "ad_instance_id" to callbackInstanceId, "load_generation" to generation),
            )
            return@onMain
          }
          Log.i(TAG, "Reward video loaded (slot=${request.slotId})")
          // Assigned again because a failure path may have cleared the fields. This is only
          // reached while the generation is still current.
          rewardVideoAd = ad
          loadedRequest = request
          emitEvent("load_success", null)
          callback(true, null)
        }

        override fun onRewardedVideoAdFailed(error: AdError) = onMain {
          // The stale check happens here so the ignored callback is recorded; failLoad repeats it
          // through finishLoad.
          if (!isLoading || generation != loadGeneration) {
            record(
              callbackContext,
              "callback_ignored",
              mapOf("reason" to "load_fail_stale", "ad_instance_id" to callbackInstanceId, "load_generation" to generation),
            )
            return@onMain
          }
          Log.e(TAG, "Reward video load failed: ${error.code} - ${error.desc}")
          failLoad(generation, sdkFailure(error), callback)
        }

        override fun onRewardedVideoAdPlayStart(info: ATAdInfo) = onMain {
          if (!isCurrentAd(ad)) {
            record(callbackContext, "callback_ignored", mapOf("reason" to "onRewardedVideoAdPlayStart", "ad_instance_id" to callbackInstanceId, "load_generation" to generation))
            return@onMain
          }
          // Later events and failures of this show carry this ad info.
          adInfo = toMap(info)
          presentationStarted = true
          Log.i(TAG, "Reward video show start")
          emitEvent("show", toMap(info))
        }

        override fun onRewardedVideoAdPlayEnd(info: ATAdInfo) = onMain {
          if (!isCurrentAd(ad)) {
            record(callbackContext, "callback_ignored", mapOf("reason" to "onRewardedVideoAdPlayEnd", "ad_instance_id" to callbackInstanceId, "load_generation" to generation))
            return@onMain
          }
          Log.i(TAG, "Reward video completed")
          emitEvent("video_complete", toMap(info))
        }

        override fun onRewardedVideoAdPlayFailed(error: AdError, info: ATAdInfo) = onMain {
          if (!isCurrentAd(ad)) {
            record(callbackContext, "callback_ignored", mapOf("reason" to "onRewardedVideoAdPlayFailed", "ad_instance_id" to callbackInstanceId, "load_generation" to generation))
            return@onMain
          }
          Log.e(TAG, "Reward video play failed: ${error.code} - ${error.desc}")
          adInfo = toMap(info)
          presentationFailed = true
          val sdkError = sdkFailure(error)
          emitFailure("video_error", sdkError)
          finishShowCallback(false, false, sdkError)
          // A play failure may never take the host out of focus, so the return check is allowed
          // without a prior focus loss.
          scheduleHostReturn(ad, allowNeverLeft = true)
        }

        override fun onReward(info: ATAdInfo) = onMain {
          if (!isCurrentAd(ad)) {
            record(callbackContext, "callback_ignored", mapOf("reason" to "onReward", "ad_instance_id" to callbackInstanceId, "load_generation" to generation))
            return@onMain
          }
          rewardEarned = true
          rewardMs = SystemClock.elapsedRealtime() - showStartedAt
          adInfo = toMap(info)
          // The amount and name are fixed values and do not come from the ATAdInfo.
          rewardAmount = 1
          rewardName = "reward"
          emitEvent("reward_arrived", mapOf("rewardAmount" to rewardAmount, "rewardName" to rewardName))
          // The presentation itself is finished later, on close or when the host window returns.
          finishShowCallback(true, true, null)
        }

        // Unlike the other callbacks, a stale click is dropped without being recorded.
        override fun onRewardedVideoAdPlayClicked(info: ATAdInfo) = onMain {
          if (!isCurrentAd(ad)) return@onMain
          emitEvent("click", toMap(info))
        }

        override fun onRewardedVideoAdClosed(info: ATAdInfo) = onMain {
          if (!isCurrentAd(ad)) {
            record(callbackContext, "callback_ignored", mapOf("reason" to "onRewardedVideoAdClosed", "ad_instance_id" to callbackInstanceId, "load_generation" to generation))
            return@onMain
          }
          Log.i(TAG, "Reward video closed")
          adInfo = toMap(info)
          finishPresentation(ad, "sdk_close")
        }
      })
    } catch (error: Exception) {
      Log.e(TAG, "Failed to load reward video", error)
      failLoad(generation, failure("exception", error.message ?: "Load failed"), callback)
    }
  }

  override fun show(
    activity: Activity,
    callback: (Boolean, Boolean, Int, String, RewardAdFailure?) -> Unit,
  ) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      handler.post { show(activity, callback) }
      return
    }

    // showCallback is also checked, because after an early result it is null while showing may
    // still be true.
    if (isLoading || showing || showCallback != null) {
      callback(false, false, 0, "", RewardAdFailure("ad_busy", "Reward video is loading or showing"))
      return
    }

    val ad = rewardVideoAd
    // An ad that is missing or no longer ready is cleared, so the next load starts fresh instead
    // of hitting the cache.
    if (ad == null || !ad.isAdReady()) {
      clearLoadedAd()
      emitEvent("show_blocked", mapOf("code" to "not_ready", "ready" to false))
      callback(false, false, 0, "", RewardAdFailure("not_ready", "Reward video not ready"))
      return
    }

    val loadedIdentity = loadedRequest
    // Picks the first cache bound to the request the ad was loaded with. If the lookup throws, or
    // none matches, the show is blocked with ssv_binding_mismatch and the ad is cleared.
    val cache = try {
      ad.caches().firstOrNull { cache ->
        loadedIdentity != null && cache.belongsTo(loadedIdentity)
      }
    } catch (error: Exception) {
      Log.w(TAG, "Unable to inspect reward video cache", error)
      null
    }
    if (cache == null) {
      val failure = failure(
        "ssv_binding_mismatch",
        "Reward video order binding could not be verified",
      )
      emitFailure("show_blocked", failure)
      clearLoadedAd()
      callback(false, false, 0, "", failure)
      return
    }

    emitEvent(
      "show_requested",
      mapOf(
        "activity_available" to !activity.isFinishing,
        "window_focused" to activity.hasWindowFocus(),
        "ready" to true,
      ),
    )

    // Per-show state is reset here and not in load, so a cached ad shown twice starts each show
    // with no reward.
    showing = true
    showStartedAt = SystemClock.elapsedRealtime()
    rewardEarned = false
    rewardAmount = 0
    rewardName = ""
    presentationStarted = false
    presentationFailed = false
    showCallback = callback
    watchHostWindow(activity, ad)
    // After SHOW_LIFECYCLE_TIMEOUT_MS the caller gets a failure, but the show stays active until
    // the host-return check or a close ends it.
    showLifecycleTimeout = Runnable {
      if (!isCurrentAd(ad)) return@Runnable
      Log.e(TAG, "Reward video show lifecycle timed out")
      presentationFailed = true
      val error = failure("lifecycle_timeout", "Reward video show timed out")
      emitFailure("lifecycle_timeout", error)
      finishShowCallback(false, false, error)
      scheduleHostReturn(ad, allowNeverLeft = true)
    }.also { handler.postDelayed(it, SHOW_LIFECYCLE_TIMEOUT_MS) }

    try {
      // The matched cache is shown, not the ad itself, which keeps the show on the verified
      // binding.
      cache.show(activity)
    } catch (error: Exception) {
      Log.e(TAG, "Failed to show reward video", error)
      presentationFailed = true
      val showFailure = failure("exception", error.message ?: "Show failed")
      emitFailure("video_error", showFailure)
      finishShowCallback(false, false, showFailure)
      scheduleHostReturn(ad, allowNeverLeft = true)
    }
  }

  /**
   * These four fields make up the adInfo that is merged into events and failure details.
   */
  private fun toMap(info: ATAdInfo): Map<String, Any?> = mapOf(
    "price" to info.ecpm,
    "networkFirmId" to info.networkFirmId,
    "adsourceId" to info.adsourceId,
    "networkPlacementId" to info.networkPlacementId,
  )

  private companion object {
    private const val LOAD_TIMEOUT_MS = 45_000L
    private const val SHOW_LIFECYCLE_TIMEOUT_MS = 120_000L
    private const val TAG = "TakuRewardVideo"

    // Strings are cut to 1024 characters. Long values become doubles because WritableMap has no
    // long setter; for example, a loadMs of 1234L is sent as 1234.0. Null values are left out, and
    // any other type is sent as its toString.
    private fun dispatchEvent(
      reactContext: ReactApplicationContext,
      type: String,
      data: Map<String, Any?>,
    ) {
      val params: WritableMap = Arguments.createMap().apply {
        putString("type", type)
        for ((key, value) in data) {
          when (value) {
            is String -> putString(key, value.take(1024))
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            is Double -> putDouble(key, value)
            is Long -> putDouble(key, value.toDouble())
            null -> Unit
            else -> putString(key, value.toString())
          }
        }
      }
      AdEventDispatcher.sendDeviceEvent(reactContext, "RewardVideoAdEvent", params)
    }
  }
}
