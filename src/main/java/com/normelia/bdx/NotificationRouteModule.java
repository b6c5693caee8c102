/*
 * Carries a route string from a tapped notification into JavaScript. contentIntent builds the
 * PendingIntent that opens MainActivity with the route as an extra. On a cold start, JavaScript
 * pulls the route with consumeInitialRoute. When the activity is already running, the listener
 * registered in initialize receives the new intent and emits the route as a
 * notificationRouteOpened event. Both paths read through takeRoute, which strips the extra so a
 * given Intent object yields its route only once.
 */
package com.normelia.bdx;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/** Takes notification routes out of the Activity intent and hands them to JavaScript. */
public class NotificationRouteModule extends ReactContextBaseJavaModule {
  private static final String EVENT = "notificationRouteOpened";
  public static final String EXTRA_ROUTE = "notificationRoute";

  private final ReactApplicationContext reactContext;
  /**
   * Kept in a field so invalidate removes the same listener instance that initialize added.
   */
  private final BaseActivityEventListener activityListener = new BaseActivityEventListener() {
    @Override
    public void onNewIntent(Intent intent) {
      String route = takeRoute(intent);
      // takeRoute runs before the instance check, so a route that arrives while no JS instance is
      // active is removed from the intent and never emitted.
      if (route != null && reactContext.hasActiveCatalystInstance()) {
        WritableMap event = Arguments.createMap();
        event.putString("route", route);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT, event);
      }
    }
  };

  public NotificationRouteModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override public String getName() { return "NotificationRoute"; }

  @ReactMethod
  public void consumeInitialRoute(Promise promise) {
    Activity activity = getCurrentActivity();
    // Resolves null when there is no current activity or no route extra. A second call on the same
    // intent also resolves null, because the first call removed the extra.
    promise.resolve(activity == null ? null : takeRoute(activity.getIntent()));
  }

  @ReactMethod
  public void addListener(String eventName) {
    // Required by RN's event-emitter bridge; listener lifetime is JS-owned.
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Required by RN's event-emitter bridge; listener lifetime is JS-owned.
  }

  /** Builds the notification PendingIntent that opens MainActivity with a route extra. */
  public static PendingIntent contentIntent(Context context, String route, int requestCode) {
    // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
    // requestCode and target, so notifications need distinct request codes to keep distinct
    // routes. SINGLE_TOP lets a MainActivity already on top receive the intent as a new intent
    // instead of being recreated.
    return PendingIntent.getActivity(
        context,
        requestCode,
        new Intent(context, MainActivity.class)
            .putExtra(EXTRA_ROUTE, route)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static String takeRoute(Intent intent) {
    if (intent == null) return null;
    String route = intent.getStringExtra(EXTRA_ROUTE);
    // Removing the extra mutates the Intent itself, so any later read of this object sees no
    // route.
    if (route != null) intent.removeExtra(EXTRA_ROUTE);
    return route;
  }

  @Override
  public void initialize() {
    super.initialize();
    reactContext.addActivityEventListener(activityListener);
  }

  @Override
  public void invalidate() {
    reactContext.removeActivityEventListener(activityListener);
    super.invalidate();
  }
}
