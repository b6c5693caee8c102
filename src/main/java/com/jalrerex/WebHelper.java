/*
 * Each static method casts its Object arguments to an Android, JSON or HTTP type and makes a
 * single call, unless webGate() is above 0. In that case void methods return at once and the rest
 * answer null, 0 or false. The gate is XORed afresh from AnnouncementWebUtils.gateSeed on each
 * call. A negative seed always gives a negative gate, because 0x151 changes none of the high bits,
 * so every call then goes through.
 */
package com.jalrerex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** 公告对话框用到的其余包装方法；webGate() 大于 0 时不执行 */
public class WebHelper {

    // 0x151 is 337, below 1024, so the gate keeps the sign of AnnouncementWebUtils.gateSeed (-817).
    public static int webGate() { return 0x151 ^ AnnouncementWebUtils.gateSeed; }

    // 隐藏字符串不还原：返回标明表中位置的标记，而非原文
    public static String decode(short[] data, int offset, int length, int key) {
        // Only offset shapes the marker; the table, length and key go unread.
        return "hidden:" + offset;
    }

    public static TimeUnit keepAliveUnit() { return webGate() > 0 ? null : TimeUnit.SECONDS; }

    /**
     * fontScale is the text-size multiplier, 1.0 by default, so 1.3 means text 30% larger; a gated
     * call gives 0.
     */
    public static float fontScale(Object config) { return webGate() > 0 ? 0F : ((Configuration) config).fontScale; }

    /**
     * A missing key gives defValue, but a gated call gives 0 whatever defValue is; a stored
     * non-int value throws ClassCastException.
     */
    public static int getInt(Object prefs, Object key, int defValue) {
        return webGate() > 0 ? 0 : ((SharedPreferences) prefs).getInt((String) key, defValue);
    }

    public static WebSettings getSettings(Object webView) { return webGate() > 0 ? null : ((WebView) webView).getSettings(); }

    public static Application hostApplication(Object activity) { return webGate() > 0 ? null : ((Activity) activity).getApplication(); }

    /**
     * getInputStream throws an IOException for an error status such as 404 instead of returning
     * the body.
     */
    public static InputStream inputStreamOf(Object connection) throws IOException {
        return webGate() > 0 ? null : ((HttpURLConnection) connection).getInputStream();
    }

    public static int length(Object text) { return webGate() > 0 ? 0 : ((String) text).length(); }

    /**
     * optBoolean also accepts the strings "true" and "false" in any case; any other value or a
     * missing key gives fallback.
     */
    public static boolean optBoolean(Object json, Object key, boolean fallback) {
        return webGate() > 0 ? false : ((JSONObject) json).optBoolean((String) key, fallback);
    }

    /**
     * optString turns a non-string value into its text, such as 5 into "5", and gives fallback
     * when the key is missing.
     */
    public static String optString(Object json, Object key, Object fallback) {
        return webGate() > 0 ? null : ((JSONObject) json).optString((String) key, (String) fallback);
    }

    public static Uri parseUri(Object text) { return webGate() > 0 ? null : Uri.parse((String) text); }

    public static void post(Object handler, Runnable runnable) {
        if (webGate() > 0) return;
        ((Handler) handler).post(runnable);
    }

    /**
     * JSONObject.put returns the same object, so the result can be chained; a null key throws
     * JSONException.
     */
    public static JSONObject putInt(Object json, Object key, int value) throws JSONException {
        return webGate() > 0 ? null : ((JSONObject) json).put((String) key, value);
    }

    /**
     * Nothing is stored until apply() or commit() runs on the editor, for example through
     * GateFlagsSecondary.apply.
     */
    public static SharedPreferences.Editor putString(Object editor, Object key, Object value) {
        return webGate() > 0 ? null : ((SharedPreferences.Editor) editor).putString((String) key, (String) value);
    }

    public static void setContentView(Object dialog, Object view) {
        if (webGate() > 0) return;
        ((Dialog) dialog).setContentView((View) view);
    }

    /**
     * The amount runs from 0 for no dimming up to 1 for a fully dark background behind the window.
     */
    public static void setDimAmount(Object window, float amount) {
        if (webGate() > 0) return;
        ((Window) window).setDimAmount(amount);
    }

    public static void setDomStorageEnabled(Object settings, boolean enabled) {
        if (webGate() > 0) return;
        ((WebSettings) settings).setDomStorageEnabled(enabled);
    }

    public static void setJavaScriptEnabled(Object settings, boolean enabled) {
        if (webGate() > 0) return;
        ((WebSettings) settings).setJavaScriptEnabled(enabled);
    }

    public static void setLayout(Object window, int width, int height) {
        if (webGate() > 0) return;
        ((Window) window).setLayout(width, height);
    }

    /**
     * This must run before the connection is made; a name outside the HTTP methods, such as
     * "FETCH", throws ProtocolException.
     */
    public static void setRequestMethod(Object connection, Object method) throws ProtocolException {
        if (webGate() > 0) return;
        ((HttpURLConnection) connection).setRequestMethod((String) method);
    }

    public static void setRequestProperty(Object connection, Object key, Object value) {
        if (webGate() > 0) return;
        ((HttpURLConnection) connection).setRequestProperty((String) key, (String) value);
    }

    public static void setWebViewClient(Object webView, Object client) {
        if (webGate() > 0) return;
        ((WebView) webView).setWebViewClient((WebViewClient) client);
    }

    /**
     * A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK on the intent, which
     * GateFlagsSecondary.addFlags can set.
     */
    public static void startActivity(Object context, Object intent) {
        if (webGate() > 0) return;
        ((Context) context).startActivity((Intent) intent);
    }

    public static void stopLoading(Object webView) {
        if (webGate() > 0) return;
        ((WebView) webView).stopLoading();
    }

    /**
     * A null argument throws NullPointerException; a gated call gives null rather than the text.
     */
    public static String trim(Object text) { return webGate() > 0 ? null : ((String) text).trim(); }
}
