/*
 * Reward video contract: load reports success or a RewardAdFailure; show reports reward
 * verification, amount and name, or a show failure; isShowing exposes playback state.
 */
package com.peldevia.ads.providers

import android.app.Activity

interface RewardVideoAdProvider {
  fun load(
    activity: Activity,
    request: RewardVideoRequest,
    callback: (success: Boolean, failure: RewardAdFailure?) -> Unit
  )
  fun show(
    activity: Activity,
    callback: (
      success: Boolean,
      rewardVerify: Boolean,
      rewardAmount: Int,
      rewardName: String,
      showFailure: RewardAdFailure?
    ) -> Unit
  )
  fun isShowing(): Boolean
}
