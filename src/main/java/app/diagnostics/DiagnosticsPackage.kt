/*
 * Registers a React Native package that supplies AppDiagnosticsModule, built from the given React
 * context, as its only native module, and no view managers.
 */
package app.diagnostics

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.soldaza.diagnostics.AppDiagnosticsModule

class DiagnosticsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AppDiagnosticsModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = ArrayList()
}
