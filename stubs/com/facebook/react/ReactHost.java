// Stand-in for React Native's ReactHost (see README). There is no JavaScript engine: start() creates
// the ReactApplicationContext, builds the modules and view managers of the packages it was given,
// initializes the modules and tells the ReactInstanceEventListeners, on the main thread.
package com.facebook.react;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactHost {
    private final Context application;
    private final List<ReactPackage> packages;
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();
    private ReactApplicationContext currentReactContext;
    private boolean starting;

    public ReactHost(Context application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = new ArrayList<>(packages);
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public List<ViewManager> getViewManagers() {
        return viewManagers;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.remove(listener);
    }

    /** Starts the instance once; the context is created on the next main-looper turn, as a real start is asynchronous. */
    public void start() {
        if (starting) {
            return;
        }
        starting = true;
        new Handler(Looper.getMainLooper()).post(this::createContext);
    }

    private void createContext() {
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new UIManagerModule());
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(context));
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        context.registerModules(modules);
        for (NativeModule module : modules) {
            module.initialize();
        }
        currentReactContext = context;
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(context);
        }
    }

    /** Invalidates every module and drops the context, as a host being torn down does. */
    public void destroy() {
        ReactApplicationContext context = currentReactContext;
        currentReactContext = null;
        starting = false;
        viewManagers.clear();
        if (context != null) {
            context.destroy();
        }
    }
}
