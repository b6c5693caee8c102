/*
 * Loads, caches and shows splash ads through the ad SDK, keyed by request id or, for preloads
 * without one, by "slot:<slotId>". The companion holds the cached ads, the keys still loading and
 * the keys discarded while loading, all behind one lock, so every instance shares them. A preload
 * or request starts a load, waits for SDK initialization, builds the ad and caches it once it
 * loads; request first tries to move a ready preloaded ad under its own id. show takes the ad out
 * of the cache, puts it in the startup host's container and ends once, on dismissal, failure or
 * host timeout, while discard is checked at several points of a load.
 */
package com.peldevia.ads.taku

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import com.peldevia.ads.StartupSplashHost
import com.peldevia.ads.providers.SplashAdProvider

class TakuSplashProvider : SplashAdProvider {

    companion object {
        private const val TAG = "TakuSplashProvider"
        private const val DEFAULT_TIMEOUT_MS = 5000
        /**
         * Ads that finished loading, keyed by cache key; acquireIfReady removes an ad when it is
         * taken for showing.
         */
        private val cachedAds = mutableMapOf<String, ATSplashAd>()
        /**
         * Keys with a load in flight; beginLoading uses it to turn away a second load for the same
         * key.
         */
        private val loadingRequests = mutableSetOf<String>()
        /**
         * Keys discarded while their load was running; the load path checks them and drops the
         * result instead of caching it.
         */
        private val discardedLoads = mutableSetOf<String>()
        private val stateLock = Any()

        /**
         * Example: requestId "r1" gives "r1", while a null requestId with slot "s9" gives
         * "slot:s9", the key promotePreloadedAd looks up.
         */
        private fun cacheKey(slotId: String, requestId: String?): String {
            return requestId ?: "slot:$slotId"
        }

        private fun cachedAd(cacheKey: String): ATSplashAd? = synchronized(stateLock) {
            cachedAds[cacheKey]
        }

        /**
         * Returns false when the key is already loading; otherwise it clears an old discard mark
         * so that the mark cannot cancel this fresh load.
         */
        private fun beginLoading(cacheKey: String): Boolean = synchronized(stateLock) {
            if (loadingRequests.contains(cacheKey)) return false
            discardedLoads.remove(cacheKey)
            loadingRequests.add(cacheKey)
            true
        }

        /**
         * Returns false and caches nothing when the key was discarded during the load, so the
         * caller destroys the ad; a null ad still ends the load and returns true.
         */
        private fun completeLoading(cacheKey: String, ad: ATSplashAd?): Boolean = synchronized(stateLock) {
            loadingRequests.remove(cacheKey)
            if (discardedLoads.remove(cacheKey)) {
                return false
            }
            ad?.let { cachedAds[cacheKey] = it }
            true
        }

        /**
         * True only when a discard arrived for this key, and in that case it also ends the load so
         * the key can load again.
         */
        private fun consumeCancellation(cacheKey: String): Boolean = synchronized(stateLock) {
            if (!discardedLoads.remove(cacheKey)) return false
            loadingRequests.remove(cacheKey)
            true
        }

        /**
         * Clears every record of the key and returns any cached ad for the caller to destroy.
         */
        private fun failLoading(cacheKey: String): ATSplashAd? = synchronized(stateLock) {
            loadingRequests.remove(cacheKey)
            discardedLoads.remove(cacheKey)
            cachedAds.remove(cacheKey)
        }

        private fun replaceCached(cacheKey: String): ATSplashAd? = synchronized(stateLock) {
            cachedAds.remove(cacheKey)
        }

        /**
         * Hands out the ad only when the SDK reports it ready; an ad that is not ready stays
         * cached and null is returned.
         */
        fun acquireIfReady(requestId: String): ATSplashAd? = synchronized(stateLock) {
            val ad = cachedAds[requestId] ?: return null
            if (!ad.isAdReady) return null
            cachedAds.remove(requestId)
            ad
        }

        /**
         * A load in flight is marked discarded so its later callbacks drop the result; a cached ad
         * is removed under the lock and destroyed outside it.
         */
        fun discard(requestId: String) {
            val ad = synchronized(stateLock) {
                if (loadingRequests.remove(requestId)) {
                    discardedLoads.add(requestId)
                }
                cachedAds.remove(requestId)
            }
            ad?.onDestory()
        }

        fun hasPreloaded(): Boolean = synchronized(stateLock) {
            cachedAds.values.any { it.isAdReady }
        }

        fun isPreloading(): Boolean = synchronized(stateLock) {
            loadingRequests.isNotEmpty()
        }

        /**
         * Moves a ready ad from the slot's preload key to requestId, where show looks for it; an
         * ad that is not ready stays under the preload key.
         */
        fun promotePreloadedAd(slotId: String, requestId: String): Boolean {
            val preloadKey = cacheKey(slotId, null)
            return synchronized(stateLock) {
                val ad = cachedAds[preloadKey]
                if (ad?.isAdReady == true) {
                    cachedAds.remove(preloadKey)
                    cachedAds[requestId] = ad
                    true
                } else {
                    false
                }
            }
        }

        /** The SDK-init callback of a splash load in static form, as TakuSplashInvoker calls it. */
        @JvmStatic
        fun handleSplashLoad(cacheKey: String, callback: (Boolean, String?) -> Unit, fetchDelay: Int?, activity: Activity,
                             slotId: String, supportDeepLink: Boolean?, sdkReady: Boolean, initError: String?): Any {
            TakuSplashProvider().loadSplashAdWhenReady(cacheKey, callback, fetchDelay, activity, slotId, supportDeepLink, sdkReady, initError)
            return Unit
        }
    }

