/*
 * Handles the outcome of a banner ad load. Both callbacks first copy the active latency trace and
 * refresh flag, clear isLoading under M_LOCK and mark the trace internally ready. A refresh load
 * only closes the trace in place. A first load posts a runnable to the main thread that notifies
 * the developer, and on failure it may also restart the refresh timer.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.AdError;
import com.belrenor.sdk.api.format.myoffer.SDMMyOfferBannerView;

public final class BannerLoadListener implements com.belrenor.s4.AdLoadListener<com.belrenor.k1.CachedAd> {
    final SDMMyOfferBannerView view;

    public BannerLoadListener(SDMMyOfferBannerView view) {
        this.view = view;
    }

    @Override // com.belrenor.s4.AdLoadListener
    public final void onAdLoadFail(AdError adError) {
        boolean isRefresh;
        com.belrenor.g3.LatencyTrace latencyTrace;
        // The trace and flag are copied under the lock so that a concurrent new load cannot change
        // them midway through this callback.
        synchronized (this.view.M_LOCK) {
            latencyTrace = this.view.activeAdLoadLatencyTrace;
            isRefresh = this.view.mIsRefresh;
            this.view.isLoading = false;
        }
        this.view.markAdLoadInternalReady(latencyTrace);
        // A failed refresh closes its trace and returns, so the developer sees no error and the
        // refresh timer is not touched.
        if (isRefresh) {
            this.view.finishAdLoadLatency(latencyTrace, "failure", adError);
            return;
        }
        // isRefresh is always false here because the refresh case has already returned.
        com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new BannerRefreshFailRunnable(this, latencyTrace, adError, isRefresh));
        // The timer is restarted only when a load manager exists, the banner is in view and the
        // timer is not already running, which prevents a double start.
        if (this.view.mSdmAdLoadManager == null || !this.view.isInView() || this.view.mBannerRefreshTimer.isStarted) {
            return;
        }
        this.view.mBannerRefreshTimer.start();
    }

    @Override // com.belrenor.s4.AdLoadListener
    public final void onAdLoaded(com.belrenor.k1.CachedAd cachedAd) {
        boolean isRefresh;
        com.belrenor.g3.LatencyTrace latencyTrace;
        synchronized (this.view.M_LOCK) {
            latencyTrace = this.view.activeAdLoadLatencyTrace;
            isRefresh = this.view.mIsRefresh;
            this.view.isLoading = false;
            // Only BannerCacheInfo results replace mCacheAd. Any other CachedAd leaves the
            // previous cache entry in place.
            if (cachedAd instanceof com.belrenor.k1.BannerCacheInfo) {
                this.view.mCacheAd = (com.belrenor.k1.BannerCacheInfo) cachedAd;
            }
        }
        this.view.markAdLoadInternalReady(latencyTrace);
        // isShowCall is set for refresh and first loads alike.
        this.view.isShowCall = true;
        if (isRefresh) {
            this.view.finishAdLoadLatency(latencyTrace, "success", null);
        } else {
            com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new BannerLoadSuccessRunnable(this, latencyTrace));
        }
    }
}
