/*
 * Drives ReactNativeAdsModule through the methods JS calls, checking promise outcomes, the events
 * sent to JS and the views on screen. startApp resets the provider statics, starts the app and
 * initialises ads before every test. Each call hands the module a fresh JsPromise and returns it
 * unsettled. AppRun.idle and advance then run the main looper, so loads finish and shown ads close
 * on the looper's clock. Ad views are built through their AdsViewManager and read back by view tag
 * from onFeedEvent events, while reward diagnostics settle on another thread and are polled with
 * waitFor.
 */
package com.peldevia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.anythink.core.api.ATStandIn;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JsSide;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.peldevia.ads.providers.RewardVideoRequest;
import com.peldevia.ads.taku.TakuBannerProvider;
import com.peldevia.ads.taku.TakuFeedProvider;
import com.peldevia.ads.taku.TakuRewardAd;
import com.peldevia.ads.taku.TakuRewardCache;
import com.peldevia.ads.taku.TakuRewardVideoProvider;
import com.peldevia.ads.taku.TakuSplashProvider;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.AppRun;
import testsupport.JsPromise;

/** Plays JS against ReactNativeAdsModule and the ad views, on the ad SDK stand-in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeAdsModuleTest {
    /**
     * Tag that the startup host view carries; host() finds it in the decor view and returns null
     * once the host has been removed.
     */
    private static final String HOST_TAG = "gugugu_native_startup_host";
    private AppRun app;
    private ReactNativeAdsModule ads;

    /** Robolectric keeps static state between tests; a real process starts with none. */
    @Before
    public void startApp() throws Exception {
        // The statics are emptied before AppRun.start, so whatever the start puts in them is kept;
        // clearing them afterwards would wipe it.
        clearStatics(AdsProviderRegistry.class, "providers");
        clearStatics(RewardDiagnosticStore.class, "instance");
        clearStatics(TakuSplashProvider.class, "cachedAds", "loadingRequests", "discardedLoads");
        clearStatics(TakuBannerProvider.class, "banners", "inUse");
        clearStatics(TakuFeedProvider.class, "ads", "inUse");
        app = AppRun.start();
        ads = AppRun.module("ReactNativeAdsModule");
        // initAds is first called without appKey to check that it rejects with E_MISSING_PARAMS;
        // the full call after it must resolve once the looper has run.
        JsPromise missing = new JsPromise();
        ads.initAds(JavaOnlyMap.of("appId", "app-1"), missing);
        assertEquals("E_MISSING_PARAMS", missing.code);
        JsPromise init = new JsPromise();
        ads.initAds(JavaOnlyMap.of("appId", "app-1", "appKey", "key-1"), init);
        AppRun.idle();
        assertTrue(init.toString(), init.resolved());
    }

    /**
     * For each named static field, a Map or Collection is emptied in place and any other value is
     * set to null, so final collections are reset without being replaced. A misspelt name throws
     * NoSuchFieldException and fails setup.
     */
    private static void clearStatics(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) ((Map<?, ?>) value).clear();
            else if (value instanceof Collection) ((Collection<?>) value).clear();
            else field.set(null, null);
        }
    }

    /**
     * Lets a method reference such as ads::isSplashAdPreloading, or a lambda that adds options, be
     * run against a new promise.
     */
    private interface Call {
        void run(JsPromise promise);
    }

    /**
     * Returns without waiting: the promise is settled here only if the module answered
     * synchronously, otherwise after AppRun.idle or advance.
     */
    private static JsPromise call(Call call) {
        JsPromise promise = new JsPromise();
        call.run(promise);
        return promise;
    }

    /**
     * Moves the main looper's clock forward by millis and runs the tasks that fall due. In the
     * splash test the show is still open after 2000 ms and has resolved after 3000 ms.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Activity activity() {
        return app.main.get();
    }

    private View host() {
        return activity().getWindow().getDecorView().findViewWithTag(HOST_TAG);
    }

    /**
     * Counts the views whose content description contains "Ad", which is how the tests see an ad
     * drawn in the window.
     */
    private int placeholders() {
        ArrayList<View> found = new ArrayList<>();
        activity().getWindow().getDecorView().findViewsWithText(found, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.size();
    }

    /**
     * Keeps the "type" field of each event, in the order the events were sent.
     */
    private static List<String> types(List<JsSide.Event> events) {
        List<String> types = new ArrayList<>();
        for (JsSide.Event event : events) types.add(event.map().getString("type"));
        return types;
    }

    /**
     * Every event sent to JS under this name since the app started.
     */
    private static List<JsSide.Event> events(String name) {
        return AppRun.context().getJsSide().events(name);
    }

    /** Waits for RewardDiagnosticStore's worker thread to settle the promise. */
    private static JsPromise waitFor(JsPromise promise) throws InterruptedException {
        // Polls every 10 ms up to 500 times, about five seconds, before the assertion fails.
        for (int i = 0; i < 500 && !promise.settled; i++) Thread.sleep(10);
        assertTrue("settled in time", promise.settled);
        return promise;
    }

    @Test
    public void splashPreloadIsReusedByARequestAndShowsInsideTheStartupHost() {
        JsPromise preload = call(p -> ads.preloadSplashAd(JavaOnlyMap.of("slotId", "splash"), p));
        // The preload is still running right after the call, and nothing counts as preloaded until
        // the looper has run the load.
        assertEquals(true, call(ads::isSplashAdPreloading).value);
        assertEquals(false, call(ads::hasPreloadedSplashAd).value);
        AppRun.idle();
        assertTrue(preload.toString(), preload.resolved());
        assertEquals(false, call(ads::isSplashAdPreloading).value);
        assertEquals(true, call(ads::hasPreloadedSplashAd).value);

        // The request takes the preloaded ad at once, with no new load.
        JsPromise request = call(p -> ads.requestSplashAd(JavaOnlyMap.of("slotId", "splash", "requestId", "r1"), p));
        // Settled without idling: the preloaded ad answers the request synchronously.
        assertTrue(request.resolved());
        assertEquals(true, request.map().getBoolean("success"));
        assertEquals(false, call(ads::isSplashAdPreloading).value);

        JsPromise show = call(p -> ads.showSplashAd(JavaOnlyMap.of("requestId", "r1"), p));
        // Exactly one placeholder, and it lies inside the startup host that is still present.
        assertEquals("the ad is drawn inside the startup host", 1, placeholders());
        assertNotNull(host());
        // 2000 ms into the display the show promise is still open and the host is still there; at
        // 3000 ms the ad has closed.
        advance(2000);
        assertFalse("the shown ad holds the host", show.settled);
        assertNotNull(host());
        advance(1000);
        assertTrue(show.toString(), show.resolved());
        assertNull("the dismissed ad closes the host", host());
        // Showing used up the preloaded ad.
        assertEquals(false, call(ads::hasPreloadedSplashAd).value);
    }

    @Test
    public void splashDismissDiscardNoFillAndLateShow() {
        // Right after the start the host exists; dismissStartupSplash removes it.
        assertNotNull(host());
        assertTrue(call(ads::dismissStartupSplash).resolved());
        assertNull(host());

        // With nothing preloaded, the request starts a load; discarding its id before the looper
        // runs makes the request resolve with success false and message "discarded".
        JsPromise request = call(p -> ads.requestSplashAd(JavaOnlyMap.of("slotId", "splash", "requestId", "r2"), p));
        assertEquals(true, call(ads::isSplashAdPreloading).value);
        assertTrue(call(p -> ads.discardSplashAd(JavaOnlyMap.of("requestId", "r2"), p)).resolved());
        AppRun.idle();
        assertEquals(false, request.map().getBoolean("success"));
        assertEquals("discarded", request.map().getString("message"));
        assertEquals(false, call(ads::hasPreloadedSplashAd).value);
        // The discarded request id has nothing left to show.
        assertEquals("Ad not ready or expired", call(p -> ads.showSplashAd(JavaOnlyMap.of("requestId", "r2"), p)).message);

        // ATStandIn.setFill with false makes this slot report no fill, so the preload rejects with
        // E_PRELOAD_FAILED and a message that starts with the "4001:" code.
        ATStandIn.setFill("splash-empty", false);
        JsPromise noFill = call(p -> ads.preloadSplashAd(JavaOnlyMap.of("slotId", "splash-empty"), p));
        AppRun.idle();
        assertEquals("E_PRELOAD_FAILED", noFill.code);
        assertTrue(noFill.message, noFill.message.startsWith("4001:"));

        // After the host was dismissed, a request still loads, but showing it is refused as a late
        // splash.
        JsPromise late = call(p -> ads.requestSplashAd(JavaOnlyMap.of("slotId", "splash", "requestId", "r3"), p));
        AppRun.idle();
        assertEquals(true, late.map().getBoolean("success"));
        JsPromise show = call(p -> ads.showSplashAd(JavaOnlyMap.of("requestId", "r3"), p));
        assertEquals("Startup already finished; late splash skipped", show.message);

        // discardSplashAd and preloadSplashAd reject with a code, while requestSplashAd resolves
        // with the code in its map. A blank slotId of " " counts as missing.
        assertEquals("E_MISSING_REQUEST_ID", call(p -> ads.discardSplashAd(JavaOnlyMap.of(), p)).code);
        assertEquals("E_MISSING_SLOT_ID", call(p -> ads.preloadSplashAd(JavaOnlyMap.of("slotId", " "), p)).code);
        assertEquals("E_MISSING_REQUEST_ID", call(p -> ads.requestSplashAd(JavaOnlyMap.of("slotId", "splash"), p)).map().getString("code"));
    }

    @Test
    public void interstitialLoadsShowsOnceAndRefusesASecondLoad() {
        // null options reject with E_MISSING_SLOT_ID.
        assertEquals("E_MISSING_SLOT_ID", call(p -> ads.loadInterstitialAd(null, p)).code);
        assertEquals(false, call(ads::isInterstitialAdReady).value);
        JsPromise load = call(p -> ads.loadInterstitialAd(JavaOnlyMap.of("slotId", "inter"), p));
        assertEquals(true, call(ads::isInterstitialAdLoading).value);
        // A second load while the first is in flight is rejected with "Interstitial loading"
        // rather than starting another.
        assertEquals("Interstitial loading", call(p -> ads.loadInterstitialAd(JavaOnlyMap.of("slotId", "inter"), p)).message);
        AppRun.idle();
        assertTrue(load.resolved());
        assertEquals(false, call(ads::isInterstitialAdLoading).value);
        assertEquals(true, call(ads::isInterstitialAdReady).value);

        assertTrue(call(ads::dismissStartupSplash).resolved());
        assertTrue(call(ads::showInterstitialAd).resolved());
        // The show draws one placeholder; after ATStandIn.DISPLAY_MS the ad closes and the
        // placeholder is gone.
        assertEquals(1, placeholders());
        AppRun.idle();
        assertEquals("a shown ad is no longer ready", false, call(ads::isInterstitialAdReady).value);
        advance(ATStandIn.DISPLAY_MS);
        assertEquals(0, placeholders());
        // The ad was used by its show, so a second show is refused.
        assertEquals("Interstitial not ready", call(ads::showInterstitialAd).message);

        // A preload resolves at once; loading and ready report its progress.
        assertTrue(call(p -> ads.preloadInterstitialAd(JavaOnlyMap.of("slotId", "inter"), p)).resolved());
        assertEquals(true, call(ads::isInterstitialAdLoading).value);
        AppRun.idle();
        assertEquals(true, call(ads::isInterstitialAdReady).value);

        // An ad loaded while the last one is on screen is still there after that one closes.
        assertTrue(call(ads::showInterstitialAd).resolved());
        AppRun.idle();
        JsPromise next = call(p -> ads.loadInterstitialAd(JavaOnlyMap.of("slotId", "inter"), p));
        AppRun.idle();
        assertTrue(next.resolved());
        advance(ATStandIn.DISPLAY_MS);
        assertEquals(true, call(ads::isInterstitialAdReady).value);
        assertTrue(call(ads::showInterstitialAd).resolved());
    }

    @Test
    public void rewardLoadShowRewardAndCloseWithEventsAndDiagnostics() throws Exception {
        // userId without customData is rejected with E_MISSING_REWARD_DATA.
        assertEquals("E_MISSING_REWARD_DATA", call(p -> ads.loadRewardVideoAd(JavaOnlyMap.of("slotId", "reward", "userId", "u1"), p)).code);
        JavaOnlyMap options = JavaOnlyMap.of("slotId", "reward", "userId", "u1", "customData", "order-1",
            "diagnosticContext", "{\"event_id\":\"ctx\",\"fields\":{}}");
        JsPromise load = call(p -> ads.loadRewardVideoAd(options, p));
        // A load while the first is still in flight is refused, with ad_busy in
        // userInfo.nativeErrorCode.
        JsPromise busy = call(p -> ads.loadRewardVideoAd(options, p));
        assertEquals("ad_busy", busy.userInfo.getString("nativeErrorCode"));
        AppRun.idle();
        assertTrue(load.toString(), load.resolved());
        // Resolves without a new load; this adds the cache_hit event to the sequence checked
        // below.
        assertTrue("a ready ad for the same request is reused", call(p -> ads.loadRewardVideoAd(options, p)).resolved());

        assertTrue(call(ads::dismissStartupSplash).resolved());
        JsPromise show = call(ads::showRewardVideoAd);
        assertEquals(true, call(ads::isRewardVideoAdShowing).value);
        assertEquals(1, placeholders());
        // While the ad is on screen, both another show and another load are refused as ad_busy.
        assertEquals("ad_busy", call(ads::showRewardVideoAd).userInfo.getString("nativeErrorCode"));
        assertEquals("ad_busy", call(p -> ads.loadRewardVideoAd(options, p)).userInfo.getString("nativeErrorCode"));
        // Closing after ATStandIn.DISPLAY_MS resolves the show with rewarded true and rewardAmount
        // 1.
        advance(ATStandIn.DISPLAY_MS);
        assertTrue(show.toString(), show.resolved());
        assertEquals(true, show.map().getBoolean("rewarded"));
        assertEquals(1, show.map().getInt("rewardAmount"));
        assertEquals(false, call(ads::isRewardVideoAdShowing).value);
        assertEquals(List.of("load_start", "load_success", "cache_hit", "show_requested", "show", "video_complete", "reward_arrived", "close"),
            types(events("RewardVideoAdEvent")));
        // Index 7 is the close event, the last of the eight above; its reason tells that the close
        // came from the SDK.
        assertEquals("sdk_close", events("RewardVideoAdEvent").get(7).map().getString("reason"));
        // The ad was used by its show, so nothing is ready.
        assertEquals("not_ready", call(ads::showRewardVideoAd).userInfo.getString("nativeErrorCode"));

        // No fill on this slot rejects with nativeErrorCode "4001" and category no_fill in
        // userInfo.
        ATStandIn.setFill("reward-empty", false);
        JsPromise noFill = call(p -> ads.loadRewardVideoAd(JavaOnlyMap.of("slotId", "reward-empty", "userId", "u1", "customData", "order-2"), p));
        AppRun.idle();
        assertEquals("4001", noFill.userInfo.getString("nativeErrorCode"));
        assertEquals("no_fill", noFill.userInfo.getString("category"));

        // Events of a load with a diagnosticContext are recorded in the diagnostic store.
        JSONArray stored = new JSONArray((String) waitFor(call(ads::readRewardDiagnostics)).value);
        // The diagnosticContext options produced these rows: sdk_load_blocked comes from the busy
        // load and sdk_close from the close. The no-fill load carried no diagnosticContext.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) names.add(stored.getJSONObject(i).getString("event_name"));
        assertTrue(names.toString(), names.containsAll(List.of("sdk_load_start", "sdk_load_blocked", "sdk_reward_arrived", "sdk_close")));
    }

    @Test
    public void rewardShowIsRefusedWhenNoCacheIsBoundToTheLoadedRequest() {
        // dispatched records each provider event as "type:code", and destroyed gets one entry for
        // each destroy call on the ad.
        List<String> dispatched = new ArrayList<>();
        List<Boolean> destroyed = new ArrayList<>();
        // An ad that loads at once and is always ready. Its single cache entry carries u1 with the
        // values order-1 and order-other, which the provider does not accept as bound to the
        // loaded request.
        TakuRewardAd fake = new TakuRewardAd() {
            @Override public void load(ATRewardVideoListener listener) { listener.onRewardedVideoAdLoaded(); }
            @Override public boolean isAdReady() { return true; }
            @Override public List<TakuRewardCache> caches() {
                return List.of(new TakuRewardCache("u1", "order-1", "order-other", activity -> Unit.INSTANCE));
            }
            @Override public void destroy() { destroyed.add(true); }
        };
        // The provider is built from four functions: one that returns the fake ad, one that
        // reports success at once, a diagnostics sink that ignores its input, and an event sink
        // that fills dispatched.
        TakuRewardVideoProvider provider = new TakuRewardVideoProvider(
            (activity, request) -> fake,
            (activity, request, done) -> done.invoke(true, null),
            (context, name, details) -> Unit.INSTANCE,
            (type, data) -> { dispatched.add(type + ":" + data.get("code")); return Unit.INSTANCE; });
        List<String> answers = new ArrayList<>();
        provider.load(activity(), new RewardVideoRequest(null, null, "reward", "u1", "order-1", null),
            (ok, failure) -> { answers.add("load " + ok); return Unit.INSTANCE; });
        provider.show(activity(), (ok, rewarded, amount, name, failure) -> {
            answers.add("show " + ok + " " + failure.getCode());
            return Unit.INSTANCE;
        });
        // The load succeeds, but the show fails with ssv_binding_mismatch because the cache does
        // not match the request.
        assertEquals(List.of("load true", "show false ssv_binding_mismatch"), answers);
        assertTrue(dispatched.contains("show_blocked:ssv_binding_mismatch"));
        assertEquals("the unverifiable ad is dropped", List.of(true), destroyed);
    }

    /**
     * Looks a view manager up by its registered name among the host's managers and fails the test
     * when none matches.
     */
    private static ViewManager manager(String name) {
        for (ViewManager manager : AppRun.host().getViewManagers()) {
            if (manager.getName().equals(name)) return manager;
        }
        throw new AssertionError("no view manager " + name);
    }

    /** Creates the view as the UI manager would, sets its props and puts it on screen. */
    private View adView(String managerName, int tag, String requestId) {
        // The view is made with the given tag and gets its requestId and an adWidth of 320. It is
        // added at 640 by 400 px, and the looper runs so that attaching and binding the ad happen
        // before the method returns.
        AdsViewManager manager = (AdsViewManager) manager(managerName);
        View view = manager.createView(tag, new ThemedReactContext((ReactApplicationContext) AppRun.context(), activity()));
        manager.setRequestId(view, requestId);
        manager.setAdWidth(view, 320);
        ((ViewGroup) activity().findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(640, 400));
        AppRun.idle();
        return view;
    }

    /**
     * Banner and feed views both send onFeedEvent. Keeping only the events whose viewTag matches
     * separates one view's events from the others'.
     */
    private static List<String> viewEvents(int tag) {
        List<String> types = new ArrayList<>();
        for (JsSide.Event event : events("onFeedEvent")) {
            if (event.viewTag == tag) types.add(event.map().getString("type"));
        }
        return types;
    }

    @Test
    public void bannerAndFeedRequestsThenTheirViewsShowTheKeptAds() {
        JavaOnlyMap banner = JavaOnlyMap.of("slotId", "banner", "requestId", "b1", "adWidth", 320, "adHeight", 50);
        // Missing slotId, requestId or feed adWidth resolve with success unset and the code in the
        // map rather than rejecting; a feed request needs no adHeight.
        assertEquals("E_MISSING_SLOT_ID", call(p -> ads.requestBannerAd(JavaOnlyMap.of("requestId", "b1"), p)).map().getString("code"));
        assertEquals("E_MISSING_REQUEST_ID", call(p -> ads.requestBannerAd(JavaOnlyMap.of("slotId", "banner"), p)).map().getString("code"));
        assertEquals("E_MISSING_AD_WIDTH", call(p -> ads.requestFeedAd(JavaOnlyMap.of("slotId", "feed", "requestId", "f1", "adHeight", 50), p)).map().getString("code"));
        JsPromise bannerRequest = call(p -> ads.requestBannerAd(banner, p));
        JsPromise feedRequest = call(p -> ads.requestFeedAd(JavaOnlyMap.of("slotId", "feed", "requestId", "f1", "adWidth", 320), p));
        ATStandIn.setFill("feed-empty", false);
        JsPromise noFill = call(p -> ads.requestFeedAd(JavaOnlyMap.of("slotId", "feed-empty", "requestId", "f2", "adWidth", 320), p));
        AppRun.idle();
        assertEquals(true, bannerRequest.map().getBoolean("success"));
        assertEquals(true, feedRequest.map().getBoolean("success"));
        assertEquals("E_REQUEST_FAILED", noFill.map().getString("code"));

        adView("AdsBannerView", 11, "b1");
        // The banner view reports its load and show; the feed view also reports a size event
        // between them.
        assertEquals(List.of("load_success", "show"), viewEvents(11));
        View feed = adView("AdsFeedView", 12, "f1");
        assertEquals(List.of("load_success", "size", "show"), viewEvents(12));
        int[] size = AppRun.context().getNativeModule(UIManagerModule.class).getNodeSize(12);
        // The expected width equals the 320 adWidth prop, and the height equals the 400 px layout
        // height that adView gives the view.
        assertEquals("the rendered size goes to React's layout", 320 + "x" + 400, size[0] + "x" + size[1]);
        ArrayList<View> placeholder = new ArrayList<>();
        feed.findViewsWithText(placeholder, "Ad", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Clicking the placeholder inside the feed view produces a click event for tag 12.
        placeholder.get(0).performClick();
        assertTrue(viewEvents(12).contains("click"));

        // Each kept ad goes to one view only, so a second view with f1 fails to load. An id that
        // was never requested also fails, with message not_ready.
        adView("AdsFeedView", 13, "f1");
        assertEquals("the kept ad is held by the first view", List.of("load_fail"), viewEvents(13));
        adView("AdsBannerView", 14, "none");
        assertEquals(List.of("load_fail"), viewEvents(14));
        assertEquals("not_ready", events("onFeedEvent").get(events("onFeedEvent").size() - 1).map().getString("message"));
    }

    @Test
    public void aViewWhoseRequestIdChangesShowsTheNewAdAndHandsBackTheOld() {
        // Two requests are made for each kind. The banner views use tags 20 to 23 and the feed
        // views 30 to 33.
        for (String kind : List.of("Banner", "Feed")) {
            for (String id : List.of(kind + "1", kind + "2")) {
                call(p -> {
                    if (kind.equals("Banner")) ads.requestBannerAd(JavaOnlyMap.of("slotId", "banner", "requestId", id, "adWidth", 320, "adHeight", 50), p);
                    else ads.requestFeedAd(JavaOnlyMap.of("slotId", "feed", "requestId", id, "adWidth", 320), p);
                });
            }
            AppRun.idle();
            int tag = kind.equals("Banner") ? 20 : 30;
            // The view starts on the first ad and is then switched to the second, so it reports
            // two load_success events.
            View view = adView("Ads" + kind + "View", tag, kind + "1");
            ((AdsViewManager) manager("Ads" + kind + "View")).setRequestId(view, kind + "2");
            AppRun.idle();
            assertEquals(kind, List.of("load_success", "load_success"), viewEvents(tag).stream().filter(t -> t.startsWith("load")).toList());
            // These lookups pass getId() as the tag, so they assume the view id equals the tag
            // given to createView. A new view on the first id loads, which shows the switch
            // released it.
            assertEquals(kind + ": the old ad is handed back", "load_success", viewEvents(adView("Ads" + kind + "View", tag + 1, kind + "1").getId()).get(0));
            assertEquals(kind + ": the new ad is held", List.of("load_fail"), viewEvents(adView("Ads" + kind + "View", tag + 2, kind + "2").getId()));
            ((ViewGroup) view.getParent()).removeView(view);
            assertEquals(kind + ": leaving the window hands back the id taken", "load_success", viewEvents(adView("Ads" + kind + "View", tag + 3, kind + "2").getId()).get(0));
        }
    }

    @Test
    public void rewardDiagnosticsAppendReadAndAckWithinTheStoreLimits() throws Exception {
        // The 55 appends e0 to e54 are not awaited one by one, so the read below relies on the
        // store keeping them in call order.
        for (int i = 0; i < 55; i++) {
            String event = new JSONObject().put("event_id", "e" + i).put("fields", new JSONObject().put("n", i)).toString();
            ads.appendRewardDiagnostic(event, new JsPromise());
        }
        // A single field of 9000 characters, stored cut to 128 characters, as the last assertion
        // shows.
        String big = new JSONObject().put("event_id", "big").put("fields", new JSONObject().put("text", "x".repeat(9000))).toString();
        waitFor(call(p -> ads.appendRewardDiagnostic(big, p)));
        // An empty JSON object is refused with E_DIAGNOSTIC_STORAGE.
        assertEquals("E_DIAGNOSTIC_STORAGE", waitFor(call(p -> ads.appendRewardDiagnostic("{}", p))).code);

        JSONArray first = new JSONArray((String) waitFor(call(ads::readRewardDiagnostics)).value);
        // The read is capped at 50 events, oldest first, starting at e0.
        assertEquals("a read returns at most 50 events", 50, first.length());
        assertEquals("e0", first.getJSONObject(0).getString("event_id"));
        JSONArray ids = new JSONArray();
        for (int i = 0; i < 55; i++) ids.put("e" + i);
        // All 55 ids are acked, but only the first 50 are deleted.
        assertTrue(waitFor(call(p -> ads.ackRewardDiagnostics(ids.toString(), p))).resolved());

        JSONArray rest = new JSONArray((String) waitFor(call(ads::readRewardDiagnostics)).value);
        // The rest are e50 to e54 followed by the big event. That makes 6, with the big one at
        // index 5 and dropped_events set to 1.
        assertEquals("an ack deletes only its first 50 ids", 6, rest.length());
        assertEquals("e50", rest.getJSONObject(0).getString("event_id"));
        JSONObject fields = rest.getJSONObject(5).getJSONObject("fields");
        assertEquals("an oversized event is cut to 128 characters a field", 128, fields.getString("text").length());
        assertEquals(1, fields.getInt("dropped_events"));
    }
}
