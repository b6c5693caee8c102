package com.normelia.bdx

import android.app.Application
import app.diagnostics.AppDiagnostics
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.peldevia.pip.PipReactPackage

/** Creates the React host once, with every package of the app. */
class MainApplication : Application(), ReactApplication {
  private val host: ReactHost by lazy { ReactHost(this, packages()) }

  private fun packages(): List<ReactPackage> = listOf(
    AppPackage(),
    PipReactPackage(),
  )

  override fun onCreate() {
    super.onCreate()
    AppDiagnostics.init(this)
  }

  fun obtainReactHost(): ReactHost = host

  override fun getReactHost(): ReactHost = obtainReactHost()
}
