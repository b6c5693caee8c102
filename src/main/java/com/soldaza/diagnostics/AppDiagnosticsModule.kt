/*
 * Exposes AppDiagnostics to JS under the name "AppDiagnostics": each bridged method passes its
 * arguments and promise straight to the matching AppDiagnostics call, so results and errors reach
 * JS only through that shared object.
 */
package com.soldaza.diagnostics

import app.diagnostics.AppDiagnostics
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/**
 * Hands AppDiagnostics' exit reports and log to JS; reports are a JSON array string.
 */
class AppDiagnosticsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "AppDiagnostics"

  @ReactMethod fun getReports(promise: Promise) = AppDiagnostics.getReports(promise)

  @ReactMethod fun acknowledge(reportIds: ReadableArray, promise: Promise) =
    AppDiagnostics.acknowledge(reportIds, promise)

  /**
   * No promise is taken, so JS gets no result or error back from a log write.
   */
  @ReactMethod fun log(message: String) = AppDiagnostics.log(message)
}
