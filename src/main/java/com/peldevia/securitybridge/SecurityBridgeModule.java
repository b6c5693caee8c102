/*
 * React Native module named SecurityBridge that returns values from SecurityNativeBridge through
 * blocking synchronous calls. A null or empty native result is replaced by a fixed fallback
 * string, so JavaScript never receives null or an empty string.
 */
package com.peldevia.securitybridge;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SecurityBridgeModule extends ReactContextBaseJavaModule {

    /**
     * Package-private, so only classes in this package can construct the module.
     */
    SecurityBridgeModule(ReactApplicationContext context) {
        super(context);
    }
    @NonNull
    @Override
    public String getName() {
        return "SecurityBridge";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAppFinger(int scene) {
        String finger = SecurityNativeBridge.getAppFinger(scene);
        return (finger == null || finger.isEmpty()) ? "finger_fallback" : finger;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getSecretKey(int scene) {
        String key = SecurityNativeBridge.getSecretKey(scene);
        return (key == null || key.isEmpty()) ? "sk_fallback" : key;
    }
}
