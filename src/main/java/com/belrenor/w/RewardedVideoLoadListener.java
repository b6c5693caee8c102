/*
 * Handles the outcome of a rewarded video load. Both callbacks take the ad's active latency trace,
 * mark it internally ready, clear isLoading under M_LOCK and post a runnable to the main thread.
 * On success the loaded ad is also stored under the lock.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.AdError;
import com.belrenor.sdk.api.format.myoffer.SDMMyOfferRewardedVideoAd;

public final class RewardedVideoLoadListener implements com.belrenor.s4.AdLoadListener<com.belrenor.k1.CachedAd> {
    final SDMMyOfferRewardedVideoAd ad;

    public RewardedVideoLoadListener(SDMMyOfferRewardedVideoAd ad) {
        this.ad = ad;
    }

    @Override // com.belrenor.s4.AdLoadListener
    public final void onAdLoadFail(AdError adError) {
        // The trace is fetched once and passed to the runnable, so a new load that starts before
        // the runnable runs cannot swap it.
        com.belrenor.g3.LatencyTrace activeAdLoadLatencyTrace = this.ad.getActiveAdLoadLatencyTrace();
        this.ad.markAdLoadInternalReady(activeAdLoadLatencyTrace);
        // The lock keeps the isLoading update consistent with other code that holds M_LOCK.
        synchronized (this.ad.M_LOCK) {
            this.ad.isLoading = false;
        }
        com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new RewardedLoadFailRunnable(this, activeAdLoadLatencyTrace, adError));
    }

    @Override // com.belrenor.s4.AdLoadListener
    public final void onAdLoaded(com.belrenor.k1.CachedAd cachedAd) {
        com.belrenor.g3.LatencyTrace activeAdLoadLatencyTrace = this.ad.getActiveAdLoadLatencyTrace();
        this.ad.markAdLoadInternalReady(activeAdLoadLatencyTrace);
        synchronized (this.ad.M_LOCK) {
            this.ad.isLoading = false;
            // The cache entry is set in the same locked block that clears isLoading, so no one
            // holding the lock sees one change without the other.
            this.ad.mCacheAd = cachedAd;
        }
        com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new RewardedLoadSuccessRunnable(this, activeAdLoadLatencyTrace));
    }
}
