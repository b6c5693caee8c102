/*
 * Reward video load parameters; appId and appKey may be null, and diagnosticContext is optional.
 */
package com.peldevia.ads.providers

data class RewardVideoRequest(
  val appId: String?,
  val appKey: String?,
  val slotId: String,
  val userId: String,
  val customData: String,
  val diagnosticContext: String? = null
)
