/*
 * Registers the AdsBannerView component, whose views come from the default platform's banner
 * provider, with the props and events of AdsViewManager.
 */
package com.peldevia.ads

import android.view.View
import com.facebook.react.uimanager.ThemedReactContext

class AdsBannerViewManager : AdsViewManager() {
  override fun getName(): String = "AdsBannerView"

  override fun createAdView(platform: AdPlatform, reactContext: ThemedReactContext): View? {
    return platform.bannerProvider.createView(reactContext)
  }
}
