// Stand-in for the ad SDK's ATBannerView (com.anythink; see README): the banner is this view.
// loadAd fills from ATStandIn with no network and puts a plain solid placeholder inside it
// (onBannerLoaded); onBannerShow follows once the loaded banner is on a window. A tap is
// onBannerClicked.
package com.anythink.banner.api;

import android.content.Context;
import android.widget.FrameLayout;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATStandIn;
import com.anythink.core.api.AdError;
import java.util.Collections;

public class ATBannerView extends FrameLayout {
    private String placementId;
    private ATBannerListener listener;
    private ATAdInfo loaded;
    private boolean shown;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String value) {
        placementId = value;
    }

    public void setBannerAdListener(ATBannerListener value) {
        listener = value;
    }

    public void loadAd() {
        ATStandIn.post(() -> {
            AdError error = ATStandIn.loadError(placementId);
            if (error != null) {
                listener.onBannerFailed(error);
                return;
            }
            ATAdInfo info = new ATAdInfo(placementId, Collections.emptyMap());
            removeAllViews();
            // A banner is at least 50dp high.
            setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
            addView(ATStandIn.placeholder(getContext(), ATStandIn.BANNER_COLOR, v -> listener.onBannerClicked(info)),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            loaded = info;
            shown = false;
            listener.onBannerLoaded();
            if (isAttachedToWindow()) reportShow();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportShow();
    }

    private void reportShow() {
        if (loaded == null || shown) return;
        shown = true;
        ATAdInfo info = loaded;
        ATStandIn.post(() -> listener.onBannerShow(info));
    }
}
