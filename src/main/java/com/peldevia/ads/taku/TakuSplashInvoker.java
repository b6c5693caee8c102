package com.peldevia.ads.taku;

import android.app.Activity;

import kotlin.jvm.functions.Function2;

/**
 * Holds the splash-load arguments so a two-argument callback can pass them, with its own Boolean
 * and String, on to TakuSplashProvider.handleSplashLoad.
 */
public final class TakuSplashInvoker implements Function2 {
  public final String cacheKey;
  public final Function2 callback;
  public final Integer fetchDelay;
  public final Activity activity;
  public final String slotId;
  public final Boolean supportDeepLink;
  public TakuSplashInvoker(String cacheKey, Function2 callback, Integer fetchDelay, Activity activity, String slotId, Boolean supportDeepLink) {
    this.cacheKey = cacheKey;
    this.callback = callback;
    this.fetchDelay = fetchDelay;
    this.activity = activity;
    this.slotId = slotId;
    this.supportDeepLink = supportDeepLink;
  }

  @Override
  public final Object invoke(Object sdkReady, Object initError) {
    // These casts throw ClassCastException unless sdkReady is a Boolean and initError a String (or
    // null); a null sdkReady throws NullPointerException.
    return TakuSplashProvider.handleSplashLoad(cacheKey, callback, fetchDelay, activity, slotId, supportDeepLink, (Boolean) sdkReady, (String) initError);
  }
}
