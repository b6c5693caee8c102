// Part of the ad SDK stand-in (com.anythink; see README), not of the SDK: whether a placement fills,
// the plain solid placeholder ad view, and the main-thread delivery of the SDK's callbacks. There is
// no network: a placement fills once ATSDK.init has run, unless a test has set it not to fill.
package com.anythink.core.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ATStandIn {
    /** How long a full-screen placeholder stays before its ad ends (splash skip, interstitial close, reward play). */
    public static final long DISPLAY_MS = 3000;
    public static final int SPLASH_COLOR = 0xFF3949AB;
    public static final int INTERSTITIAL_COLOR = 0xFF00897B;
    public static final int REWARD_COLOR = 0xFFF4511E;
    public static final int BANNER_COLOR = 0xFF8E24AA;
    public static final int NATIVE_COLOR = 0xFF43A047;

    private static final Set<String> unfilled = ConcurrentHashMap.newKeySet();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private ATStandIn() {}

    /** Lets a test make a placement fail to fill (error 4001), or fill again. */
    public static void setFill(String placementId, boolean fills) {
        if (fills) unfilled.remove(placementId);
        else unfilled.add(placementId);
    }

    /** The load error for this placement, or null when it fills. */
    public static AdError loadError(String placementId) {
        if (!ATSDK.isInitialized()) return new AdError("2002", "SDK not initialized");
        if (unfilled.contains(placementId)) return new AdError("4001", "No fill for placement " + placementId);
        return null;
    }

    /** Callbacks arrive on the main thread after the call that caused them, as the SDK's do. */
    public static void post(Runnable callback) {
        main.post(callback);
    }

    public static void postDelayed(Runnable callback, long delayMs) {
        main.postDelayed(callback, delayMs);
    }

    public static View placeholder(Context context, int color, View.OnClickListener onClick) {
        View view = new View(context);
        view.setBackgroundColor(color);
        view.setContentDescription("Ad");
        view.setOnClickListener(onClick);
        return view;
    }

    /** Shows a placeholder over the whole activity window, as a full-screen ad would. */
    public static View showFullScreen(Activity activity, int color, View.OnClickListener onClick) {
        View view = placeholder(activity, color, onClick);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }
}
