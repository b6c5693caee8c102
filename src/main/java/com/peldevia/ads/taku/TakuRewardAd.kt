/*
 * Abstracts a reward video ad that loads with a listener and exposes cached show entries.
 */
package com.peldevia.ads.taku

import com.anythink.rewardvideo.api.ATRewardVideoListener

internal interface TakuRewardAd {
  fun load(listener: ATRewardVideoListener)
  fun isAdReady(): Boolean
  fun caches(): List<TakuRewardCache>
  fun destroy()
}
