/*
 * Splash contract: preload and request take the same inputs, but request requires a requestId,
 * which show and discard then act on. hasPreloaded and isPreloading expose preload state.
 * fetchDelay, supportDeepLink and showTimeoutMs may be null.
 */
package com.peldevia.ads.providers

import android.app.Activity

interface SplashAdProvider {
  fun preload(
    activity: Activity,
    appId: String?,
    appKey: String?,
    slotId: String,
    requestId: String?,
    fetchDelay: Int?,
    supportDeepLink: Boolean?,
    callback: (success: Boolean, error: String?) -> Unit
  )
  fun request(
    activity: Activity,
    appId: String?,
    appKey: String?,
    slotId: String,
    requestId: String,
    fetchDelay: Int?,
    supportDeepLink: Boolean?,
    callback: (success: Boolean, error: String?) -> Unit
  )
  fun show(activity: Activity, requestId: String, showTimeoutMs: Int?, callback: (success: Boolean, error: String?) -> Unit)
  fun hasPreloaded(): Boolean
  fun isPreloading(): Boolean
  fun discard(requestId: String)
}
