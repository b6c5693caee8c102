/*
 * Count-down load listener for a splash load task. Each outcome marks the task's latency trace
 * internally ready and then posts a runnable to the main thread that closes the trace and notifies
 * the developer. The fail and loaded paths also clear isLoading under M_LOCK, and the loaded path
 * stores the ad.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.AdError;

public final class ChannelLoadCallback extends com.belrenor.s4.CountDownLoadListener<com.belrenor.k1.CachedAd> {
    final SplashLoadTask task;

    public ChannelLoadCallback(SplashLoadTask splashLoadTask) {
        this.task = splashLoadTask;
    }

    @Override // com.belrenor.s4.CountDownLoadListener
    public final void onAdLoadFail(String placementId, AdError adError) {
        com.belrenor.g3.LatencyTrace latencyTrace = this.task.latencyTrace;
        // The trace is taken from the task, which is the same trace passed to the load request, so
        // all outcomes close one trace.
        this.task.ad.markAdLoadInternalReady(latencyTrace);
        if (adError != null) {
            adError.getErrorInfo();
        }
        // isLoading is cleared under the same lock the loaded path uses for its update.
        synchronized (this.task.ad.M_LOCK) {
            this.task.ad.isLoading = false;
        }
        com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new ChannelLoadFailRunnable(this, latencyTrace, adError));
    }

    @Override // com.belrenor.s4.CountDownLoadListener
    public final void onTimeout(String placementId) {
        // The timeout path leaves isLoading and mCacheAd untouched.
        this.task.ad.markAdLoadInternalReady(this.task.latencyTrace);
        com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new ChannelTimeoutRunnable(this));
    }

    @Override // com.belrenor.s4.CountDownLoadListener
    public final void onAdLoaded(String placementId, boolean isTimeout, com.belrenor.k1.CachedAd cachedAd) {
        com.belrenor.g3.LatencyTrace latencyTrace = this.task.latencyTrace;
        this.task.ad.markAdLoadInternalReady(latencyTrace);
        synchronized (this.task.ad.M_LOCK) {
            this.task.ad.isLoading = false;
            // Any CachedAd is stored, with no subtype check.
            this.task.ad.mCacheAd = cachedAd;
        }
        // The isTimeout flag is handed to the runnable, which reports a late result as "timeout"
        // rather than "success".
        com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new TimeoutAwareLoadRunnable(this, isTimeout, latencyTrace));
    }
}
