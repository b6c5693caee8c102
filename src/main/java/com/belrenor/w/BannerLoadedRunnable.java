/*
 * Main-thread task that completes a successful banner load. It closes the latency trace as
 * "success" and then tells the developer listener, if present, that the ad loaded.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.format.myoffer.SDMMyOfferBannerView;

public final class BannerLoadedRunnable implements Runnable {
    final com.belrenor.g3.LatencyTrace latencyTrace;
    final SDMMyOfferBannerView view;

    public BannerLoadedRunnable(SDMMyOfferBannerView view, com.belrenor.g3.LatencyTrace latencyTrace) {
        this.view = view;
        this.latencyTrace = latencyTrace;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Success carries no error, so null is passed for the error.
        this.view.finishAdLoadLatency(this.latencyTrace, "success", null);
        if (this.view.mDevListener != null) {
            this.view.mDevListener.onAdLoaded();
        }
    }
}
