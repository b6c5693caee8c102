/*
 * Main-thread task that reports a failed splash load. It records "failure" and the error on the
 * latency trace and then forwards the error to the developer listener if present.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.AdError;
import com.belrenor.sdk.api.format.myoffer.SDMMyOfferSplashAd;

public final class SplashLoadFailRunnable implements Runnable {
    final SDMMyOfferSplashAd ad;
    final com.belrenor.g3.LatencyTrace latencyTrace;
    final AdError loadingError;

    public SplashLoadFailRunnable(SDMMyOfferSplashAd ad, com.belrenor.g3.LatencyTrace latencyTrace, AdError adError) {
        this.ad = ad;
        this.latencyTrace = latencyTrace;
        this.loadingError = adError;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.ad.finishAdLoadLatency(this.latencyTrace, "failure", this.loadingError);
        // With no developer listener, the failure is only recorded on the trace.
        if (this.ad.mDevListener != null) {
            this.ad.mDevListener.onAdLoadFail(this.loadingError);
        }
    }
}
