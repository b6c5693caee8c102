package com.peldevia.ads

/**
 * The props an ad view takes from JS, set through AdsBannerViewManager and AdsFeedViewManager.
 */
interface AdsFeedConfigurable {
  fun setSlotId(value: String?)
  fun setRequestId(value: String?)
  fun setAdWidth(value: Int)
  fun setAdHeight(value: Int)
  fun setAppId(value: String?)
  fun setAppKey(value: String?)
}
