/*
 * Main-thread task for a failed rewarded video load. It records the failure and error on the
 * captured latency trace, then passes the error to the developer listener when one is set.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.AdError;

public final class RewardedLoadFailRunnable implements Runnable {
    final com.belrenor.g3.LatencyTrace latencyTrace;
    final RewardedVideoLoadListener listener;
    final AdError adError;

    public RewardedLoadFailRunnable(RewardedVideoLoadListener rewardedVideoLoadListener, com.belrenor.g3.LatencyTrace latencyTrace, AdError adError) {
        this.listener = rewardedVideoLoadListener;
        this.latencyTrace = latencyTrace;
        this.adError = adError;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The trace is closed first, so the failure is logged even when there is no developer
        // listener.
        this.listener.ad.finishAdLoadLatency(this.latencyTrace, "failure", this.adError);
        if (this.listener.ad.mDevListener != null) {
            this.listener.ad.mDevListener.onAdLoadFail(this.adError);
        }
    }
}
