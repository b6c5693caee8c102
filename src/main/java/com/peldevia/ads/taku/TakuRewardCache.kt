/*
 * Holds one loaded reward ad's user id and custom data together with its show action. belongsTo
 * matches the entry against a request.
 */
package com.peldevia.ads.taku

import android.app.Activity
import com.peldevia.ads.providers.RewardVideoRequest

internal class TakuRewardCache(
  val userId: String?,
  val customData: String?,
  val adapterCustomData: String?,
  val show: (Activity) -> Unit
) {
  fun belongsTo(request: RewardVideoRequest): Boolean {
    // A blank user id or blank custom data never matches. adapterCustomData must also equal the
    // request's customData.
    if (request.userId.isBlank() || request.customData.isBlank()) return false
    return userId == request.userId &&
      customData == request.customData &&
      adapterCustomData == request.customData
  }
}
