// Stand-in for the ad SDK's ATNativeAdView (com.anythink; see README): the container a native ad is
// drawn in.
package com.anythink.nativead.api;

import android.content.Context;
import android.widget.FrameLayout;

public class ATNativeAdView extends FrameLayout {
    public ATNativeAdView(Context context) {
        super(context);
    }
}
