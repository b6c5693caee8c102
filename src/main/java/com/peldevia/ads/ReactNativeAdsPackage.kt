/*
 * Registers the ads module and the banner and feed view managers with React Native. Both factory
 * methods first hand the context to AdsProviderRegistry, so it is cached whichever one React
 * Native calls first.
 */
package com.peldevia.ads

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactNativeAdsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    AdsProviderRegistry.setReactContext(reactContext)
    return listOf(ReactNativeAdsModule(reactContext))
  }

  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> {
    AdsProviderRegistry.setReactContext(reactContext)
    return listOf(
      AdsBannerViewManager(),
      AdsFeedViewManager()
    )
  }
}