    override fun discard(requestId: String) {
        Companion.discard(requestId)
    }

    override fun hasPreloaded(): Boolean {
        return Companion.hasPreloaded()
    }

    override fun isPreloading(): Boolean {
        return Companion.isPreloading()
    }

    override fun preload(
        activity: Activity,
        appId: String?,
        appKey: String?,
        slotId: String,
        requestId: String?,
        fetchDelay: Int?,
        supportDeepLink: Boolean?,
        callback: (Boolean, String?) -> Unit
    ) {
        // replaceExisting false keeps a ready cached ad instead of loading again.
        loadSplashAd(activity, appId, appKey, slotId, cacheKey(slotId, requestId), fetchDelay, supportDeepLink, replaceExisting = false, callback)
    }

    override fun request(
        activity: Activity,
        appId: String?,
        appKey: String?,
        slotId: String,
        requestId: String,
        fetchDelay: Int?,
        supportDeepLink: Boolean?,
        callback: (Boolean, String?) -> Unit
    ) {
        // Reusing the preloaded ad reports success at once, with no new load.
        if (promotePreloadedAd(slotId, requestId)) {
            Log.d(TAG, "Splash request reused preloaded ad for slot=$slotId requestId=$requestId")
            callback(true, null)
            return
        }
        // A request replaces whatever is cached under its id.
        loadSplashAd(activity, appId, appKey, slotId, requestId, fetchDelay, supportDeepLink, replaceExisting = true, callback)
    }

