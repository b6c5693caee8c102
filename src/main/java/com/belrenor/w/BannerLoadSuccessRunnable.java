package com.belrenor.w;

/**
 * Main-thread follow-up to a successful first banner load. It closes the latency trace as
 * "success", notifies the developer listener when one is set, and then asks the view to show the
 * banner.
 */
public final class BannerLoadSuccessRunnable implements Runnable {
    final BannerLoadListener listener;
    final com.belrenor.g3.LatencyTrace latencyTrace;

    public BannerLoadSuccessRunnable(BannerLoadListener bannerLoadListener, com.belrenor.g3.LatencyTrace latencyTrace) {
        this.listener = bannerLoadListener;
        this.latencyTrace = latencyTrace;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.listener.view.finishAdLoadLatency(this.latencyTrace, "success", null);
        if (this.listener.view.mDevListener != null) {
            this.listener.view.mDevListener.onAdLoaded();
        }
        // Show control runs after the developer has been told the ad loaded, and it runs even when
        // no listener is set.
        this.listener.view.controlShow();
    }
}
