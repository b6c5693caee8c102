// Stand-in for the ad SDK's ATRewardVideoAd (com.anythink; see README). load fills from ATStandIn with
// no network and caches one ad carrying the local extras it was loaded with; show plays the chosen
// cached ad as a plain solid placeholder over the activity: onRewardedVideoAdPlayStart, then after
// ATStandIn.DISPLAY_MS onRewardedVideoAdPlayEnd, onReward and onRewardedVideoAdClosed. A tap on the
// placeholder is onRewardedVideoAdPlayClicked.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import com.anythink.core.api.ATAdCreateConfig;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATShowConfig;
import com.anythink.core.api.ATStandIn;
import com.anythink.core.api.AdError;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ATRewardVideoAd {
    private final String placementId;
    private final boolean multiton;
    private final List<ATAdInfo> caches = new ArrayList<>();
    private Map<String, Object> localExtra = new HashMap<>();
    private ATRewardVideoListener listener;
    private boolean destroyed;
    private View shown;

    public ATRewardVideoAd(Context context, String placementId, ATAdCreateConfig config) {
        this.placementId = placementId;
        this.multiton = config != null && config.isMultiton();
    }

    public boolean isMultiton() {
        return multiton;
    }

    public void setLocalExtra(Map<String, Object> extra) {
        localExtra = new HashMap<>(extra);
    }

    public void setAdListener(ATRewardVideoListener value) {
        listener = value;
    }

    public void load() {
        ATStandIn.post(() -> {
            if (destroyed || listener == null) return;
            AdError error = ATStandIn.loadError(placementId);
            if (error != null) {
                listener.onRewardedVideoAdFailed(error);
                return;
            }
            caches.add(new ATAdInfo(placementId, localExtra));
            listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isAdReady() {
        return !destroyed && !caches.isEmpty();
    }

    public List<ATAdInfo> checkValidAdCaches() {
        return new ArrayList<>(caches);
    }

    public void show(Activity activity, ATShowConfig config) {
        ATAdInfo info = config != null && caches.contains(config.getAdInfo()) ? config.getAdInfo()
            : caches.isEmpty() ? null : caches.get(0);
        if (info == null || destroyed) return;
        caches.remove(info);
        shown = ATStandIn.showFullScreen(activity, ATStandIn.REWARD_COLOR, v -> {
            if (listener != null) listener.onRewardedVideoAdPlayClicked(info);
        });
        ATStandIn.post(() -> {
            if (listener != null) listener.onRewardedVideoAdPlayStart(info);
        });
        ATStandIn.postDelayed(() -> {
            ATStandIn.remove(shown);
            shown = null;
            ATRewardVideoListener current = listener;
            if (current == null) return;
            current.onRewardedVideoAdPlayEnd(info);
            // Every play here rewards, as the stub placeholder cannot be closed early; in the SDK,
            // onReward depends on the ad network granting the reward.
            current.onReward(info);
            current.onRewardedVideoAdClosed(info);
        }, ATStandIn.DISPLAY_MS);
    }

    public void destroyAd() {
        destroyed = true;
        caches.clear();
        ATStandIn.remove(shown);
        shown = null;
    }
}
