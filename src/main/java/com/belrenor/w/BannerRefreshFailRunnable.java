/*
 * Main-thread task that reports a failed banner load. It always closes the latency trace as
 * "failure". It tells the developer listener only when a listener exists, the banner can render
 * and the load was not a refresh, so failed refreshes never reach the developer.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.AdError;

public final class BannerRefreshFailRunnable implements Runnable {
    final AdError adError;
    final boolean isRefreshLoad;
    final BannerLoadListener listener;
    final com.belrenor.g3.LatencyTrace latencyTrace;

    public BannerRefreshFailRunnable(BannerLoadListener bannerLoadListener, com.belrenor.g3.LatencyTrace latencyTrace, AdError adError, boolean isRefreshLoad) {
        this.listener = bannerLoadListener;
        this.latencyTrace = latencyTrace;
        this.adError = adError;
        this.isRefreshLoad = isRefreshLoad;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.listener.view.finishAdLoadLatency(this.latencyTrace, "failure", this.adError);
        // canRenderBanner is read at run time, so a change made before this task runs decides
        // whether the developer hears about the failure.
        if (this.listener.view.mDevListener == null || !this.listener.view.canRenderBanner || this.isRefreshLoad) {
            return;
        }
        this.listener.view.mDevListener.onAdLoadFail(this.adError);
    }
}
