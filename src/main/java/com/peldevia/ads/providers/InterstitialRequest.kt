package com.peldevia.ads.providers

/**
 * appId and appKey are optional; slotId must be supplied.
 */
data class InterstitialRequest(
  val appId: String?,
  val appKey: String?,
  val slotId: String
)
