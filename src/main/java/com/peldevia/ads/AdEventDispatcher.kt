package com.peldevia.ads

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Device events go to JS listeners by name; view events to the React view with the given tag.
 */
object AdEventDispatcher {
  fun sendDeviceEvent(reactContext: ReactContext, eventName: String, params: WritableMap) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
  }

  fun sendViewEvent(reactContext: ReactContext, viewId: Int, eventName: String, params: WritableMap) {
    reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, eventName, params)
  }
}
