// Stand-in for the ad SDK's ATNativeView (com.anythink; see README).
package com.anythink.nativead.api;

import android.content.Context;

public class ATNativeView extends ATNativeAdView {
    public ATNativeView(Context context) {
        super(context);
    }
}
