package com.peldevia.pip;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the picture-in-picture, floating player and playback native modules with React Native.
 * This package provides no view managers.
 */
public class PipReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> nativeModules = new ArrayList<>();
        nativeModules.add(new PictureInPictureModule(reactContext));
        nativeModules.add(new FloatingPlayerModule(reactContext));
        nativeModules.add(new AudioPlaybackModule(reactContext));
        nativeModules.add(new SleepTimerModule(reactContext));
        nativeModules.add(new AudioNotificationPermissionModule(reactContext));
        return nativeModules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
