// Stand-in for the ad SDK's ATNative (com.anythink; see README): makeAdRequest fills from ATStandIn
// with no network; getNativeAd then hands out the loaded ad once.
package com.anythink.nativead.api;

import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATStandIn;
import com.anythink.core.api.AdError;
import java.util.HashMap;
import java.util.Map;

/**
 * Decides fill on the device through ATStandIn, unlike the ad SDK, which requests a fill over the
 * network.
 */
public class ATNative {
    private final Context context;
    private final String placementId;
    private final ATNativeNetworkListener listener;
    private Map<String, Object> localExtra = new HashMap<>();
    private NativeAd loaded;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) {
        localExtra = new HashMap<>(extra);
    }

    public void makeAdRequest() {
        ATStandIn.post(() -> {
            AdError error = ATStandIn.loadError(placementId);
            if (error != null) {
                listener.onNativeAdLoadFail(error);
                return;
            }
            loaded = new NativeAd(new ATAdInfo(placementId, localExtra));
            listener.onNativeAdLoaded();
        });
    }

    public NativeAd getNativeAd() {
        NativeAd ad = loaded;
        loaded = null;
        return ad;
    }
}
