/*
 * Starts a splash ad load. It picks a timeout, creates a ChannelLoadCallback bound to this task
 * and starts its count-down. It then schedules the ad's load manager on a background thread with
 * the trace, context, request and callback. The callback later reads this task's ad and trace to
 * report the result.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.SDMAdRequest;
import com.belrenor.sdk.api.format.myoffer.SDMMyOfferSplashAd;

public final class SplashLoadTask implements Runnable {
    final SDMMyOfferSplashAd ad;
    final SDMAdRequest adRequest;
    final com.belrenor.g3.LatencyTrace latencyTrace;

    public SplashLoadTask(SDMMyOfferSplashAd ad, com.belrenor.g3.LatencyTrace latencyTrace, SDMAdRequest request) {
        this.ad = ad;
        this.latencyTrace = latencyTrace;
        this.adRequest = request;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The default is 5000 ms, used when mFetchAdTimeout is zero or negative.
        long timeout = 5000;
        if (this.ad.mFetchAdTimeout > 0) {
            timeout = this.ad.mFetchAdTimeout;
        }
        ChannelLoadCallback channelLoadCallback = new ChannelLoadCallback(this);
        // The count-down starts before the load is scheduled, so the timeout also covers the time
        // spent waiting for the background thread.
        channelLoadCallback.startCountDown(timeout);
        com.belrenor.s4.AdLoadManager loadManager = this.ad.mSdmAdLoadManager;
        // getClass() throws NullPointerException here if the load manager is null, before any
        // background work is queued.
        loadManager.getClass();
        com.belrenor.p3.TaskManager.getInstance().runInBackground(new com.belrenor.s4.AdLoadRunnable(loadManager, this.latencyTrace, this.ad.mContext, 0, this.adRequest, channelLoadCallback));
    }
}
