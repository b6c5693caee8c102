/*
 * Main-thread task that reports a failed rewarded video load. It closes the given latency trace as
 * "failure" with the error and then forwards that error to the developer listener if it exists.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.AdError;
import com.belrenor.sdk.api.format.myoffer.SDMMyOfferRewardedVideoAd;

public final class RewardedVideoLoadFailRunnable implements Runnable {
    final SDMMyOfferRewardedVideoAd ad;
    final com.belrenor.g3.LatencyTrace latencyTrace;
    final AdError loadingError;

    public RewardedVideoLoadFailRunnable(SDMMyOfferRewardedVideoAd ad, com.belrenor.g3.LatencyTrace latencyTrace, AdError adError) {
        this.ad = ad;
        this.latencyTrace = latencyTrace;
        this.loadingError = adError;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.ad.finishAdLoadLatency(this.latencyTrace, "failure", this.loadingError);
        // The listener is read when the task runs, so one set or cleared after the task was posted
        // is the one used.
        if (this.ad.mDevListener != null) {
            this.ad.mDevListener.onAdLoadFail(this.loadingError);
        }
    }
}
