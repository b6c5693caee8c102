/*
 * Static wrappers each cast their Object arguments to an Android or Java type and make one call on
 * it, but first check flagGate(). A positive gate skips the call: void methods return at once and
 * the rest answer false, 0 or null. The gate is worked out from GateFlags.gateSeed on every call,
 * so changing that one field switches every wrapper at once. With the seed at -733, 0xc5 ^ -733 is
 * -538, so every call goes through.
 */
package com.jalrerex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;

/** 公告对话框用到的包装方法；flagGate() 大于 0 时不执行 */
public class GateFlagsSecondary {

    // 0xc5 is 197, below 1024, so the gate keeps the sign of GateFlags.gateSeed (-733).
    public static int flagGate() { return 0xc5 ^ GateFlags.gateSeed; }

    // 隐藏字符串不还原：返回标明表中位置的标记，而非原文
    public static String decode(short[] data, int offset, int length, int key) {
        // Only offset shapes the marker: data, length and key are never read, so equal offsets
        // give equal text.
        return "hidden:" + offset;
    }

    // Null text in escapeHtml and the dropped characters in content become this empty string.
    public static String blank() { return ""; }

    /**
     * A null argument throws NullPointerException, and whitespace-only text such as three spaces
     * counts as blank because trim() leaves nothing.
     */
    public static boolean isBlank(Object text) { return flagGate() > 0 ? false : ((String) text).trim().isEmpty(); }

    // Schemes compare as shouldOverrideUrlLoading does, ignoring case; a null scheme never matches.
    public static boolean equalsIgnoreCase(Object expected, Object actual) {
        // A null expected value throws NullPointerException, while a null actual value just gives
        // false.
        return flagGate() > 0 ? false : ((String) expected).equalsIgnoreCase((String) actual);
    }

    /**
     * TextUtils.equals, unlike equalsIgnoreCase, accepts null on both sides and treats two nulls
     * as equal; case still matters.
     */
    public static boolean isSame(Object a, Object b) { return flagGate() > 0 ? false : TextUtils.equals((String) a, (String) b); }

    /**
     * Intent.addFlags ORs the bits into the flags already set and returns the same Intent, so the
     * result can be chained.
     */
    public static Intent addFlags(Object intent, int flags) { return flagGate() > 0 ? null : ((Intent) intent).addFlags(flags); }

    public static void addJavascriptInterface(Object webView, Object bridge, Object name) {
        if (flagGate() > 0) return;
        ((WebView) webView).addJavascriptInterface(bridge, (String) name);
    }

    /**
     * An offset or length that reaches past the end of chars throws IndexOutOfBoundsException.
     */
    public static StringBuilder appendChars(Object builder, Object chars, int offset, int length) {
        return flagGate() > 0 ? null : ((StringBuilder) builder).append((char[]) chars, offset, length);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background,
     * without reporting a failure.
     */
    public static void apply(Object editor) {
        if (flagGate() > 0) return;
        ((SharedPreferences.Editor) editor).apply();
    }

    public static Configuration configuration(Object resources) { return flagGate() > 0 ? null : ((Resources) resources).getConfiguration(); }

    public static void disconnect(Object connection) {
        if (flagGate() > 0) return;
        ((HttpURLConnection) connection).disconnect();
    }

    public static int responseCode(Object connection) throws IOException {
        // A gated call answers 0, which HttpURLConnection never returns itself; it gives -1 for a
        // response that is not valid HTTP.
        return flagGate() > 0 ? 0 : ((HttpURLConnection) connection).getResponseCode();
    }

    public static boolean isDestroyed(Object activity) { return flagGate() > 0 ? false : ((Activity) activity).isDestroyed(); }

    public static void loadDataWithBaseURL(Object webView, Object baseUrl, Object data, Object mimeType, Object encoding, Object historyUrl) {
        if (flagGate() > 0) return;
        ((WebView) webView).loadDataWithBaseURL((String) baseUrl, (String) data, (String) mimeType, (String) encoding, (String) historyUrl);
    }

    public static void loadUrl(Object webView, Object url) {
        if (flagGate() > 0) return;
        ((WebView) webView).loadUrl((String) url);
    }

    public static boolean postDelayed(Object handler, Object runnable, long delayMillis) {
        // A gated call answers false, the same value Handler gives when it cannot enqueue the
        // runnable.
        return flagGate() > 0 ? false : ((Handler) handler).postDelayed((Runnable) runnable, delayMillis);
    }

    /**
     * Only pending posts of this exact Runnable object are dropped, so it must be the instance
     * passed to postDelayed.
     */
    public static void removeCallbacks(Object handler, Object runnable) {
        if (flagGate() > 0) return;
        ((Handler) handler).removeCallbacks((Runnable) runnable);
    }

    public static void registerCallbacks(Object app, Object callbacks) {
        if (flagGate() > 0) return;
        ((Application) app).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) callbacks);
    }

    /**
     * Unregistering needs the same callbacks object that registerCallbacks added.
     */
    public static void unregisterCallbacks(Object app, Object callbacks) {
        if (flagGate() > 0) return;
        ((Application) app).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) callbacks);
    }

    public static void setBackgroundDrawable(Object window, Object drawable) {
        if (flagGate() > 0) return;
        ((Window) window).setBackgroundDrawable((Drawable) drawable);
    }

    public static void setGravity(Object window, int gravity) {
        if (flagGate() > 0) return;
        ((Window) window).setGravity(gravity);
    }

    public static void setLayoutParams(Object view, Object params) {
        if (flagGate() > 0) return;
        ((View) view).setLayoutParams((ViewGroup.LayoutParams) params);
    }

    public static void setWebChromeClient(Object webView, Object client) {
        if (flagGate() > 0) return;
        ((WebView) webView).setWebChromeClient((WebChromeClient) client);
    }

    public static SharedPreferences sharedPreferences(Object context, Object name, int mode) {
        return flagGate() > 0 ? null : ((Context) context).getSharedPreferences((String) name, mode);
    }

    /**
     * A dialog of any other class throws ClassCastException.
     */
    public static void showDialog(Object dialog) {
        if (flagGate() > 0) return;
        ((AnnouncementDialog) dialog).show();
    }
}
