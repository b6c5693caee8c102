/*
 * Records how a native method settled one promise: resolve keeps the value, and the four-argument
 * reject keeps the code, message, throwable and user info. check() fails the test on any second
 * settle. resolved() tells a resolve from a reject by whether a code was recorded.
 */
package testsupport;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

/** The JS side of one promise: records how a native method settled it. */
public final class JsPromise implements Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;
    public Throwable throwable;
    public WritableMap userInfo;

    @Override
    public void resolve(Object value) {
        check();
        this.value = value;
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        check();
        // A null code is stored as EUNSPECIFIED, so resolved() still sees the reject.
        this.code = code == null ? "EUNSPECIFIED" : code;
        this.message = message;
        this.throwable = throwable;
        this.userInfo = userInfo;
    }

    private void check() {
        if (settled) throw new AssertionError("promise settled twice");
        settled = true;
    }

    public boolean resolved() {
        return settled && code == null;
    }

    public ReadableMap map() {
        return (ReadableMap) value;
    }

    @Override
    public String toString() {
        // For example, a stop with nothing recorded reads as "rejected MIC_EMPTY: " followed by
        // the message.
        return !settled ? "pending" : code == null ? "resolved " + value : "rejected " + code + ": " + message;
    }
}
