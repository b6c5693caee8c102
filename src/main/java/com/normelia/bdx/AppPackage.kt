/*
 * Supplies React Native with six native modules, all built from the one context passed in, and
 * with no view managers.
 */
package com.normelia.bdx

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.normelia.bdx.download.DownloadEngineModule
import com.soldaza.voice.VoiceRecorderModule

/** Registers the app's own native modules that have no package of their own; no view managers. */
class AppPackage : ReactPackage {
  /**
   * New module instances are built on each call, and all of them share the reactContext passed in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
    DownloadEngineModule(reactContext),
    DownloadServiceModule(reactContext),
    MemoryPressureModule(reactContext),
    NotificationRouteModule(reactContext),
    RuleHttpModule(reactContext),
    VoiceRecorderModule(reactContext),
  )

  /**
   * An empty list is valid; React Native then gets no native views from this package.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = ArrayList()
}
