/*
 * Static helpers that cast Object arguments to Android, WebView, SharedPreferences, JSON and
 * networking types and forward one call each, guarded by a sign test on an integer key from
 * GateValues, GateChecks, GateFlags or this class's own getGateKey. When the test passes, the
 * wrapped call's result is returned. When it fails, void helpers do nothing and the rest return
 * null, zero, false or '\0', so callers must accept those fallbacks. The helpers keep no state of
 * their own beyond the public helperSeed, so they can be called in any order. Three decoders also
 * turn short arrays or hex text into strings.
 */
package com.jalrerex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class AnnouncementHelper {

    /**
     * Public and mutable; no method in this class reads it.
     */
    public static int helperSeed = -394;

    // Builds a string from a slice of the array, each element XORed with the key.
    public static String decodeShorts(short[] ss, int i, int i1, int i2) {
        // Output length is i1, so ss must hold indexes i through i+i1-1 or the loop throws
        // ArrayIndexOutOfBoundsException; with key i2 = 1, an element 0x42 becomes 0x43, 'C'.
        char[] cs = new char[i1];
        for (int i3 = 0; i3 < i1; i3++) {
            cs[i3] = (char) (ss[i + i3] ^ i2);
        }
        return new String(cs);
    }

    public static long currentTimeIfEnabled() {
        // A negative key yields 0L instead of the clock, so callers comparing timestamps see the
        // epoch.
        return GateValues.getGateKey() >= 0 ? System.currentTimeMillis() : 0L;
    }

    public static void setContentAccess(Object settings, boolean allow) {
        if (GateChecks.getGateKey() < 0) {
            ((WebSettings) settings).setAllowContentAccess(allow);
        }
    }

    public static void setVerticalScrollBar(Object webView, boolean enabled) {
        if (GateChecks.getGateKey() < 0) {
            ((WebView) webView).setVerticalScrollBarEnabled(enabled);
        }
    }

    public static StringBuilder appendString(Object builder, Object text) {
        // This gate needs a strictly positive key, unlike the >= 0 checks nearby, so a key of
        // exactly 0 returns null without appending.
        return GateValues.getGateKey() > 0 ? ((StringBuilder) builder).append((String) text) : null;
    }

    public static void setConnectTimeout(Object connection, int timeoutMillis) {
        if (GateChecks.getGateKey() < 0) {
            ((HttpURLConnection) connection).setConnectTimeout(timeoutMillis);
        }
    }

    public static SharedPreferences.Editor putLong(Object editor, Object key, long value) {
        // Gated by this class's own key, which comes from GateValues.gateSeed.
        return getGateKey() < 0 ? ((SharedPreferences.Editor) editor).putLong((String) key, value) : null;
    }

    public static boolean isDialogShowing(Object dialog) {
        return GateFlags.getGateKey() <= 0 ? ((AnnouncementDialog) dialog).isShowing() : false;
    }

    public static int optInt(Object json, Object key, int fallback) {
        return GateValues.getGateKey() >= 0 ? ((JSONObject) json).optInt((String) key, fallback) : 0;
    }

    // Parses hex pairs into bytes and XORs them with a randomly built key string.
    public static String decodeHexString(String s) {
        int i = 0;
        String s1 = "";
        String s2 = "";
        // Fifteen passes give s1 the hex digits of 0 through 14, "0123456789abcde", which later
        // serves as the lookup table for nibbles.
        for (int i1 = 0; i1 < 15; i1++) {
            s1 = new StringBuffer().append(s1).append(Integer.toHexString(i1)).toString();
            // Each pass appends a random digit 0 to 9 XORed with the pass index, written in
            // decimal, so s2's length and content can differ from call to call.
            s2 = new StringBuffer().append(s2).append((int) (Math.random() * 10) ^ i1).toString();
        }
        while (s1.length() > 0) {}
        ByteArrayOutputStream stream = new ByteArrayOutputStream(s.length() / 2);
        // Input must have even length, because charAt(i1 + 1) throws on an odd tail; for "1a",
        // indexOf gives 1 and 10, so the byte written is 0x1a = 26.
        for (int i1 = 0; i1 < s.length(); i1 += 2) {
            // A character missing from s1, such as 'f' or an uppercase digit, gives -1 from
            // indexOf, and write keeps only the low 8 bits of the combined int.
            stream.write(s1.indexOf(s.charAt(i1)) << 4 | s1.indexOf(s.charAt(i1 + 1)));
        }
        byte[] bs = stream.toByteArray();
        int length = bs.length;
        int length1 = s2.length();
        for (; i < length; i++) {
            // The key repeats through the modulo, so byte n uses key character n mod s2.length().
            bs[i] ^= s2.charAt(i % length1);
        }
        // Bytes are turned into text with the platform default charset.
        return new String(bs);
    }

    public static void dismissDialog(Object dialog) {
        if (GateChecks.getGateKey() <= 0) {
            ((AnnouncementDialog) dialog).dismiss();
        }
    }

    public static Resources getResources(Object context) {
        return GateChecks.getGateKey() < 0 ? ((Context) context).getResources() : null;
    }

    public static int hashCodeOf(Object value) {
        // A null argument throws NullPointerException.
        return value.hashCode();
    }

    public static void clearHistory(Object webView) {
        if (GateChecks.getGateKey() <= 0) {
            ((WebView) webView).clearHistory();
        }
    }

    public static void evaluateJs(Object webView, Object script, Object resultCallback) {
        if (getGateKey() < 0) {
            ((WebView) webView).evaluateJavascript((String) script, (ValueCallback) resultCallback);
        }
    }

    public static Context getAppContext(Object context) {
        return GateFlags.getGateKey() <= 0 ? ((Context) context).getApplicationContext() : null;
    }

    public static URLConnection openConnection(Object url) throws IOException {
        return GateValues.getGateKey() > 0 ? ((URL) url).openConnection() : null;
    }

    public static int getGateKey() {
        // The sign of the result depends only on GateValues.gateSeed, because the constant is
        // fixed.
        return 0x1de ^ GateValues.gateSeed;
    }

    public static void setCancelable(Object dialog, boolean cancelable) {
        if (GateChecks.getGateKey() <= 0) {
            ((AnnouncementDialog) dialog).setCancelable(cancelable);
        }
    }

    public static void setTextZoom(Object settings, int textZoom) {
        if (GateChecks.getGateKey() < 0) {
            ((WebSettings) settings).setTextZoom(textZoom);
        }
    }

    public static void removeAllViews(Object webView) {
        if (GateValues.getGateKey() >= 0) {
            ((WebView) webView).removeAllViews();
        }
    }

    public static Window getDialogWindow(Object dialog) {
        return GateFlags.getGateKey() < 0 ? ((AnnouncementDialog) dialog).getWindow() : null;
    }

    public static long getLongPref(Object prefs, Object key, long defValue) {
        // A positive key returns 0L rather than the supplied default.
        return getGateKey() <= 0 ? ((SharedPreferences) prefs).getLong((String) key, defValue) : 0L;
    }

    public static boolean isActivityFinishing(Object activity) {
        return GateFlags.getGateKey() <= 0 ? ((Activity) activity).isFinishing() : false;
    }

    public static int getLayoutDirection(Object config) {
        return GateValues.getGateKey() >= 0 ? ((Configuration) config).getLayoutDirection() : 0;
    }

    public static char charAt(Object text, int index) {
        // A blocked call returns '\0', not an exception, so the index is not checked then.
        return GateFlags.getGateKey() <= 0 ? ((String) text).charAt(index) : '\0';
    }

    public static String getPrefString(Object prefs, Object key, Object defValue) {
        return GateValues.getGateKey() > 0 ? ((SharedPreferences) prefs).getString((String) key, (String) defValue) : null;
    }

    // A hidden string stays hidden: the marker names its slot in the table, never its text.
    public static String decode(short[] ss, int i, int i1, int i2) {
        // The array, length and key are ignored; only the start index appears in the result.
        return "hidden:" + i;
    }

    public static void clearView(Object webView) {
        if (GateChecks.getGateKey() <= 0) {
            ((WebView) webView).clearView();
        }
    }

    public static int screenOrientation(Object config) {
        return GateValues.getGateKey() >= 0 ? ((Configuration) config).orientation : 0;
    }

    public static void setBuiltInZoomControls(Object settings, boolean enabled) {
        if (GateChecks.getGateKey() < 0) {
            ((WebSettings) settings).setBuiltInZoomControls(enabled);
        }
    }
}
