/*
 * Banner provider contract: request an ad, report success or an error message, then supply a
 * nullable view.
 */
package com.peldevia.ads.providers

import android.app.Activity
import android.view.View
import com.facebook.react.bridge.ReactContext

interface BannerAdProvider {
  fun request(activity: Activity, request: BannerRequest, callback: (success: Boolean, error: String?) -> Unit)
  fun createView(reactContext: ReactContext): View?
}
