// Stand-in for React Native's LifecycleEventListener (React Native cannot run here; see README).
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
