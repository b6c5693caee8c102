package com.peldevia.ads.taku

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.anythink.banner.api.ATBannerListener
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.peldevia.ads.providers.BannerAdProvider
import com.peldevia.ads.providers.BannerRequest

/**
 * Loads a banner for a slot and keeps it under the request's requestId until a TakuBannerViewImpl
 * with that requestId shows it. A later load for the same requestId replaces the kept banner.
 */
class TakuBannerProvider(private val reactContext: ReactApplicationContext) : BannerAdProvider {
  override fun request(activity: Activity, request: BannerRequest, callback: (Boolean, String?) -> Unit) {
    Log.d(TAG, "requestBanner slot=${request.slotId} requestId=${request.requestId}")
    TakuAdPlatform.ensureInitialized(reactContext, request.appId, request.appKey) { ok, err ->
      if (!ok) {
        callback(false, err ?: "Taku SDK not ready")
        return@ensureInitialized
      }
      val density = activity.resources.displayMetrics.density
      val banner = ATBannerView(activity)
      banner.setPlacementId(request.slotId)
      // An adHeight of 0 leaves the height to the banner.
      banner.layoutParams = FrameLayout.LayoutParams(
        (request.adWidth * density).toInt(),
        if (request.adHeight > 0) (request.adHeight * density).toInt() else FrameLayout.LayoutParams.WRAP_CONTENT
      )
      banner.setBannerAdListener(object : ATBannerListener {
        override fun onBannerLoaded() {
          synchronized(lock) { banners[request.requestId] = banner }
          callback(true, null)
        }

        override fun onBannerFailed(error: AdError) {
          Log.e(TAG, "Banner load failed: ${error.code} - ${error.desc}")
          callback(false, "${error.code}:${error.desc}")
        }

        override fun onBannerClicked(adInfo: ATAdInfo) {}
        override fun onBannerShow(adInfo: ATAdInfo) {}
      })
      banner.loadAd()
    }
  }

  override fun createView(reactContext: ReactContext): View = TakuBannerViewImpl(reactContext)

  companion object {
    private const val TAG = "TakuBanner"
    private val lock = Any()
    private val banners = mutableMapOf<String, ATBannerView>()
    private val inUse = mutableSetOf<String>()

    /** The kept banner for this requestId, or null when there is none or another view holds it. */
    fun acquireBannerAd(requestId: String): ATBannerView? = synchronized(lock) {
      if (requestId in inUse) return null
      banners[requestId]?.also { inUse.add(requestId) }
    }

    /** Hands the banner back, so the next view with this requestId can show it. */
    fun releaseBannerAd(requestId: String) {
      synchronized(lock) { inUse.remove(requestId) }
    }
  }
}
