// Stand-in for the ad SDK's ATAdInfo (com.anythink; see README): what the stand-in knows of one
// filled ad: its placement, the local extras it was loaded with and the reward custom data sent on.
package com.anythink.core.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ATAdInfo {
    private final String placementId;
    private final Map<String, Object> localExtra;

    public ATAdInfo(String placementId, Map<String, Object> localExtra) {
        this.placementId = placementId;
        this.localExtra = Collections.unmodifiableMap(new HashMap<>(localExtra));
    }

    public double getEcpm() {
        return 0.0;
    }

    /** The stand-in is network 0. */
    public int getNetworkFirmId() {
        return 0;
    }

    public String getAdsourceId() {
        return "stand-in:" + placementId;
    }

    public String getNetworkPlacementId() {
        return placementId;
    }

    public Map<String, Object> getLocalExtra() {
        return localExtra;
    }

    /** The custom data handed to the ad network for server-side reward verification. */
    public String getRewardUserCustomData() {
        Object value = localExtra.get("user_custom_data");
        return value == null ? null : value.toString();
    }
}
