/*
 * Main-thread task for a splash load timeout. It closes the task's latency trace as "timeout" and
 * calls the developer listener's timeout callback when a listener is present.
 */
package com.belrenor.w;

public final class ChannelTimeoutRunnable implements Runnable {
    final ChannelLoadCallback callback;

    public ChannelTimeoutRunnable(ChannelLoadCallback channelLoadCallback) {
        this.callback = channelLoadCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.callback.task.ad.finishAdLoadLatency(this.callback.task.latencyTrace, "timeout", null);
        if (this.callback.task.ad.mDevListener != null) {
            this.callback.task.ad.mDevListener.onAdLoadTimeout();
        }
    }
}
