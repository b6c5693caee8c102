// Stand-in for React Native's NativeModule (React Native cannot run here; see README).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    default void initialize() {}

    default void invalidate() {}
}
