/*
 * Base for the ad view managers: a subclass only says which provider makes the view, and this
 * class supplies the fallback view, the event target and the props.
 */
package com.peldevia.ads

import android.view.View
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * An ad view from the default platform's provider, configured by props and sending onFeedEvent to
 * its own React tag.
 */
abstract class AdsViewManager : SimpleViewManager<View>() {
  /**
   * May return null when the provider has no view to give.
   */
  protected abstract fun createAdView(platform: AdPlatform, reactContext: ThemedReactContext): View?

  override fun createViewInstance(reactContext: ThemedReactContext): View {
    // A null view is replaced by an empty FrameLayout, so React always gets a view; props and
    // events then go nowhere, since the casts below fail on it.
    return createAdView(AdsProviderRegistry.getPlatform(null, reactContext), reactContext) ?: FrameLayout(reactContext)
  }

  /**
   * Only views implementing AdsEventTarget get the tag; others send no events.
   */
  override fun addEventEmitters(reactContext: ThemedReactContext, view: View) {
    (view as? AdsEventTarget)?.setEventTargetId(view.id)
  }

  /**
   * Every setter forwards its prop only to views implementing AdsFeedConfigurable. An unset string
   * prop arrives as null, an unset number as 0.
   */
  @ReactProp(name = "slotId")
  fun setSlotId(view: View, value: String?) {
    (view as? AdsFeedConfigurable)?.setSlotId(value)
  }

  @ReactProp(name = "requestId")
  fun setRequestId(view: View, value: String?) {
    (view as? AdsFeedConfigurable)?.setRequestId(value)
  }

  @ReactProp(name = "adWidth")
  fun setAdWidth(view: View, value: Int) {
    (view as? AdsFeedConfigurable)?.setAdWidth(value)
  }

  @ReactProp(name = "adHeight")
  fun setAdHeight(view: View, value: Int) {
    (view as? AdsFeedConfigurable)?.setAdHeight(value)
  }

  @ReactProp(name = "appId")
  fun setAppId(view: View, value: String?) {
    (view as? AdsFeedConfigurable)?.setAppId(value)
  }

  @ReactProp(name = "appKey")
  fun setAppKey(view: View, value: String?) {
    (view as? AdsFeedConfigurable)?.setAppKey(value)
  }

  /**
   * A direct event goes only to the view's own onFeedEvent handler in JS, with no bubbling.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    return mapOf("onFeedEvent" to mapOf("registrationName" to "onFeedEvent"))
  }
}
