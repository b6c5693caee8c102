/*
 * Hands React Native one native module, SecurityBridgeModule built on the given React application
 * context, and no view managers, so the package adds a bridge API but no native UI components.
 */
package com.peldevia.securitybridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Registers SecurityBridgeModule, whose constructor is package-private; no view managers. */
public class SecurityBridgePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on each call and returned in an immutable one-element list.
        return Collections.singletonList(new SecurityBridgeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
