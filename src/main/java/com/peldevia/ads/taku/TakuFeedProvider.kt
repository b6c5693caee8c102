package com.peldevia.ads.taku

import android.app.Activity
import android.util.Log
import android.view.View
import com.anythink.core.api.AdError
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.api.NativeAd
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.peldevia.ads.providers.FeedAdProvider
import com.peldevia.ads.providers.FeedRequest

/**
 * Loads a native ad for a slot and keeps it under the request's requestId until a TakuFeedViewImpl
 * with that requestId shows it. A later load for the same requestId replaces the kept ad.
 */
class TakuFeedProvider(private val reactContext: ReactApplicationContext) : FeedAdProvider {
  override fun request(activity: Activity, request: FeedRequest, callback: (Boolean, String?) -> Unit) {
    Log.d(TAG, "requestFeed slot=${request.slotId} requestId=${request.requestId}")
    TakuAdPlatform.ensureInitialized(reactContext, request.appId, request.appKey) { ok, err ->
      if (!ok) {
        callback(false, err ?: "Taku SDK not ready")
        return@ensureInitialized
      }
      lateinit var loader: ATNative
      loader = ATNative(activity, request.slotId, object : ATNativeNetworkListener {
        override fun onNativeAdLoaded() {
          val ad = loader.nativeAd
          if (ad == null) {
            callback(false, "No native ad")
            return
          }
          synchronized(lock) { ads[request.requestId] = ad }
          callback(true, null)
        }

        override fun onNativeAdLoadFail(error: AdError) {
          Log.e(TAG, "Feed load failed: ${error.code} - ${error.desc}")
          callback(false, "${error.code}:${error.desc}")
        }
      })
      // The SDK takes the wanted size in px.
      val density = activity.resources.displayMetrics.density
      loader.setLocalExtra(mapOf("key_width" to (request.adWidth * density).toInt(), "key_height" to (request.adHeight * density).toInt()))
      loader.makeAdRequest()
    }
  }

  override fun createView(reactContext: ReactContext): View = TakuFeedViewImpl(reactContext)

  companion object {
    private const val TAG = "TakuFeed"
    private val lock = Any()
    private val ads = mutableMapOf<String, NativeAd>()
    private val inUse = mutableSetOf<String>()

    /** The kept ad for this requestId, or null when there is none or another view holds it. */
    fun acquireNativeAd(requestId: String): NativeAd? = synchronized(lock) {
      if (requestId in inUse) return null
      ads[requestId]?.also { inUse.add(requestId) }
    }

    /** Hands the ad back, so the next view with this requestId can show it. */
    fun releaseNativeAd(requestId: String) {
      synchronized(lock) { inUse.remove(requestId) }
    }
  }
}
