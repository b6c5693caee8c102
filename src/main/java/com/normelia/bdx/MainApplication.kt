/*
 * Diagnostics start in onCreate. The React host is built only on the first getReactHost or
 * obtainReactHost call and is reused after that.
 */
package com.normelia.bdx

import android.app.Application
import app.diagnostics.AppDiagnostics
import app.diagnostics.DiagnosticsPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.peldevia.ads.ReactNativeAdsPackage
import com.peldevia.securitybridge.SecurityBridgePackage
import com.peldevia.dlna.DlnaReactPackage
import com.peldevia.pip.PipReactPackage

/** Creates the React host once, with every package of the app. */
class MainApplication : Application(), ReactApplication {
  /**
   * by lazy is synchronized by default, so concurrent first calls still build only one host.
   */
  private val host: ReactHost by lazy { ReactHost(this, packages()) }

  /**
   * The host receives the packages in this order.
   */
  private fun packages(): List<ReactPackage> = listOf(
    AppPackage(),
    ReactNativeAdsPackage(),
    DiagnosticsPackage(),
    SecurityBridgePackage(),
    DlnaReactPackage(),
    PipReactPackage(),
  )

  override fun onCreate() {
    super.onCreate()
    AppDiagnostics.init(this)
  }

  fun obtainReactHost(): ReactHost = host

  override fun getReactHost(): ReactHost = obtainReactHost()
}
