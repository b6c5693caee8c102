package com.peldevia.ads.taku;

import android.app.Activity;

import kotlin.jvm.functions.Function2;

/**
 * Holds the splash-load arguments so a two-argument callback can pass them, with its own Boolean
 * and String, on to TakuSplashProvider.handleSplashLoad.
 */
public final class TakuSplashInvoker implements Function2 {
  public final String placementId;
  public final Function2 callback;
  public final Integer timeoutMillis;
  public final Activity activity;
  public final String tag;
  public final Boolean allowSkip;
  public TakuSplashInvoker(String placementId, Function2 callback, Integer timeoutMillis, Activity activity, String tag, Boolean allowSkip) {
    this.placementId = placementId;
    this.callback = callback;
    this.timeoutMillis = timeoutMillis;
    this.activity = activity;
    this.tag = tag;
    this.allowSkip = allowSkip;
  }

  @Override
  public final Object invoke(Object p0, Object p1) {
    // These casts throw ClassCastException unless p0 is a Boolean and p1 a String (or null); a null
    // p0 throws NullPointerException.
    return TakuSplashProvider.handleSplashLoad(placementId, callback, timeoutMillis, activity, tag, allowSkip, (Boolean) p0, (String) p1);
  }
}
