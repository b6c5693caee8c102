/*
 * Bridges JavaScript calls to the download engine and forwards engine events back to JavaScript.
 * Each @ReactMethod passes its JSON strings to the engine unchanged and settles its promise from
 * the engine's completion callback. The module subscribes itself as a DownloadEngineListener in
 * start and setPlannerReady, and unsubscribes in invalidate. Each engine event is emitted as one
 * DownloadEngineEvent map, but only while a React instance is active.
 */
package com.normelia.bdx.download

import android.os.Build

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** JS ↔ DownloadEngine 转发层：各方法直接委托给下载引擎。 */
class DownloadEngineModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), DownloadEngineListener {
  /**
   * The engine is looked up through DownloadEngine.getInstance on every access instead of being
   * stored in a field.
   */
  private val engine: DownloadEngine get() = DownloadEngine.getInstance(context)
  override fun getName(): String = "DownloadEngine"

  /**
   * uidtSupported is true only on API 34 (UPSIDE_DOWN_CAKE) and later, so JavaScript can check
   * platform support before relying on that path.
   */
  override fun getConstants(): MutableMap<String, Any> = hashMapOf(
    "version" to 3,
    "uidtSupported" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE),
  )

  /**
   * The listener is registered before the engine starts, so engine events reach JavaScript from
   * start onward. The promise resolves with the value the engine passes to the callback.
   */
  @ReactMethod fun start(configJson: String, promise: Promise) = guarded(promise) {
    engine.addListener(this)
    engine.start(configJson) { promise.resolve(it) }
  }

  /**
   * This call also registers the listener, so events still reach JavaScript when it runs without a
   * prior start.
   */
  @ReactMethod fun setPlannerReady(ready: Boolean, promise: Promise) = guarded(promise) {
    engine.addListener(this)
    engine.setPlannerReady(ready) { promise.resolve(null) }
  }

  /**
   * This method and the ones below share one pattern: JSON goes through unparsed, and the engine's
   * callback resolves with null. Only exceptions thrown synchronously inside the block become
   * DOWNLOAD_ENGINE_ERROR rejections.
   */
  @ReactMethod fun setSettings(settingsJson: String, promise: Promise) = guarded(promise) {
    engine.setSettings(settingsJson) { promise.resolve(null) }
  }

  @ReactMethod fun getSnapshot(promise: Promise) = guarded(promise) {
    engine.getSnapshot { promise.resolve(it) }
  }

  @ReactMethod fun addTasks(tasksJson: String, promise: Promise) = guarded(promise) {
    engine.addTasks(tasksJson) { promise.resolve(null) }
  }

  @ReactMethod fun updateMeta(id: String, patchJson: String, promise: Promise) = guarded(promise) {
    engine.updateMeta(id, patchJson) { promise.resolve(null) }
  }

  @ReactMethod fun pause(idsJson: String, promise: Promise) = guarded(promise) {
    engine.pause(idsJson) { promise.resolve(null) }
  }

  @ReactMethod fun resume(idsJson: String, promise: Promise) = guarded(promise) {
    engine.resume(idsJson) { promise.resolve(null) }
  }

  @ReactMethod fun remove(idsJson: String, promise: Promise) = guarded(promise) {
    engine.remove(idsJson) { promise.resolve(null) }
  }

  @ReactMethod fun exportTasks(promise: Promise) = guarded(promise) {
    engine.exportTasks { promise.resolve(it) }
  }

  @ReactMethod fun importLegacyTasks(storageKey: String, promise: Promise) = guarded(promise) {
    // The engine reports a Result here. Success resolves with its value, and failure rejects with
    // LEGACY_IMPORT_FAILED and the exception's message.
    engine.importLegacyTasks(storageKey) {
      it.getOrNull()?.let { v -> promise.resolve(v) }
      it.exceptionOrNull()?.let { error -> promise.reject("LEGACY_IMPORT_FAILED", error.message, error) }
    }
  }

  @ReactMethod fun submitPlan(
    id: String,
    planJson: String,
    patchJson: String,
    promise: Promise,
  ) = guarded(promise) {
    engine.submitPlan(id, planJson, patchJson) { promise.resolve(null) }
  }

  @ReactMethod fun deferPlan(id: String, promise: Promise) = guarded(promise) {
    engine.deferPlan(id) { promise.resolve(null) }
  }

  @ReactMethod fun failPlan(
    id: String,
    message: String,
    retryable: Boolean,
    promise: Promise,
  ) = guarded(promise) {
    engine.failPlan(id, message, retryable) { promise.resolve(null) }
  }

  @ReactMethod fun disableAndClear(promise: Promise) = guarded(promise) {
    engine.disableAndClear { promise.resolve(null) }
  }

  /**
   * These two accept JavaScript event-emitter subscription calls and do nothing, because events
   * are emitted whether or not JavaScript has subscribed.
   */
  @ReactMethod fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) = Unit
  @ReactMethod fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) = Unit

  override fun onEngineEvent(type: String, payload: String?, id: String?, force: Boolean) {
    // Events that arrive while no React instance is active are dropped, not queued.
    if (!context.hasActiveReactInstance()) return
    context
      .emitDeviceEvent(EVENT, Arguments.createMap().also { map ->
        map.putString("type", type)
        // The payload and id keys are omitted when null, so JavaScript sees them as missing rather
        // than null. The force key is always present.
        payload?.let { map.putString("payload", it) }
        id?.let { map.putString("id", it) }
        map.putBoolean("force", force)
      })
  }

  override fun invalidate() {
    // The listener is removed before the module is torn down, so the engine stops calling into a
    // dead context.
    engine.removeListener(this)
    super.invalidate()
  }

  /**
   * The catch only covers what block throws before it returns. A failure reported later through an
   * engine callback is never caught here, so that promise settles only through the callback.
   */
  private fun guarded(promise: Promise, block: () -> Unit) {
    try { block() } catch (throwable: Throwable) {
      promise.reject("DOWNLOAD_ENGINE_ERROR", throwable.message, throwable)
    }
  }

  companion object { private const val EVENT = "DownloadEngineEvent" }
}
