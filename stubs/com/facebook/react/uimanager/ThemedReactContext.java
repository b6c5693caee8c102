// Stand-in for React Native's ThemedReactContext (React Native cannot run here; see README).
package com.facebook.react.uimanager;

import android.content.Context;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    private final ReactApplicationContext reactApplicationContext;

    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base);
        this.reactApplicationContext = reactApplicationContext;
    }

    public ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    /** JS modules and native modules are the application context's, as in React Native. */
    @Override
    public <T> T getJSModule(Class<T> moduleClass) {
        return reactApplicationContext.getJSModule(moduleClass);
    }

    @Override
    public <T> T getNativeModule(Class<T> moduleClass) {
        return reactApplicationContext.getNativeModule(moduleClass);
    }
}
