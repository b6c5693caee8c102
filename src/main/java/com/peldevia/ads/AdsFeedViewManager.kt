/*
 * Registers the AdsFeedView component, whose views come from the default platform's feed provider,
 * with AdsViewManager's props and events.
 */
package com.peldevia.ads

import android.view.View
import com.facebook.react.uimanager.ThemedReactContext

class AdsFeedViewManager : AdsViewManager() {
  override fun getName(): String = "AdsFeedView"

  override fun createAdView(platform: AdPlatform, reactContext: ThemedReactContext): View? {
    return platform.feedProvider.createView(reactContext)
  }
}
