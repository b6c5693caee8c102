// Stand-in for React Native's DeviceEventManagerModule (React Native cannot run here; see README).
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {}

    /** ReactContext.getJSModule answers it with the recorded JS side. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
