/*
 * Wraps one Taku reward video ad built as a multiton instance and tags it with the request's user
 * id and custom data. Each valid cache is exposed as a TakuRewardCache holding those values and an
 * action that shows that cached ad. Construction fails if the instance is not multiton.
 */
package com.peldevia.ads.taku

import android.app.Activity
import com.anythink.core.api.ATAdCreateConfig
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATShowConfig
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.peldevia.ads.providers.RewardVideoRequest

internal class SdkTakuRewardAd(
  activity: Activity,
  request: RewardVideoRequest
) : TakuRewardAd {
  private val ad = ATRewardVideoAd(
    activity,
    request.slotId,
    ATAdCreateConfig.Builder()
      .setMultiton(true)
      .build()
  )

  init {
    try {
      // If this check or setLocalExtra throws, the ad is destroyed before the exception is
      // rethrown.
      check(ad.isMultiton()) { "Reward video requires an isolated SDK instance" }
      ad.setLocalExtra(mapOf(
        "user_id" to request.userId,
        "user_custom_data" to request.customData
      ))
    } catch (e: Exception) {
      // The caller gets no object to destroy when construction fails, so the ad is released here.
      ad.destroyAd()
      throw e
    }
  }

  override fun isAdReady(): Boolean = ad.isAdReady

  override fun load(listener: ATRewardVideoListener) {
    ad.setAdListener(listener)
    ad.load()
  }

  /**
   * Each cache reads user_id and user_custom_data back from its own local extras, which lets a
   * caller compare them with the request. A missing cache list yields an empty list.
   */
  override fun caches(): List<TakuRewardCache> {
    return ad.checkValidAdCaches().orEmpty().map { adInfo: ATAdInfo ->
      val localExtra = adInfo.localExtra
      TakuRewardCache(
        localExtra?.get("user_id")?.toString(),
        localExtra?.get("user_custom_data")?.toString(),
        adInfo.rewardUserCustomData
      ) { activity: Activity ->
        ad.show(activity, ATShowConfig.Builder().adInfo(adInfo).build())
      }
    }
  }

  override fun destroy() {
    // The listener is detached before destroyAd runs.
    ad.setAdListener(null)
    ad.destroyAd()
  }
}
