/*
 * Main-thread task that has the scheduler's banner view render one cached ad, passing along the
 * scheduler's refresh status.
 */
package com.belrenor.w;

public final class BannerRenderRunnable implements Runnable {
    final com.belrenor.k1.BannerCacheInfo adCacheInfo;
    final BannerRenderScheduler owner;

    public BannerRenderRunnable(BannerRenderScheduler scheduler, com.belrenor.k1.BannerCacheInfo adCacheInfo) {
        this.owner = scheduler;
        this.adCacheInfo = adCacheInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BannerRenderScheduler scheduler = this.owner;
        // The refresh status is read when the task runs, not when it was created, so a later
        // change on the scheduler is the one that gets used.
        scheduler.view.renderBannerView(this.adCacheInfo, scheduler.currentRefreshStatus);
    }
}
