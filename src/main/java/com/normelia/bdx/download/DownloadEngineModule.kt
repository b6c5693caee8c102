package com.normelia.bdx.download

import O3.t0_2

import android.os.Build

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** JS ↔ DownloadEngine 转发层：各方法直接委托给下载引擎。 */
class DownloadEngineModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), t0_2 {
  /**
   * Looked up from the context on every access instead of being held in a field.
   */
  private val engine: u_2 get() = u_2.E.a(context)
  override fun getName(): String = "DownloadEngine"

  /**
   * uidtSupported is true from API 34 (UPSIDE_DOWN_CAKE) onward.
   */
  override fun getConstants(): MutableMap<String, Any> = hashMapOf(
    "version" to 3,
    "uidtSupported" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE),
  )

  /**
   * guarded only catches throws inside the block itself; otherwise the engine callback settles the
   * promise.
   */
  @ReactMethod fun start(configJson: String, promise: Promise) = guarded(promise) {
    engine.B0(this)
    engine.P2(configJson) { promise.resolve(it) }
  }

  @ReactMethod fun setPlannerReady(ready: Boolean, promise: Promise) = guarded(promise) {
    engine.B0(this)
    engine.G2(ready) { promise.resolve(null) }
  }

  @ReactMethod fun setSettings(settingsJson: String, promise: Promise) = guarded(promise) {
    engine.I2(settingsJson) { promise.resolve(null) }
  }

  @ReactMethod fun getSnapshot(promise: Promise) = guarded(promise) {
    engine.N2 { promise.resolve(it) }
  }

  @ReactMethod fun addTasks(tasksJson: String, promise: Promise) = guarded(promise) {
    engine.x0(tasksJson) { promise.resolve(null) }
  }

  @ReactMethod fun updateMeta(id: String, patchJson: String, promise: Promise) = guarded(promise) {
    engine.k3(id, patchJson) { promise.resolve(null) }
  }

  @ReactMethod fun pause(idsJson: String, promise: Promise) = guarded(promise) {
    engine.b2(idsJson) { promise.resolve(null) }
  }

  @ReactMethod fun resume(idsJson: String, promise: Promise) = guarded(promise) {
    engine.A2(idsJson) { promise.resolve(null) }
  }

  @ReactMethod fun remove(idsJson: String, promise: Promise) = guarded(promise) {
    engine.s2(idsJson) { promise.resolve(null) }
  }

  @ReactMethod fun exportTasks(promise: Promise) = guarded(promise) {
    engine.V0 { promise.resolve(it) }
  }

  @ReactMethod fun importLegacyTasks(storageKey: String, promise: Promise) = guarded(promise) {
    engine.q1(storageKey) {
      // The value goes through (v as Number).toInt(), so a fractional number is truncated.
      it.getOrNull()?.let { v -> promise.resolve((v as Number).toInt()) }
      it.exceptionOrNull()?.let { error -> promise.reject("LEGACY_IMPORT_FAILED", error.message, error) }
    }
  }

  @ReactMethod fun submitPlan(
    id: String,
    planJson: String,
    patchJson: String,
    promise: Promise,
  ) = guarded(promise) {
    engine.d3(id, planJson, patchJson) { promise.resolve(null) }
  }

  @ReactMethod fun deferPlan(id: String, promise: Promise) = guarded(promise) {
    engine.J0(id) { promise.resolve(null) }
  }

  @ReactMethod fun failPlan(
    id: String,
    message: String,
    retryable: Boolean,
    promise: Promise,
  ) = guarded(promise) {
    engine.a1(id, message, retryable) { promise.resolve(null) }
  }

  @ReactMethod fun disableAndClear(promise: Promise) = guarded(promise) {
    engine.O0 { promise.resolve(null) }
  }

  /**
   * No-ops kept so a JS NativeEventEmitter can be created for this module; events are emitted
   * regardless of listeners.
   */
  @ReactMethod fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) = Unit
  @ReactMethod fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) = Unit

  override fun onEngineEvent(type: String, payload: String?, id: String?, force: Boolean) {
    // Events are dropped while no React instance is active.
    if (!context.hasActiveReactInstance()) return
    context
      .emitDeviceEvent(EVENT, Arguments.createMap().also { map ->
        map.putString("type", type)
        // payload and id keys are left out when null rather than set to null.
        payload?.let { map.putString("payload", it) }
        id?.let { map.putString("id", it) }
        map.putBoolean("force", force)
      })
  }

  override fun invalidate() {
    engine.M0(this)
    super.invalidate()
  }

  /**
   * Catches any Throwable, Errors included, and turns it into a DOWNLOAD_ENGINE_ERROR rejection.
   */
  private fun guarded(promise: Promise, block: Function0<Unit>) {
    try { block() } catch (throwable: Throwable) {
      promise.reject("DOWNLOAD_ENGINE_ERROR", throwable.message, throwable)
    }
  }

  companion object { private const val EVENT = "DownloadEngineEvent" }
}
