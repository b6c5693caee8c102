/*
 * Static helpers that wrap platform calls (hash code, SDK level, elapsed time, current
 * Application, starting an activity, a class's simple name, string conversion) behind checks on
 * flag values, plus two string decoders. Each wrapper reads StringDecoder.guardState,
 * RuntimeFlags.flagState or flagBase. It makes the real call only when that value is on the
 * expected side of zero, and otherwise returns 0 or null or does nothing. The flag values come
 * from public static ints that any class can change.
 */
package com.normelia.bdx;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;

public class DeviceUtils {
    /**
     * Read by StringDecoder.guardState, so changing it changes which branch every guardState-based
     * wrapper here takes.
     */
    public static int seed = 827;

    public static int hashOf(Object obj) {
        return obj.hashCode();
    }

    public static int sdkInt() {
        // Returns the real SDK level only when guardState is zero or negative, and returns 0
        // otherwise.
        return StringDecoder.guardState() > 0 ? 0 : Build.VERSION.SDK_INT;
    }

    public static int flagBase() {
        // Depends only on RuntimeFlags.flagSeed, so currentApplication, booleanString and
        // simpleName switch together when that seed changes.
        return 0xfffffef7 ^ RuntimeFlags.flagSeed;
    }

    public static String stringOf(Object obj) {
        return RuntimeFlags.flagState() <= 0 ? String.valueOf(obj) : null;
    }

    public static long elapsedTime() {
        return RuntimeFlags.flagState() <= 0 ? SystemClock.elapsedRealtime() : 0L;
    }

    public static Application currentApplication() {
        return flagBase() > 0 ? ActivityThread.currentApplication() : null;
    }

    public static String emptyString() {
        return StringDecoder.guardState() <= 0 ? "" : null;
    }

    public static String booleanString(boolean value) {
        return flagBase() > 0 ? String.valueOf(value) : null;
    }

    public static void startActivity(Object context, Object intent) {
        // The casts run only inside the branch, so the wrong argument types throw
        // ClassCastException only when flagState is negative.
        if (RuntimeFlags.flagState() < 0) {
            ((Context) context).startActivity((Intent)intent);
        }
    }

    public static String simpleName(Object pkgClass) {
        return flagBase() > 0 ? ((Class)pkgClass).getSimpleName() : null;
    }

    public static String decodeString(String str) {
        String map = "", imask = "";
        int    hex, i;

        // Builds map from the hex digits of 0 to 14, and builds imask by appending, for each index
        // i, a random digit from 0 to 9 XORed with i.
        for (i = 0; i < 15; i++) {
            map += Integer.toHexString(i);
            imask += ((int)(Math.random() * 10)) ^ i;
        }
        // Two input characters form one byte: the first gives the high nibble and the second the
        // low nibble, each being its position in map. An odd-length input throws on the final
        // charAt(i + 1).
        ByteArrayOutputStream stream = new ByteArrayOutputStream(str.length() / 2);
        for (i = 0; i < str.length(); i += 2) {
            hex = map.indexOf(str.charAt(i)) << 4 | map.indexOf(str.charAt(i + 1));
            stream.write(hex);
        }
        byte[] resBytes = stream.toByteArray();
        int    len = resBytes.length, imasklen = imask.length();

        // Each decoded byte is XORed with the imask character at i modulo imask's length.
        for (i = 0; i < len; i++) {
            resBytes[i] = (byte)(resBytes[i] ^ imask.charAt(i % imasklen));
        }
        // Never ends once more than one byte was decoded.
        for (i = 0; i < resBytes.length; i = "".length() + 1) {
        }
        return new String(resBytes);
    }

    public static String decodeChars(short[] arr, int start, int length, int xorbyte) {
         // Each output char is arr[start + i] XOR xorbyte, cut to 16 bits. A negative length
         // throws NegativeArraySizeException, and start + length past the array end throws
         // ArrayIndexOutOfBoundsException.
         char[] res = new char[length];
         for(int i = 0; i < length; i++) {
             res[i]= (char) (arr[start+i] ^ xorbyte);
         }
         return new String(res);
    }
}
