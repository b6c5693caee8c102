// Stand-in for the ad SDK's ATInterstitial (com.anythink; see README). load fills from ATStandIn
// with no network; show covers the activity with a plain solid placeholder, calls
// onInterstitialAdShow and, after ATStandIn.DISPLAY_MS, closes it with onInterstitialAdClose. A tap
// on the placeholder is onInterstitialAdClicked. Each loaded ad shows once.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATStandIn;
import com.anythink.core.api.AdError;
import java.util.Collections;

public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;
    private boolean ready;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener value) {
        listener = value;
    }

    public void load() {
        ATStandIn.post(() -> {
            AdError error = ATStandIn.loadError(placementId);
            if (error != null) {
                listener.onInterstitialAdLoadFail(error);
                return;
            }
            ready = true;
            listener.onInterstitialAdLoaded();
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        if (!ready) return;
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId, Collections.emptyMap());
        View shown = ATStandIn.showFullScreen(activity, ATStandIn.INTERSTITIAL_COLOR, v -> listener.onInterstitialAdClicked(info));
        ATStandIn.post(() -> listener.onInterstitialAdShow(info));
        ATStandIn.postDelayed(() -> {
            ATStandIn.remove(shown);
            listener.onInterstitialAdClose(info);
        }, ATStandIn.DISPLAY_MS);
    }
}
