/*
 * Main-thread task that reports a failed banner load. It closes the load latency trace as
 * "failure" with the error, then forwards the same error to the developer listener if one is set.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.AdError;
import com.belrenor.sdk.api.format.myoffer.SDMMyOfferBannerView;

public final class BannerLoadErrorRunnable implements Runnable {
    final com.belrenor.g3.LatencyTrace latencyTrace;
    final AdError loadingError;
    final SDMMyOfferBannerView view;

    public BannerLoadErrorRunnable(SDMMyOfferBannerView view, com.belrenor.g3.LatencyTrace latencyTrace, AdError adError) {
        this.view = view;
        this.latencyTrace = latencyTrace;
        this.loadingError = adError;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The trace is closed before the developer callback runs, so the failure is recorded even
        // when no listener is set.
        this.view.finishAdLoadLatency(this.latencyTrace, "failure", this.loadingError);
        if (this.view.mDevListener != null) {
            this.view.mDevListener.onAdLoadFail(this.loadingError);
        }
    }
}
