// Stand-in for the ad SDK's NativeAd (com.anythink; see README): renderAdContainer puts a plain
// solid placeholder into the native view; after prepare, the view's first time on a window is the
// impression (onAdImpressed) and a tap on it onAdClicked.
package com.anythink.nativead.api;

import android.view.View;
import android.view.ViewGroup;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATStandIn;

public class NativeAd {
    private final ATAdInfo adInfo;
    private ATNativeEventListener listener;
    private boolean impressed;

    NativeAd(ATAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setNativeEventListener(ATNativeEventListener value) {
        listener = value;
    }

    public void renderAdContainer(ATNativeView view, View selfRenderView) {
        view.removeAllViews();
        view.addView(ATStandIn.placeholder(view.getContext(), ATStandIn.NATIVE_COLOR, v -> listener.onAdClicked(view, adInfo)),
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void prepare(ATNativeView view, ATNativePrepareExInfo info) {
        if (view.isAttachedToWindow()) {
            impress(view);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                view.removeOnAttachStateChangeListener(this);
                impress(view);
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {}
        });
    }

    private void impress(ATNativeView view) {
        if (impressed) return;
        impressed = true;
        ATStandIn.post(() -> listener.onAdImpressed(view, adInfo));
    }
}
