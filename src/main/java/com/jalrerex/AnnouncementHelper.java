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

/**
 * Each wrapper casts its Object argument to the named type, so a wrong type throws
 * ClassCastException. The call runs only when the checked gate key passes that method's own test;
 * otherwise a default (null, 0, 0L, false or '\0') is returned or nothing happens.
 */
public class AnnouncementHelper {

    public static int helperSeed = -394;

    // Builds a string from a slice of the array, each element XORed with the key.
    public static String decodeShorts(short[] ss, int i, int i1, int i2) {
        // Reads ss[i] through ss[i + i1 - 1]. An i1 of 0 yields an empty string, and a slice past
        // the array end throws ArrayIndexOutOfBoundsException.
        char[] cs = new char[i1];
        for (int i3 = 0; i3 < i1; i3++) {
            // The char cast keeps the low 16 bits, e.g. 0x61 ^ 0x20 gives 0x41, 'A'.
            cs[i3] = (char) (ss[i + i3] ^ i2);
        }
        return new String(cs);
    }

    public static long currentTimeIfEnabled() {
        return GateValues.getGateKey() >= 0 ? System.currentTimeMillis() : 0L;
    }

    public static void setContentAccess(Object o, boolean z) {
        if (GateChecks.getGateKey() < 0) {
            ((WebSettings) o).setAllowContentAccess(z);
        }
    }

    public static void setVerticalScrollBar(Object o, boolean z) {
        if (GateChecks.getGateKey() < 0) {
            ((WebView) o).setVerticalScrollBarEnabled(z);
        }
    }

    public static StringBuilder appendString(Object o, Object o1) {
        // When the gate test fails the result is null, so a caller chaining another append on it
        // gets a NullPointerException.
        return GateValues.getGateKey() > 0 ? ((StringBuilder) o).append((String) o1) : null;
    }

    public static void setConnectTimeout(Object o, int i) {
        if (GateChecks.getGateKey() < 0) {
            ((HttpURLConnection) o).setConnectTimeout(i);
        }
    }

    public static SharedPreferences.Editor putLong(Object o, Object o1, long l) {
        // The write needs this class's key below 0, while getLongPref accepts 0 too. At exactly 0,
        // reads happen but writes are skipped.
        return getGateKey() < 0 ? ((SharedPreferences.Editor) o).putLong((String) o1, l) : null;
    }

    public static boolean isDialogShowing(Object o) {
        return GateFlags.getGateKey() <= 0 ? ((AnnouncementDialog) o).isShowing() : false;
    }

    public static int optInt(Object o, Object o1, int i) {
        return GateValues.getGateKey() >= 0 ? ((JSONObject) o).optInt((String) o1, i) : 0;
    }

    // Parses hex pairs into bytes and XORs them with a randomly built key string.
    public static String decodeHexString(String s) {
        int i = 0;
        String s1 = "";
        String s2 = "";
        for (int i1 = 0; i1 < 15; i1++) {
            s1 = new StringBuffer().append(s1).append(Integer.toHexString(i1)).toString();
            s2 = new StringBuffer().append(s2).append((int) (Math.random() * 10) ^ i1).toString();
        }
        while (s1.length() > 0) {}
        ByteArrayOutputStream stream = new ByteArrayOutputStream(s.length() / 2);
        for (int i1 = 0; i1 < s.length(); i1 += 2) {
            stream.write(s1.indexOf(s.charAt(i1)) << 4 | s1.indexOf(s.charAt(i1 + 1)));
        }
        byte[] bs = stream.toByteArray();
        int length = bs.length;
        int length1 = s2.length();
        for (; i < length; i++) {
            bs[i] ^= s2.charAt(i % length1);
        }
        return new String(bs);
    }

    public static void dismissDialog(Object o) {
        if (GateChecks.getGateKey() <= 0) {
            ((AnnouncementDialog) o).dismiss();
        }
    }

    public static Resources getResources(Object o) {
        return GateChecks.getGateKey() < 0 ? ((Context) o).getResources() : null;
    }

    public static int hashCodeOf(Object o) {
        // There is no gate here, and a null argument throws NullPointerException.
        return o.hashCode();
    }

    public static void clearHistory(Object o) {
        if (GateChecks.getGateKey() <= 0) {
            ((WebView) o).clearHistory();
        }
    }

    public static void evaluateJs(Object o, Object o1, Object o2) {
        if (getGateKey() < 0) {
            ((WebView) o).evaluateJavascript((String) o1, (ValueCallback) o2);
        }
    }

    public static Context getAppContext(Object o) {
        return GateFlags.getGateKey() <= 0 ? ((Context) o).getApplicationContext() : null;
    }

    public static URLConnection openConnection(Object o) throws IOException {
        return GateValues.getGateKey() > 0 ? ((URL) o).openConnection() : null;
    }

    /**
     * 0x1de is 478, below 512, so the XOR changes only the low nine bits. The result has the same
     * sign as GateValues.gateSeed and is 0 only when gateSeed equals 478.
     */
    public static int getGateKey() {
        return 0x1de ^ GateValues.gateSeed;
    }

    public static void setCancelable(Object o, boolean z) {
        if (GateChecks.getGateKey() <= 0) {
            ((AnnouncementDialog) o).setCancelable(z);
        }
    }

    public static void setTextZoom(Object o, int i) {
        if (GateChecks.getGateKey() < 0) {
            ((WebSettings) o).setTextZoom(i);
        }
    }

    public static void removeAllViews(Object o) {
        if (GateValues.getGateKey() >= 0) {
            ((WebView) o).removeAllViews();
        }
    }

    public static Window getDialogWindow(Object o) {
        return GateFlags.getGateKey() < 0 ? ((AnnouncementDialog) o).getWindow() : null;
    }

    public static long getLongPref(Object o, Object o1, long l) {
        return getGateKey() <= 0 ? ((SharedPreferences) o).getLong((String) o1, l) : 0L;
    }

    public static boolean isActivityFinishing(Object o) {
        return GateFlags.getGateKey() <= 0 ? ((Activity) o).isFinishing() : false;
    }

    public static int getLayoutDirection(Object o) {
        return GateValues.getGateKey() >= 0 ? ((Configuration) o).getLayoutDirection() : 0;
    }

    public static char charAt(Object o, int i) {
        return GateFlags.getGateKey() <= 0 ? ((String) o).charAt(i) : '\0';
    }

    public static String getPrefString(Object o, Object o1, Object o2) {
        return GateValues.getGateKey() > 0 ? ((SharedPreferences) o).getString((String) o1, (String) o2) : null;
    }

    // A hidden string stays hidden: the marker names its slot in the table, never its text.
    public static String decode(short[] ss, int i, int i1, int i2) {
        return "hidden:" + i;
    }

    public static void clearView(Object o) {
        if (GateChecks.getGateKey() <= 0) {
            ((WebView) o).clearView();
        }
    }

    public static int screenOrientation(Object o) {
        return GateValues.getGateKey() >= 0 ? ((Configuration) o).orientation : 0;
    }

    public static void setBuiltInZoomControls(Object o, boolean z) {
        if (GateChecks.getGateKey() < 0) {
            ((WebSettings) o).setBuiltInZoomControls(z);
        }
    }
}
