// Stand-in for React Native's ReactActivity (see README): a plain Activity that starts the host and
// forwards its lifecycle, results and new intents to the React context, which keeps it as the
// current activity.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import com.facebook.react.bridge.ReactContext;

/**
 * Unlike React Native's ReactActivity, which extends AppCompatActivity and renders the JS app in a
 * root view, this stub is a plain Activity that shows an empty FrameLayout and passes lifecycle,
 * results and new intents straight to the current React context.
 */
public class ReactActivity extends Activity {
    private boolean resumed;

    protected ReactHost getReactHost() {
        return ((ReactApplication) getApplication()).getReactHost();
    }

    protected ReactContext getReactContext() {
        return getReactHost().getCurrentReactContext();
    }

    private final ReactInstanceEventListener readyListener = new ReactInstanceEventListener() {
        @Override
        public void onReactContextInitialized(ReactContext context) {
            getReactHost().removeReactInstanceEventListener(this);
            if (resumed) {
                context.onHostResume(ReactActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Where React Native's root view would draw the JS screens.
        setContentView(new FrameLayout(this));
        if (getReactContext() == null) {
            getReactHost().addReactInstanceEventListener(readyListener);
            getReactHost().start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        ReactContext context = getReactContext();
        if (context != null) {
            context.onHostResume(this);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        ReactContext context = getReactContext();
        if (context != null) {
            context.onHostPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getReactHost().removeReactInstanceEventListener(readyListener);
        ReactContext context = getReactContext();
        if (context != null) {
            context.onHostDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ReactContext context = getReactContext();
        if (context != null) {
            context.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ReactContext context = getReactContext();
        if (context != null) {
            context.onNewIntent(intent);
        }
    }
}
