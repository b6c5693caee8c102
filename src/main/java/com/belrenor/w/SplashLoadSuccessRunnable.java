/*
 * Main-thread task for a successful splash load. It closes the latency trace as "success" and
 * notifies the developer listener if one is set.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.format.myoffer.SDMMyOfferSplashAd;

public final class SplashLoadSuccessRunnable implements Runnable {
    final SDMMyOfferSplashAd ad;
    final com.belrenor.g3.LatencyTrace latencyTrace;

    public SplashLoadSuccessRunnable(SDMMyOfferSplashAd ad, com.belrenor.g3.LatencyTrace latencyTrace) {
        this.ad = ad;
        this.latencyTrace = latencyTrace;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.ad.finishAdLoadLatency(this.latencyTrace, "success", null);
        if (this.ad.mDevListener != null) {
            // Passes false, the same argument TimeoutAwareLoadRunnable uses for a load that did
            // not time out.
            this.ad.mDevListener.onAdLoaded(false);
        }
    }
}
