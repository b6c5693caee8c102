/*
 * Main-thread task for a splash load that produced an ad. It closes the latency trace as "timeout"
 * or "success" depending on whether the count-down had expired, then passes that same flag to the
 * developer listener's onAdLoaded.
 */
package com.belrenor.w;

public final class TimeoutAwareLoadRunnable implements Runnable {
    final com.belrenor.g3.LatencyTrace callbackTrace;
    final ChannelLoadCallback callback;
    final boolean isTimeout;

    public TimeoutAwareLoadRunnable(ChannelLoadCallback channelLoadCallback, boolean isTimeout, com.belrenor.g3.LatencyTrace callbackTrace) {
        this.callback = channelLoadCallback;
        this.isTimeout = isTimeout;
        this.callbackTrace = callbackTrace;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // For example, an ad that arrives after the count-down with isTimeout true is recorded as
        // "timeout" even though an ad was loaded.
        String status = this.isTimeout ? "timeout" : "success";
        this.callback.task.ad.finishAdLoadLatency(this.callbackTrace, status, null);
        if (this.callback.task.ad.mDevListener != null) {
            this.callback.task.ad.mDevListener.onAdLoaded(this.isTimeout);
        }
    }
}
