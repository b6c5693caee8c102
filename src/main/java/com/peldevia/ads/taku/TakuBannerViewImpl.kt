package com.peldevia.ads.taku

import android.view.ViewGroup
import android.widget.FrameLayout
import com.anythink.banner.api.ATBannerListener
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.peldevia.ads.AdEventDispatcher
import com.peldevia.ads.AdsEventTarget
import com.peldevia.ads.AdsFeedConfigurable

/**
 * React native view that shows the banner kept under its requestId and reports load, show and
 * click through onFeedEvent. The banner was sized and loaded by TakuBannerProvider, so slotId, appId,
 * appKey and adHeight are not needed here.
 */
class TakuBannerViewImpl(private val reactContext: ReactContext) : FrameLayout(reactContext), AdsFeedConfigurable, AdsEventTarget {
  private var requestId: String? = null
  private var adWidth: Int = 0
  private var eventTargetId: Int = -1
  private var heldRequestId: String? = null

  override fun setSlotId(value: String?) {}

  override fun setRequestId(value: String?) {
    requestId = value?.trim()
    maybeAttachFromCache()
  }

  override fun setAdWidth(value: Int) {
    adWidth = value
    maybeAttachFromCache()
  }

  override fun setAdHeight(value: Int) {}

  override fun setAppId(value: String?) {}

  override fun setAppKey(value: String?) {}

  override fun setEventTargetId(viewId: Int) {
    eventTargetId = viewId
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    maybeAttachFromCache()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    releaseHeldBanner()
  }

  /** Hands back the banner under the id it was taken with. */
  private fun releaseHeldBanner() {
    heldRequestId?.let { TakuBannerProvider.releaseBannerAd(it) }
    heldRequestId = null
    removeAllViews()
  }

  /**
   * Props may arrive in any order; the banner is attached once the view is on a window with a
   * requestId and a positive width. The same id is skipped only while its banner is held; another
   * id hands the held banner back first.
   */
  private fun maybeAttachFromCache() {
    if (!isAttachedToWindow) return
    val id = requestId?.takeIf { it.isNotBlank() } ?: return
    if (adWidth <= 0) return
    if (heldRequestId == id) return
    releaseHeldBanner()
    val ad = TakuBannerProvider.acquireBannerAd(id)
    if (ad == null) {
      emitEvent("load_fail", "not_ready")
      return
    }
    heldRequestId = id
    ad.setBannerAdListener(object : ATBannerListener {
      override fun onBannerLoaded() {}
      override fun onBannerFailed(error: AdError) {}

      override fun onBannerClicked(adInfo: ATAdInfo) {
        emitEvent("click", null)
      }

      override fun onBannerShow(adInfo: ATAdInfo) {
        emitEvent("show", null)
      }
    })
    emitEvent("load_success", null)
    (ad.parent as? ViewGroup)?.removeView(ad)
    addView(ad)
  }

  private fun emitEvent(type: String, message: String?) {
    val params = Arguments.createMap().apply {
      putString("type", type)
      message?.let { putString("message", it) }
    }
    val target = if (eventTargetId > 0) eventTargetId else id
    AdEventDispatcher.sendViewEvent(reactContext, target, "onFeedEvent", params)
  }
}
