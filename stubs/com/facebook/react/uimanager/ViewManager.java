// Stand-in for React Native's ViewManager (React Native cannot run here; see README).
package com.facebook.react.uimanager;

import android.view.View;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Creates the view for a React tag, as the UI manager does. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        addEventEmitters(reactContext, view);
        return view;
    }

    /** Called once the view has its tag, so the manager can hook up the view's events. */
    protected void addEventEmitters(ThemedReactContext reactContext, T view) {}

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
