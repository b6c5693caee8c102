// Stand-in for React Native's ReactContextBaseJavaModule (React Native cannot run here; see README).
package com.facebook.react.bridge;

import android.app.Activity;
import java.util.Map;

/**
 * Keeps the module's application context; built without one, getReactApplicationContext returns
 * null here, whereas React Native's assertion throws.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule() {
        this(null);
    }

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    public final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }

    public Map<String, Object> getConstants() {
        return null;
    }

    @Override
    public void initialize() {}

    /** Called by invalidate(), as in React Native. */
    public void onCatalystInstanceDestroy() {}

    @Override
    public void invalidate() {
        onCatalystInstanceDestroy();
    }
}
