/*
 * Loads the security-bridge native library once when the class initializes and records whether
 * loading worked. Its two accessors return an empty string when the library is missing and
 * otherwise pass the scene to the native methods.
 */
package com.peldevia.securitybridge;

abstract class SecurityNativeBridge {
    /**
     * Written only by the static initializer, so its value is fixed once class loading finishes.
     */
    private static volatile boolean loaded = false;

    static {
        try {
            System.loadLibrary("security-bridge");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
        }
    }

    static String getAppFinger(int scene) {
        if (!loaded) {
            // Calling the native method unloaded would throw UnsatisfiedLinkError, so an empty
            // string is returned, which SecurityBridgeModule replaces with its fallback.
            return "";
        }
        return nativeGetAppFinger(scene);
    }

    static String getSecretKey(int scene) {
        if (!loaded) {
            return "";
        }
        return nativeGetSecretKey(scene);
    }

    private static native String nativeGetAppFinger(int scene);

    private static native String nativeGetSecretKey(int scene);
}
