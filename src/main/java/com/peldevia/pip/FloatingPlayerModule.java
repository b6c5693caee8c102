/*
 * Exposes a React Native module named FloatingPlayer that asks for the draw-over-other-apps
 * permission and drives FloatingPlayerService from JavaScript. Each @ReactMethod does its
 * permission and service work on the UI thread. A permission request keeps a single pending
 * promise. That promise is settled by whichever comes first: the settings screen's activity
 * result, the host resuming after it paused for that screen, or host destruction. Host lifecycle
 * callbacks also call the service's restore, mark-ready and dismiss methods.
 */
package com.peldevia.pip;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public final class FloatingPlayerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  /**
   * Request code for the overlay settings screen, matched in onActivityResult to pick out this
   * result from others the activity receives.
   */
  private static final int PERMISSION_REQUEST = 8241;

  private final ReactApplicationContext context;
  /**
   * Any result carrying the request code settles the pending promise, whatever its result code,
   * because the answer is read again from Settings.canDrawOverlays.
   */
  private final BaseActivityEventListener activityListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      if (requestCode == PERMISSION_REQUEST) {
        finishPermissionRequest();
      }
    }
  };

  /**
   * Pending promise of the one permission request allowed at a time, or null when none is open.
   */
  private Promise permissionPromise;
  /**
   * Set when the host pauses while a request is pending, so the next resume settles the request
   * even if no activity result arrives.
   */
  private boolean leftForPermission;

  public FloatingPlayerModule(ReactApplicationContext context) {
    super(context);
    this.context = context;
  }

  @Override
  public String getName() {
    return "FloatingPlayer";
  }

  @Override
  public void initialize() {
    super.initialize();
    context.addLifecycleEventListener(this);
    context.addActivityEventListener(activityListener);
  }

  @Override
  public void invalidate() {
    context.removeLifecycleEventListener(this);
    context.removeActivityEventListener(activityListener);
    // On teardown, settles any open permission request and dismisses the overlay on the UI thread,
    // the same way a host destroy does.
    UiThreadUtil.runOnUiThread(this::onHostDestroy);
    super.invalidate();
  }

  @ReactMethod
  public void requestPermission(Promise promise) {
    UiThreadUtil.runOnUiThread(() -> {
      if (Settings.canDrawOverlays(context)) {
        promise.resolve(true);
        return;
      }
      Activity activity = getCurrentActivity();
      // A second request while one is pending is rejected, not queued, so the first promise is
      // never overwritten.
      if (activity == null || permissionPromise != null) {
        promise.reject("OVERLAY_UNAVAILABLE", "无法打开悬浮窗权限设置");
        return;
      }
      permissionPromise = promise;
      leftForPermission = false;
      try {
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.getPackageName())
        );
        activity.startActivityForResult(intent, PERMISSION_REQUEST);
      } catch (Exception exception) {
        // Clearing the pending promise before rejecting keeps a failed launch from blocking later
        // requests.
        permissionPromise = null;
        promise.reject("OVERLAY_PERMISSION", "请在系统设置中允许显示在其他应用上层", exception);
      }
    });
  }

  @ReactMethod
  public void show(String fileId, ReadableMap source, Promise promise) {
    String fileName = source.getString("title");
    UiThreadUtil.runOnUiThread(() -> {
      Activity activity = getCurrentActivity();
      if (activity == null || activity.isFinishing()) {
        promise.reject("OVERLAY_UNAVAILABLE", "播放器页面已关闭");
        return;
      }
      if (!Settings.canDrawOverlays(context)) {
        promise.reject("OVERLAY_PERMISSION", "请先允许显示在其他应用上层");
        return;
      }
      // The callback turns each service event into a FloatingPlayerEvent for JavaScript, tagged
      // with fileId as sourceNativeID. The promise is passed on rather than settled here.
      FloatingPlayerService.startOverlay(activity, fileId, fileName, (
          type,
          playing,
          speed,
          reason
      ) -> {
        // Events that arrive after the React instance is gone are dropped instead of emitted.
        if (!context.hasActiveReactInstance()) {
          return;
        }
        WritableMap payload = Arguments.createMap();
        payload.putString("sourceNativeID", fileId);
        payload.putString("type", type);
        payload.putBoolean("playing", playing);
        payload.putDouble("speed", speed);
        payload.putString("reason", reason);
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("FloatingPlayerEvent", payload);
      }, promise);
    });
  }

  @ReactMethod
  public void update(String fileId, ReadableMap source) {
    String fileName = source.getString("title");
    UiThreadUtil.runOnUiThread(() -> FloatingPlayerService.updateDescription(fileId, fileName));
  }

  @ReactMethod
  public void dismiss(String fileId) {
    UiThreadUtil.runOnUiThread(() -> FloatingPlayerService.dismiss(fileId, "closed"));
  }

  @Override
  public void onHostResume() {
    if (leftForPermission) {
      finishPermissionRequest();
    }
    FloatingPlayerService.restoreOverlay();
  }

  @Override
  public void onHostPause() {
    if (permissionPromise != null) {
      leftForPermission = true;
    }
    FloatingPlayerService.markReady();
  }

  @Override
  public void onHostDestroy() {
    // Settles a pending request first, so its promise does not stay open once the host is gone. It
    // then dismisses with a null fileId and reason destroyed.
    finishPermissionRequest();
    FloatingPlayerService.dismiss(null, "destroyed");
  }

  /**
   * The field is cleared before resolving, so when both the activity result and onHostResume fire,
   * the second finds null and returns. The value resolved is whether the permission is held now,
   * so false means the user left settings without granting it.
   */
  private void finishPermissionRequest() {
    Promise promise = permissionPromise;
    if (promise == null) {
      return;
    }
    permissionPromise = null;
    leftForPermission = false;
    promise.resolve(Settings.canDrawOverlays(context));
  }
}
