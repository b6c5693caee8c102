/*
 * React Native module named PictureInPicture that reports picture-in-picture support, enters PiP
 * and tracks the play state. It passes media-control broadcasts from the PiP window to JavaScript.
 * A receiver registered in initialize and unregistered in invalidate maps control types 1, 2 and 3
 * to seekBackward, togglePlayPause and seekForward events. The isPlaying field is changed both by
 * setPlaybackState and by toggle broadcasts. Each change is pushed to the PiP window parameters
 * through PipParamsHelper.
 */
package com.peldevia.pip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class PictureInPictureModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "PictureInPicture";
  private static final String EVENT_ACTION = "PictureInPictureAction";

  /**
   * Package-private so that other classes in this package can build broadcasts with this action
   * for the receiver.
   */
  static final String ACTION_MEDIA_CONTROL = "com.peldevia.pip.MEDIA_CONTROL";
  static final String EXTRA_CONTROL_TYPE = "control_type";

  private final ReactApplicationContext reactContext;
  /**
   * Starts as true, so entering PiP before any setPlaybackState call uses the playing state.
   */
  private boolean isPlaying = true;
  /**
   * Keeps register and unregister idempotent when initialize or invalidate run more than once.
   */
  private boolean receiverRegistered = false;

  private final BroadcastReceiver mediaControlReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Filters again on the action, because the receiver is the only check between the system
      // broadcast and the JavaScript events.
      if (intent == null || !ACTION_MEDIA_CONTROL.equals(intent.getAction())) {
        return;
      }

      // A missing extra gives 0, which hits the default branch and is ignored.
      final int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);

      switch (controlType) {
        case 1:
          emitAction("seekBackward");
          break;

        case 2:
          // The toggle flips the local state before notifying JavaScript, so the PiP controls
          // update even if JavaScript never calls setPlaybackState.
          isPlaying = !isPlaying;
          updatePictureInPictureParams();
          emitAction("togglePlayPause");
          break;

        case 3:
          emitAction("seekForward");
          break;

        default:
          break;
      }
    }
  };

  public PictureInPictureModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  private void emitAction(String action) {
    // Skips the event when no React instance is active, because no JavaScript emitter would
    // receive it.
    if (!reactContext.hasActiveReactInstance()) return;

    WritableMap params = Arguments.createMap();
    params.putString("action", action);

    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(EVENT_ACTION, params);
  }

  private void registerMediaControlReceiver() {
    if (receiverRegistered) return;

    IntentFilter filter = new IntentFilter(ACTION_MEDIA_CONTROL);

    // Android 13 and later require an explicit exported flag for receivers of non-system
    // broadcasts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Keep the receiver private to the app on Android 13+.
      reactContext.registerReceiver(mediaControlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      reactContext.registerReceiver(mediaControlReceiver, filter);
    }

    receiverRegistered = true;
  }

  private void unregisterMediaControlReceiver() {
    if (!receiverRegistered) return;

    try {
      reactContext.unregisterReceiver(mediaControlReceiver);
    } catch (IllegalArgumentException ignored) {
      // Ignored when the receiver is not registered.
    }

    // Cleared even when unregistering threw, so a later initialize can register again.
    receiverRegistered = false;
  }

  private void updatePictureInPictureParams() {
    // PiP parameters exist only on API 26 and later, and without a current activity there is
    // nothing to update.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    Activity activity = getCurrentActivity();
    if (activity == null) {
      return;
    }

    PipParamsHelper.updatePipParams(activity, isPlaying);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @Override
  public void initialize() {
    super.initialize();
    registerMediaControlReceiver();
  }

  @Override
  public void invalidate() {
    unregisterMediaControlReceiver();
    super.invalidate();
  }

  @ReactMethod
  public void isSupported(Promise promise) {
    // Resolves false rather than rejecting when the API level is too low or there is no current
    // activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Activity activity = getCurrentActivity();
      if (activity != null) {
        boolean supported = activity.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        promise.resolve(supported);
      } else {
        promise.resolve(false);
      }
    } else {
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void setPlaybackState(boolean isPlaying, Promise promise) {
    // Stored even when no activity is present, so the next enter or update uses it.
    this.isPlaying = isPlaying;
    updatePictureInPictureParams();
    promise.resolve(true);
  }

  @ReactMethod
  public void enter(Promise promise) {
    final Activity activity = getCurrentActivity();

    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity doesn't exist");
      return;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.reject("NOT_SUPPORTED", "PiP requires Android 8.0 or higher");
      return;
    }

    try {
      if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
        promise.reject("NOT_SUPPORTED", "Device doesn't support PiP");
        return;
      }

      boolean success = PipParamsHelper.enterPipMode(activity, isPlaying);

      if (success) {
        promise.resolve(true);
      } else {
        promise.reject("ENTER_FAILED", "Failed to enter PiP mode");
      }
    } catch (Exception error) {
      promise.reject("ERROR", error.getMessage());
    }
  }
}
