// Stand-in for the ad SDK's ATSplashAd (com.anythink; see README). loadAd fills from ATStandIn with
// no network; show puts a plain solid placeholder into the given container, then calls onAdShow and,
// after ATStandIn.DISPLAY_MS, onAdDismiss. A tap on the placeholder is onAdClick.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATStandIn;
import com.anythink.core.api.AdError;
import java.util.HashMap;
import java.util.Map;

public class ATSplashAd {
    private final String placementId;
    private ATSplashAdListener listener;
    private Map<String, Object> localExtra = new HashMap<>();
    private boolean ready;
    private boolean destroyed;
    private View shown;

    /** The stand-in fills within one turn of the main looper, so fetchAdTimeout never runs out. */
    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener, int fetchAdTimeout) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) {
        localExtra = new HashMap<>(extra);
    }

    public void setAdListener(ATSplashAdListener value) {
        listener = value;
    }

    public void loadAd() {
        ATStandIn.post(() -> {
            if (destroyed) return;
            AdError error = ATStandIn.loadError(placementId);
            if (error != null) {
                listener.onNoAdError(error);
                return;
            }
            ready = true;
            listener.onAdLoaded(false);
        });
    }

    public boolean isAdReady() {
        return ready && !destroyed;
    }

    public void show(Activity activity, ViewGroup container) {
        if (!isAdReady()) {
            ATStandIn.post(() -> listener.onNoAdError(new AdError("4003", "Splash ad not ready")));
            return;
        }
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId, localExtra);
        shown = ATStandIn.placeholder(activity, ATStandIn.SPLASH_COLOR, v -> listener.onAdClick(info));
        container.addView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ATStandIn.post(() -> {
            if (!destroyed) listener.onAdShow(info);
        });
        ATStandIn.postDelayed(() -> {
            if (!destroyed) listener.onAdDismiss(info, new ATSplashAdExtraInfo());
        }, ATStandIn.DISPLAY_MS);
    }

    public void onDestory() {
        destroyed = true;
        ready = false;
        ATStandIn.remove(shown);
        shown = null;
    }
}
