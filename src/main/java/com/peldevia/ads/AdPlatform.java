/*
 * Groups one ad service's splash, banner, feed, reward video and interstitial providers under a
 * name, with init setting up its SDK from JS options. Callers fetch a platform and ask it for the
 * provider of the kind they show.
 */
package com.peldevia.ads;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.peldevia.ads.providers.BannerAdProvider;
import com.peldevia.ads.providers.FeedAdProvider;
import com.peldevia.ads.providers.InterstitialAdProvider;
import com.peldevia.ads.providers.RewardVideoAdProvider;
import com.peldevia.ads.providers.SplashAdProvider;

/**
 * One ad service: its providers for each kind of ad, and initAds for its SDK.
 */
public interface AdPlatform {
  String getName();

  SplashAdProvider getSplashProvider();

  BannerAdProvider getBannerProvider();

  FeedAdProvider getFeedProvider();

  RewardVideoAdProvider getRewardVideoProvider();

  InterstitialAdProvider getInterstitialProvider();

  /**
   * The result is reported through the promise, not returned.
   */
  void init(ReactApplicationContext context, ReadableMap options, Promise promise);
}
