/*
 * Interstitial contract: preload takes no callback, load reports a result, then show; isReady and
 * isLoading expose the provider's state.
 */
package com.peldevia.ads.providers

import android.app.Activity

interface InterstitialAdProvider {
  fun preload(activity: Activity, request: InterstitialRequest)
  fun load(activity: Activity, request: InterstitialRequest, callback: (success: Boolean, error: String?) -> Unit)
  fun show(activity: Activity, callback: (success: Boolean, error: String?) -> Unit)
  fun isReady(): Boolean
  fun isLoading(): Boolean
}
