package com.peldevia.ads.providers

/**
 * appId and appKey are optional; adWidth and adHeight are in dp, and adHeight may be 0.
 */
data class BannerRequest(
  val appId: String?,
  val appKey: String?,
  val requestId: String,
  val slotId: String,
  val adWidth: Int,
  val adHeight: Int
)
