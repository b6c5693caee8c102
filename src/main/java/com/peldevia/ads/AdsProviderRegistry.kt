/*
 * Keeps one ad platform instance per provider name and remembers the latest
 * ReactApplicationContext, so callers holding a plain ReactContext can still reach one. Callers
 * get a platform from getPlatform, which caches it. ensureInitialized then hands setup to the Taku
 * platform's own initializer.
 */
package com.peldevia.ads

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.peldevia.ads.taku.TakuAdPlatform

object AdsProviderRegistry {
  /**
   * Set by every getPlatform and setReactContext call, and read by resolveReactContext as a
   * fallback.
   */
  private var cachedReactContext: ReactApplicationContext? = null
  private val providers = mutableMapOf<String, AdPlatform>()
  private const val DEFAULT_PROVIDER = "taku"

  fun getPlatform(name: String?, reactContext: ReactContext): AdPlatform {
    return getPlatform(name, resolveReactContext(reactContext))
  }

  fun getPlatform(name: String?, reactContext: ReactApplicationContext): AdPlatform {
    cachedReactContext = reactContext
    // Lookup ignores case, and a null name means the default, so "Taku", "taku" and null all share
    // one cached instance.
    val key = name?.lowercase() ?: DEFAULT_PROVIDER
    return providers[key]
      ?: (if (key == DEFAULT_PROVIDER) {
        TakuAdPlatform(reactContext)
      } else {
        TakuAdPlatform(reactContext)
      }).also { providers[key] = it }
  }

  fun setReactContext(reactContext: ReactApplicationContext) {
    cachedReactContext = reactContext
  }

  /// Initialize the Taku platform with app credentials.
  fun ensureInitialized(
    reactContext: ReactContext,
    provider: String?,
    appId: String?,
    appKey: String?,
    debug: Boolean? = null,
    callback: (Boolean, String?) -> Unit,
  ) {
    val resolvedContext = resolveReactContext(reactContext)
    val platform = getPlatform(provider, resolvedContext)

    when (platform) {
      is TakuAdPlatform ->
        TakuAdPlatform.ensureInitialized(resolvedContext, appId, appKey, debug, callback)
      else -> callback(false, "Unsupported provider: ${platform.name}")
    }
  }

  /**
   * Tries the given context itself, then the cached one, then the given context's application
   * context, and throws if none is a ReactApplicationContext.
   */
  private fun resolveReactContext(reactContext: ReactContext): ReactApplicationContext {
    return (reactContext as? ReactApplicationContext)
      ?: cachedReactContext
      ?: (reactContext.applicationContext as? ReactApplicationContext)
      ?: throw IllegalStateException("ReactApplicationContext not available")
  }
}