    private fun loadSplashAd(
        activity: Activity,
        appId: String?,
        appKey: String?,
        slotId: String,
        cacheKey: String,
        fetchDelay: Int?,
        supportDeepLink: Boolean?,
        replaceExisting: Boolean,
        callback: (Boolean, String?) -> Unit
    ) {
        val currentAd = cachedAd(cacheKey)
        // Only preloads stop early on a ready ad; requests go on.
        if (!replaceExisting && currentAd?.isAdReady == true) {
            Log.d(TAG, "Splash preload skipped, cache ready for key=$cacheKey")
            callback(true, null)
            return
        }
        // A second call for a key that is already loading gets success at once, and only the first
        // call's callback hears how the load ends.
        if (!beginLoading(cacheKey)) {
            Log.d(TAG, "Splash load skipped, already loading key=$cacheKey")
            callback(true, null)
            return
        }
        // An expired ad a preload finds under its key is destroyed too, not left to be overwritten.
        if (replaceExisting || currentAd != null) replaceCached(cacheKey)?.onDestory()

        // The load goes on in the init callback, which passes sdkReady and initError.
        TakuAdPlatform.ensureInitialized(activity, appId, appKey) { sdkReady, initError ->
            loadSplashAdWhenReady(cacheKey, callback, fetchDelay, activity, slotId, supportDeepLink, sdkReady, initError)
        }
    }

    private fun loadSplashAdWhenReady(
        cacheKey: String,
        callback: (Boolean, String?) -> Unit,
        fetchDelay: Int?,
        activity: Activity,
        slotId: String,
        supportDeepLink: Boolean?,
        sdkReady: Boolean,
        initError: String?
    ) {
        // A discard that came during SDK initialization stops the load before any ad is built.
        if (consumeCancellation(cacheKey)) {
            callback(false, "discarded")
            return
        }

        if (!sdkReady) {
            failLoading(cacheKey)?.onDestory()
            callback(false, initError ?: "Taku SDK not ready")
            return
        }

        // Example: a fetchDelay of 3000 gives 3000 ms, while null, 0 or -1 gives 5000.
        val timeout = if (fetchDelay != null && fetchDelay > 0) fetchDelay else DEFAULT_TIMEOUT_MS
        // The listener reads this because it cannot refer to splashAd during construction; it is
        // assigned before loadAd runs.
        var createdAd: ATSplashAd? = null

        val splashAd = ATSplashAd(activity, slotId, object : ATSplashAdListener {
            override fun onAdLoaded(isTimeout: Boolean) {
                Log.d(TAG, "Splash loaded, timeout=$isTimeout, key=$cacheKey")
                // For a discarded key the new ad is destroyed instead of cached, and the caller
                // gets "discarded".
                if (completeLoading(cacheKey, createdAd)) {
                    callback(true, null)
                } else {
                    createdAd?.onDestory()
                    callback(false, "discarded")
                }
            }

            override fun onAdLoadTimeout() {
                Log.e(TAG, "Splash load timeout, key=$cacheKey")
                // Ends the load and destroys any ad still cached under the same key.
                failLoading(cacheKey)?.onDestory()
                callback(false, "timeout")
            }

            override fun onNoAdError(error: AdError) {
                Log.e(TAG, "Splash load failed: ${error.code} - ${error.desc}")
                failLoading(cacheKey)?.onDestory()
                callback(false, "${error.code}:${error.desc}")
            }

            override fun onAdShow(info: ATAdInfo) {}
            override fun onAdClick(info: ATAdInfo) {}
            override fun onAdDismiss(info: ATAdInfo, extraInfo: ATSplashAdExtraInfo) {}
        }, timeout)
        createdAd = splashAd

        val localExtra = HashMap<String, Any>()
        // Deep links are allowed when the caller gives no preference.
        localExtra["ad_is_support_deep_link"] = supportDeepLink ?: true
        splashAd.setLocalExtra(localExtra)

        // A discard that arrived while the ad was being built stops it here, before loadAd.
        if (consumeCancellation(cacheKey)) {
            splashAd.onDestory()
            callback(false, "discarded")
            return
        }
        splashAd.loadAd()
    }

    override fun show(
        activity: Activity,
        requestId: String,
        showTimeoutMs: Int?,
        callback: (Boolean, String?) -> Unit
    ) {
        // Read before the post to the UI thread, so time spent waiting in the queue counts against
        // the show timeout.
        val showStartUptimeMs = SystemClock.uptimeMillis()
        // 在 UI 线程中执行展示流程
        activity.runOnUiThread {
            showSplashAd(requestId, callback, activity, showTimeoutMs, showStartUptimeMs)
        }
    }

