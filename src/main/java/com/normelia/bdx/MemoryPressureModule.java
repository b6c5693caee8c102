/*
 * React Native module named MemoryPressure. It registers itself as a component callback when
 * constructed and unregisters when the React instance is torn down. Trim levels that signal
 * pressure and onLowMemory each send a memoryWarning event with no payload to JavaScript.
 */
package com.normelia.bdx;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class MemoryPressureModule extends ReactContextBaseJavaModule implements ComponentCallbacks2 {

    private final ReactApplicationContext reactContext;

    public MemoryPressureModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.reactContext.registerComponentCallbacks(this);
    }

    @Override
    public String getName() {
        return "MemoryPressure";
    }

    @Override
    public void onTrimMemory(int level) {
        // Emits for RUNNING_LOW (10), RUNNING_CRITICAL (15) and any level from BACKGROUND (40) up,
        // which includes MODERATE (60) and COMPLETE (80). RUNNING_MODERATE (5) and UI_HIDDEN (20)
        // emit nothing.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            emitMemoryWarning();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        emitMemoryWarning();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Unregistering before the parent teardown stops trim callbacks from reaching a dead
        // module.
        this.reactContext.unregisterComponentCallbacks(this);
        super.onCatalystInstanceDestroy();
    }

    private void emitMemoryWarning() {
        // Without an active instance there is no JavaScript event emitter, so the warning is
        // dropped.
        if (!this.reactContext.hasActiveCatalystInstance()) {
            return;
        }

        this.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("memoryWarning", null);
    }
}
