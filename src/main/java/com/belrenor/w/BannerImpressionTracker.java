/*
 * Impression tracker for a banner view. When the tracking base class reports an impression, it
 * tells the banner that it was shown, passing the cache entry and refresh flag captured at
 * construction.
 */
package com.belrenor.w;

import android.content.Context;
import android.view.View;

import com.belrenor.sdk.api.format.myoffer.SDMMyOfferBannerView;

public final class BannerImpressionTracker extends com.belrenor.o3.ImpressionTracker {
    final com.belrenor.k1.BannerCacheInfo adCacheInfo;
    final Context context;
    final boolean isRefresh;
    final SDMMyOfferBannerView view;

    public BannerImpressionTracker(SDMMyOfferBannerView view, Context context, com.belrenor.k1.BannerCacheInfo adCacheInfo, boolean isRefresh) {
        this.view = view;
        this.context = context;
        this.adCacheInfo = adCacheInfo;
        this.isRefresh = isRefresh;
    }

    @Override // com.belrenor.o3.ImpressionTracker
    public final int getImpressionMinPercentageViewed() {
        // Half of the view must be visible before an impression counts.
        return 50;
    }

    /**
     * Zero means no minimum visible time is required.
     */
    public final int getImpressionMinTimeViewed() {
        return 0;
    }

    @Override // com.belrenor.o3.ImpressionTracker
    public final void recordImpression(View view) {
        // The View argument is ignored, and the banner passed to the constructor is notified
        // instead.
        this.view.notifyBannerShow(this.context, this.adCacheInfo, this.isRefresh);
    }
}
