/*
 * Main-thread task that ends a banner load in failure. It records the error on the latency trace
 * and then passes that error to the developer listener when one exists.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.AdError;
import com.belrenor.sdk.api.format.myoffer.SDMMyOfferBannerView;

public final class BannerLoadFailRunnable implements Runnable {
    final com.belrenor.g3.LatencyTrace latencyTrace;
    final AdError adError;
    final SDMMyOfferBannerView view;

    public BannerLoadFailRunnable(SDMMyOfferBannerView view, com.belrenor.g3.LatencyTrace latencyTrace, AdError adError) {
        this.view = view;
        this.latencyTrace = latencyTrace;
        this.adError = adError;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.view.finishAdLoadLatency(this.latencyTrace, "failure", this.adError);
        // The listener is read when the task runs, not when it is created, so a listener cleared
        // before then is skipped.
        if (this.view.mDevListener != null) {
            this.view.mDevListener.onAdLoadFail(this.adError);
        }
    }
}
