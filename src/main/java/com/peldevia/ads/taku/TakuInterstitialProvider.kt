/*
 * Loads and shows an interstitial ad for one provider instance, once
 * TakuAdPlatform.ensureInitialized reports success. Both load and preload go to loadInternal,
 * which refuses to start while a load is running. It creates a fresh ATInterstitial and keeps it
 * only when that ad reports it has loaded. The loading and ready flags are updated from the
 * listener callbacks, and closing drops the held ad if it is still the one that was shown.
 */
package com.peldevia.ads.taku

import android.app.Activity
import android.util.Log
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.peldevia.ads.providers.InterstitialAdProvider
import com.peldevia.ads.providers.InterstitialRequest

class TakuInterstitialProvider : InterstitialAdProvider {
  companion object {
    private const val TAG = "TakuInterstitial"
  }

  private var interstitial: ATInterstitial? = null
  /**
   * Blocks overlapping loads. ready is set on load, and cleared on failure or when the ad shows.
   */
  private var loading = false
  private var ready = false

  override fun load(activity: Activity, request: InterstitialRequest, callback: (Boolean, String?) -> Unit) {
    Log.d(TAG, "loadInterstitial slot=${request.slotId}")
    TakuAdPlatform.ensureInitialized(activity) { ok, err ->
      if (ok) {
        loadInternal(activity, request.slotId, callback)
      } else {
        callback(false, err ?: "Taku SDK not ready")
      }
    }
  }

  override fun isReady(): Boolean {
    // Requires both the SDK's readiness and the flag, so this reports false once the ad has shown,
    // even if the SDK still says ready.
    return interstitial?.isAdReady() == true && ready
  }

  override fun show(activity: Activity, callback: (Boolean, String?) -> Unit) {
    // Checks only the SDK's readiness, not the ready flag.
    if (interstitial?.isAdReady() != true) {
      callback(false, "Interstitial not ready")
      return
    }
    try {
      interstitial?.show(activity)
      // Success here means show was called without throwing, not that the ad was actually
      // displayed.
      callback(true, null)
    } catch (e: Exception) {
      Log.e(TAG, "Failed to show interstitial", e)
      callback(false, e.message ?: "Show failed")
      interstitial = null
    }
  }

  override fun isLoading(): Boolean = loading

  override fun preload(activity: Activity, request: InterstitialRequest) {
    Log.d(TAG, "preloadInterstitial slot=${request.slotId}")
    TakuAdPlatform.ensureInitialized(activity) { ok, _ ->
      if (ok) loadInternal(activity, request.slotId, null)
    }
  }

  private fun loadInternal(activity: Activity, slotId: String, callback: ((Boolean, String?) -> Unit)?) {
    if (loading) {
      // A preload that is still running also causes a caller's load to be rejected here.
      callback?.invoke(false, "Interstitial loading")
      return
    }
    loading = true
    ready = false

    // Each load builds a new instance. The previous one stays in interstitial until this one
    // loads, and can still be shown meanwhile.
    val ad = ATInterstitial(activity, slotId)
    ad.setAdListener(object : ATInterstitialListener {
      override fun onInterstitialAdLoaded() {
        Log.i(TAG, "Interstitial loaded")
        loading = false
        ready = true
        interstitial = ad
        callback?.invoke(true, null)
      }

      override fun onInterstitialAdLoadFail(error: AdError) {
        Log.e(TAG, "Interstitial load failed: ${error.code} - ${error.desc}")
        loading = false
        ready = false
        // A failed load leaves any previously loaded interstitial in place.
        callback?.invoke(false, error.desc)
      }

      override fun onInterstitialAdClicked(adInfo: ATAdInfo) {
        Log.d(TAG, "Interstitial clicked")
      }

      override fun onInterstitialAdShow(adInfo: ATAdInfo) {
        Log.d(TAG, "Interstitial show")
        ready = false
      }

      override fun onInterstitialAdClose(adInfo: ATAdInfo) {
        Log.d(TAG, "Interstitial closed")
        // After closing, show fails until a new load completes; an ad loaded while this one was
        // on screen stays.
        if (interstitial === ad) interstitial = null
      }

      override fun onInterstitialAdVideoStart(adInfo: ATAdInfo) {}

      override fun onInterstitialAdVideoEnd(adInfo: ATAdInfo) {}

      override fun onInterstitialAdVideoError(error: AdError) {
        Log.e(TAG, "Interstitial video error: ${error.code} - ${error.desc}")
      }
    })
    ad.load()
  }
}
