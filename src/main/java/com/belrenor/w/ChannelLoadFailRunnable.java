/*
 * Main-thread task for a failed splash channel load. Through the callback's task it closes the
 * latency trace as "failure" with the error, then forwards the error to the developer listener if
 * one is set.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.AdError;

public final class ChannelLoadFailRunnable implements Runnable {
    final ChannelLoadCallback callback;
    final com.belrenor.g3.LatencyTrace callbackTrace;
    final AdError adError;

    public ChannelLoadFailRunnable(ChannelLoadCallback channelLoadCallback, com.belrenor.g3.LatencyTrace callbackTrace, AdError adError) {
        this.callback = channelLoadCallback;
        this.callbackTrace = callbackTrace;
        this.adError = adError;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The trace was captured when the failure arrived, so this closes that load's trace.
        this.callback.task.ad.finishAdLoadLatency(this.callbackTrace, "failure", this.adError);
        if (this.callback.task.ad.mDevListener != null) {
            this.callback.task.ad.mDevListener.onAdLoadFail(this.adError);
        }
    }
}
