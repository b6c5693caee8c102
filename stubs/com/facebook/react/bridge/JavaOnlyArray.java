// Stand-in for React Native's JavaOnlyArray (an array over a plain Java list) (React Native cannot run here; see README).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    public static JavaOnlyArray of(Object... items) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object item : items) {
            array.values.add(item instanceof Integer || item instanceof Long ? ((Number) item).doubleValue() : item);
        }
        return array;
    }

    @Override public int size() { return values.size(); }
    @Override public String getString(int index) { return (String) values.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

    @Override public void pushMap(ReadableMap value) { values.add(value); }

    @Override public String toString() { return values.toString(); }
}