    private fun showSplashAd(
        requestId: String,
        callback: (Boolean, String?) -> Unit,
        activity: Activity,
        showTimeoutMs: Int?,
        showStartUptimeMs: Long
    ) {
        // Taking the ad out of the cache makes a second show for the same id fail as not ready.
        val splashAd = acquireIfReady(requestId)
        if (splashAd == null) {
            callback(false, "Ad not ready or expired")
            return
        }
        val host = StartupSplashHost.find(activity)
        // With no startup host or with a closing activity there is nowhere to show the ad, so it
        // is destroyed unshown.
        if (host == null || activity.isFinishing || activity.isDestroyed) {
            splashAd.onDestory()
            callback(false, "Startup already finished; late splash skipped")
            return
        }

        var finalized = false
        var shownConfirmed = false
        var adContainer: ViewGroup? = null

        // Every outcome ends here; the finalized flag turns later calls into no-ops, so the
        // container is detached, the ad destroyed, the host closed and the callback run once, and
        // a failed destroy is only logged so the host still closes.
        fun finish(success: Boolean, error: String?) {
            if (finalized) return
            finalized = true
            adContainer?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                it.removeAllViews()
            }
            runCatching { splashAd.onDestory() }
                .onFailure { Log.e(TAG, "Error destroying splash ad", it) }
            host.close(if (success) "ad_dismissed" else "ad_failed")
            callback(success, error)
        }

        try {
            val timeoutMs = showTimeoutMs ?: DEFAULT_TIMEOUT_MS
            // Example: a 5000 ms timeout with 1200 ms already spent since show was called leaves
            // 3800 ms for the host.
            val remainingTimeoutMs = timeoutMs - (SystemClock.uptimeMillis() - showStartUptimeMs)
            // The lambda is the host's way out, ending the show as failed if startup ends first.
            adContainer = host.beginAd(remainingTimeoutMs) {
                finish(false, "Startup ended before splash completed")
            }
            if (adContainer == null) {
                finish(false, "Startup already finished; late splash skipped")
                return
            }

            // Replaces the load listener, and each callback is moved to the UI thread so that
            // finish and the flags are touched from one thread.
            splashAd.setAdListener(object : ATSplashAdListener {
                override fun onAdLoaded(isTimeout: Boolean) {
                    // 预加载回调，show 阶段不使用
                }

                override fun onAdLoadTimeout() {
                    activity.runOnUiThread {
                        finish(false, "Splash show timeout")
                    }
                }

                override fun onNoAdError(error: AdError) {
                    activity.runOnUiThread {
                        finish(false, "Show error: ${error.code} ${error.desc}")
                    }
                }

                override fun onAdShow(info: ATAdInfo) {
                    activity.runOnUiThread {
                        if (finalized) return@runOnUiThread
                        // The host decides whether the show still counts, and a refusal ends it as
                        // failed.
                        shownConfirmed = host.confirmAdShown()
                        if (!shownConfirmed) {
                            finish(false, "Late splash show confirmation")
                        }
                    }
                }

                override fun onAdClick(info: ATAdInfo) {}

                override fun onAdDismiss(info: ATAdInfo, extraInfo: ATSplashAdExtraInfo) {
                    activity.runOnUiThread {
                        // A dismissal is a success only if the host confirmed the show first.
                        finish(shownConfirmed, if (shownConfirmed) null else "Splash dismissed before show confirmation")
                    }
                }
            })

            splashAd.show(activity, adContainer!!)
        } catch (e: Exception) {
            Log.e(TAG, "Error showing splash ad", e)
            // Any exception from beginAd, setAdListener or show still goes through finish, so the
            // host is closed and the callback runs.
            finish(false, "Error showing splash ad: ${e.message}")
        }
    }
}
