// Stand-in for React Native's Promise (React Native cannot run here; see README).
package com.facebook.react.bridge;

/** Every overload ends in the four-argument reject. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message, Throwable throwable, WritableMap userInfo);

    default void reject(String code, String message) {
        reject(code, message, null, null);
    }

    default void reject(String code, Throwable throwable) {
        reject(code, throwable == null ? null : throwable.getMessage(), throwable, null);
    }

    default void reject(String code, String message, Throwable throwable) {
        reject(code, message, throwable, null);
    }

    default void reject(String code, String message, WritableMap userInfo) {
        reject(code, message, null, userInfo);
    }
}
