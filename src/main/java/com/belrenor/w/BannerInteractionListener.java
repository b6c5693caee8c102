/*
 * Receives banner events, which may arrive off the main thread, and for each event posts a
 * runnable bound to this listener onto the main thread through TaskManager. Nothing is handled
 * inline, so work that touches the view happens in the order the main thread runs the posted
 * tasks.
 */
package com.belrenor.w;

import com.belrenor.sdk.api.format.myoffer.SDMMyOfferBannerView;

public final class BannerInteractionListener implements com.belrenor.s4.BannerEventListener {
    final SDMMyOfferBannerView view;

    public BannerInteractionListener(SDMMyOfferBannerView view) {
        this.view = view;
    }

    @Override // com.belrenor.s4.BannerEventListener
    public final void onBannerClicked() {
        com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new BannerClickRunnable(this));
    }

    @Override // com.belrenor.s4.BannerEventListener
    public final void onBannerClose() {
        com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new BannerCloseRunnable(this));
    }

    @Override // com.belrenor.s4.BannerEventListener
    public final void onBannerShow(boolean isRefresh) {
        // The isRefresh argument is not forwarded, so the posted runnable cannot tell a refresh
        // show from a first show.
        com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new BannerShowRunnable(this));
    }

    @Override // com.belrenor.s4.BannerEventListener
    public final void onDeeplinkCallback(boolean success) {
        // The deeplink result is copied into the runnable so it can be used later on the main
        // thread.
        com.belrenor.p3.TaskManager.getInstance().runOnMainThread(new BannerDeeplinkRunnable(this, success));
    }
}
