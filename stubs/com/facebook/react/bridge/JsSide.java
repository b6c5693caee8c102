// Stand-in for React Native's JavaScript side. It records (and logs) every device and view event that JS would receive, so a caller can read them (React Native cannot run here; see README).
package com.facebook.react.bridge;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public final class JsSide {
    public static final class Event {
        public final String name;
        /** The view's tag for a view event, -1 for a device event. */
        public final int viewTag;
        public final Object payload;

        Event(String name, int viewTag, Object payload) {
            this.name = name;
            this.viewTag = viewTag;
            this.payload = payload;
        }

        public ReadableMap map() {
            return (ReadableMap) payload;
        }

        @Override
        public String toString() {
            return name + (viewTag >= 0 ? "@" + viewTag : "") + " " + payload;
        }
    }

    private final List<Event> events = new ArrayList<>();

    synchronized void receive(String name, int viewTag, Object payload) {
        Event event = new Event(name, viewTag, payload);
        events.add(event);
        Log.i("JsSide", event.toString());
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<Event> events(String name) {
        List<Event> named = new ArrayList<>();
        for (Event event : events) {
            if (event.name.equals(name)) named.add(event);
        }
        return named;
    }
}
