// Stand-in for React Native's ReactContext. JavaScript modules are answered by the recorded JS side (JsSide); native modules are looked up among those the host registered (React Native cannot run here; see README).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike React Native's ReactContext, which reaches JavaScript through the running instance, this
 * stub answers getJSModule locally, so device and view events are only recorded in its JsSide, and
 * hasActiveReactInstance reports a flag that stays true until destroy.
 */
public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    private final List<NativeModule> modules = new ArrayList<>();
    private final JsSide jsSide = new JsSide();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean resumed;
    private boolean active = true;

    public ReactContext(Context base) {
        super(base);
    }

    public JsSide getJsSide() {
        return jsSide;
    }

    public void registerModules(List<NativeModule> nativeModules) {
        modules.addAll(nativeModules);
    }

    public List<NativeModule> getNativeModules() {
        return new ArrayList<>(modules);
    }

    public NativeModule getNativeModule(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) return module;
        }
        return null;
    }

    public <T> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : modules) {
            if (moduleClass.isInstance(module)) return moduleClass.cast(module);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> moduleClass) {
        if (moduleClass == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> jsSide.receive(name, -1, data);
        }
        if (moduleClass == RCTEventEmitter.class) {
            return (T) (RCTEventEmitter) (tag, name, data) -> jsSide.receive(name, tag, data);
        }
        // Any other JS module interface gets a proxy that records the method name and arguments as
        // an event and returns null, where React Native would call into JavaScript.
        return (T) Proxy.newProxyInstance(moduleClass.getClassLoader(), new Class<?>[] {moduleClass},
            (proxy, method, args) -> {
                jsSide.receive(method.getName(), -1, args);
                return null;
            });
    }

    public void emitDeviceEvent(String eventName, Object data) {
        jsSide.receive(eventName, -1, data);
    }

    public boolean hasActiveReactInstance() {
        return active;
    }

    public boolean hasActiveCatalystInstance() {
        return active;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void runOnUiQueueThread(Runnable runnable) {
        UiThreadUtil.runOnUiThread(runnable);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
        if (resumed) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (resumed && lifecycleListeners.contains(listener)) listener.onHostResume();
            });
        }
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityListeners.remove(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        resumed = true;
        for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
    }

    public void onHostPause(Activity activity) {
        resumed = false;
        for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
    }

    public void onHostDestroy(Activity activity) {
        if (currentActivity.get() == activity) {
            resumed = false;
            for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
            currentActivity = new WeakReference<>(null);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityListeners) listener.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : activityListeners) listener.onNewIntent(intent);
    }

    /** Invalidates every module, as the host's teardown does. */
    public void destroy() {
        active = false;
        for (NativeModule module : modules) module.invalidate();
    }
}
