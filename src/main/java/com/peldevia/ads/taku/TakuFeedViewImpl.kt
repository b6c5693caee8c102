/*
 * Shows, inside a React Native view, a native feed ad that TakuFeedProvider already holds under a
 * request id. Setters store trimmed props, and setting the slot id, request id or width, or
 * attaching to a window, retries maybeAttachFromCache. When that acquires an ad, showNativeAd
 * renders it into a child ATNativeView. A layout listener then pushes the pixel size to the React
 * UI manager and emits it in dp. Every event goes to onFeedEvent on eventTargetId, or on the
 * view's own id while that is unset, and detaching releases the ad and clears the children.
 */
package com.peldevia.ads.taku

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.anythink.core.api.ATAdInfo
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.nativead.api.ATNativePrepareExInfo
import com.anythink.nativead.api.ATNativeView
import com.anythink.nativead.api.NativeAd
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerModule
import com.peldevia.ads.AdEventDispatcher
import com.peldevia.ads.AdsEventTarget
import com.peldevia.ads.AdsFeedConfigurable

class TakuFeedViewImpl(private val reactContext: ReactContext) : FrameLayout(reactContext), AdsFeedConfigurable, AdsEventTarget {

  private var slotId: String? = null
  private var requestId: String? = null
  /**
   * The id that nativeAd was acquired under. It is compared with requestId so the same ad is not
   * acquired twice, and it is the key used to release the ad.
   */
  private var requestedRequestId: String? = null
  private var appId: String? = null
  private var appKey: String? = null
  /**
   * In dp. A zero or negative value stops any ad from being acquired.
   */
  private var adWidth: Int = 375
  private var adHeight: Int = 0
  /**
   * The React tag that receives events and size updates. -1 means unset, and the view's own id is
   * used instead.
   */
  private var eventTargetId: Int = -1

  private var nativeAdView: ATNativeView? = null
  private var nativeAd: NativeAd? = null
  private var nativeWidthPx: Int = 0
  /**
   * The last laid-out size in px, kept so it can be sent again once an event target is set after
   * layout.
   */
  private var lastMeasuredWidthPx: Int = 0
  private var lastMeasuredHeightPx: Int = 0

  override fun setSlotId(value: String?) {
    slotId = value?.trim()
    maybeAttachFromCache()
  }

  override fun setRequestId(value: String?) {
    requestId = value?.trim()
    maybeAttachFromCache()
  }

  override fun setAdWidth(value: Int) {
    adWidth = value
    maybeAttachFromCache()
  }

  override fun setAdHeight(value: Int) {
    adHeight = value
  }

  override fun setAppId(value: String?) {
    appId = value?.trim()
  }

  override fun setAppKey(value: String?) {
    appKey = value?.trim()
  }

  override fun setEventTargetId(viewId: Int) {
    eventTargetId = viewId
    // If layout already ran before the target was known, this replays the stored size to the new
    // target.
    emitPendingSizeIfAvailable()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    maybeAttachFromCache()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Hands the held ad back to the provider under the id it was acquired with; cleanup then
    // clears nativeAd, so a later reattach acquires again.
    if (nativeAd != null) requestedRequestId?.let { TakuFeedProvider.releaseNativeAd(it) }
    cleanup()
  }

  private fun cleanup() {
    nativeAd = null
    nativeAdView = null
    removeAllViews()
  }

  private fun resolveInitialHeight(): Int {
    return if (adHeight > 0) dpToPx(adHeight) else dpToPx(400)
  }

  /**
   * Truncates the result, e.g. 375 dp at density 2.75 gives 1031.25, which becomes 1031 px.
   */
  private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  /**
   * Truncates as well: 1031 px / 2.75 = 374.9, reported as 374. A reported dp can therefore be one
   * below the prop.
   */
  private fun pxToDp(px: Int): Int = (px / resources.displayMetrics.density).toInt()

  /**
   * Acquires only when the view is attached, the request id is non-blank and the width is
   * positive. Calling again with the same id while an ad is held returns early, so repeated prop
   * updates do nothing.
   */
  private fun maybeAttachFromCache() {
    if (!isAttachedToWindow) return
    val id = requestId?.takeIf { it.isNotBlank() } ?: return
    if (adWidth <= 0) return
    if (nativeAd != null && requestedRequestId == id) return
    // Another id: hand back the ad held under the previous one first.
    if (nativeAd != null) requestedRequestId?.let { TakuFeedProvider.releaseNativeAd(it); cleanup() }
    // This is set before acquiring. On a miss it keeps the new id while nativeAd stays null, so
    // detach releases nothing and the next call tries again.
    requestedRequestId = id
    val ad = TakuFeedProvider.acquireNativeAd(id)
    if (ad == null) {
      // No retry is scheduled here. Only a later prop change or reattach calls acquire again.
      emitEvent("load_fail", "not_ready")
      return
    }
    nativeAd = ad
    emitEvent("load_success", null)
    showNativeAd(ad)
  }

