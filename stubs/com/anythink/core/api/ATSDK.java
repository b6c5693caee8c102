// Stand-in for the ad SDK's ATSDK (com.anythink; the SDK cannot be had here, see README): init
// keeps the app's credentials; until it has run, the stand-in's ads fail to load.
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public final class ATSDK {
    private static volatile String appId;
    private static volatile boolean debug;

    private ATSDK() {}

    public static void setNetworkLogDebug(boolean enabled) {
        debug = enabled;
    }

    public static void init(Context context, String id, String key) {
        if (id == null || id.isEmpty() || key == null || key.isEmpty()) {
            throw new IllegalArgumentException("appId/appKey are required");
        }
        appId = id;
        if (debug) Log.d("ATSDK", "init appId=" + id);
    }

    public static void start() {}

    static boolean isInitialized() {
        return appId != null;
    }

    public static String getSDKVersionName() {
        return "stand-in-1";
    }
}
