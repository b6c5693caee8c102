// Stand-in for React Native's ReactApplication: how ReactActivity finds the host (see README).
package com.facebook.react;

public interface ReactApplication {
    ReactHost getReactHost();
}
