// Stand-in for React Native's UIManagerModule (React Native cannot run here; see README): it records
// the node sizes that native views ask for.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.NativeModule;
import java.util.HashMap;
import java.util.Map;

public class UIManagerModule implements NativeModule {
    private final Map<Integer, int[]> nodeSizes = new HashMap<>();

    @Override
    public String getName() {
        return "UIManager";
    }

    public void updateNodeSize(int nodeViewTag, int newWidth, int newHeight) {
        nodeSizes.put(nodeViewTag, new int[] {newWidth, newHeight});
    }

    public int[] getNodeSize(int nodeViewTag) {
        return nodeSizes.get(nodeViewTag);
    }
}
