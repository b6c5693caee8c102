package views;

import android.view.View;
import android.view.ViewGroup;

import com.normelia.bdx.R;

/**
 * Finds a view by the nativeID React gave it. React keeps a view's nativeID as the view's tag under
 * R.id.view_tag_native_id.
 */
public final class TaggedViewFinder {
    private TaggedViewFinder() {}

    /**
     * Depth-first search from root, root included. Returns null when no view carries the nativeID.
     */
    public static View findView(View root, String nativeId) {
        if (root == null || nativeId == null) {
            return null;
        }
        if (nativeId.equals(root.getTag(R.id.view_tag_native_id))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = findView(group.getChildAt(index), nativeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