  private fun showNativeAd(ad: NativeAd) {
    val view = ATNativeView(context)
    nativeAdView = view
    ad.setNativeEventListener(object : ATNativeEventListener {
      override fun onAdImpressed(nativeAdView: ATNativeAdView, adInfo: ATAdInfo) {
        // emitEvent keeps only String, Int, Double and Boolean extras. A value of any other type
        // is silently dropped.
        emitEvent("show", null, mapOf("ecpm" to adInfo.ecpm, "sdkName" to adInfo.networkFirmId))
      }

      override fun onAdClicked(nativeAdView: ATNativeAdView, adInfo: ATAdInfo) {
        emitEvent("click", null)
      }

      override fun onAdVideoStart(nativeAdView: ATNativeAdView) {}
      override fun onAdVideoEnd(nativeAdView: ATNativeAdView) {}
      override fun onAdVideoProgress(nativeAdView: ATNativeAdView, progress: Int) {}
    })
    // The ad is rendered into the container first, and prepare is then called on that same view
    // with default extra info.
    ad.renderAdContainer(view, null)
    ad.prepare(view, ATNativePrepareExInfo())
    // Drops any previous child before the new ad view is added.
    removeAllViews()
    requestLayout()

    (view.parent as? ViewGroup)?.removeView(view)
    nativeWidthPx = dpToPx(adWidth)
    // Width is adWidth converted to px when positive, otherwise it matches the parent. Height
    // always matches the parent.
    val lp = LayoutParams(if (nativeWidthPx > 0) nativeWidthPx else LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    view.layoutParams = lp
    addView(view, lp)
    // Report the rendered size whenever the native view is laid out.
    view.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
      val w = right - left
      val h = bottom - top
      // Zero-sized layouts are ignored, so no size of 0 is ever reported.
      if (w > 0 && h > 0) {
        emitSizeIfAvailable(w, h)
      }
    }
    requestLayout()
  }

  private fun emitSizeIfAvailable(widthPx: Int, heightPx: Int) {
    if (widthPx <= 0 || heightPx <= 0) return
    lastMeasuredWidthPx = widthPx
    lastMeasuredHeightPx = heightPx
    // Resizes the React node to the ad's real pixel size before announcing it in dp.
    updateReactSize(widthPx, heightPx)
    emitEvent(
      "size",
      null,
      mapOf(
        "width" to pxToDp(widthPx),
        "height" to pxToDp(heightPx)
      )
    )
  }

  private fun emitPendingSizeIfAvailable() {
    if (eventTargetId <= 0) return
    if (lastMeasuredWidthPx <= 0 || lastMeasuredHeightPx <= 0) return
    updateReactSize(lastMeasuredWidthPx, lastMeasuredHeightPx)
    emitEvent(
      "size",
      null,
      mapOf(
        "width" to pxToDp(lastMeasuredWidthPx),
        "height" to pxToDp(lastMeasuredHeightPx)
      )
    )
  }

  private fun updateReactSize(widthPx: Int, heightPx: Int) {
    // Falls back to the view's own id. If neither is positive, no update is made.
    val tag = if (eventTargetId > 0) eventTargetId else id
    if (tag > 0) {
      reactContext.getNativeModule(UIManagerModule::class.java)?.updateNodeSize(tag, widthPx, heightPx)
    }
  }

  /**
   * Builds the event as type, an optional message, and extras of the four supported types. Null
   * extras and other types are skipped.
   */
  private fun emitEvent(type: String, message: String?, extra: Map<String, Any?>? = null) {
    val params = Arguments.createMap().apply {
      putString("type", type)
      message?.let { putString("message", it) }
      extra?.forEach { (key, value) ->
        when (value) {
          is String -> putString(key, value)
          is Int -> putInt(key, value)
          is Double -> putDouble(key, value)
          is Boolean -> putBoolean(key, value)
          else -> {}
        }
      }
    }
    val target = if (eventTargetId > 0) eventTargetId else id
    AdEventDispatcher.sendViewEvent(reactContext, target, "onFeedEvent", params)
  }
}
