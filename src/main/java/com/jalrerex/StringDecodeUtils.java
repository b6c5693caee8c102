/*
 * Standalone string helpers: a short-array decoder that XORs each element with a key, a hex
 * decoder that XORs parsed bytes with a per-call random digit string, a hashCode wrapper, and a
 * key derived from GateFlags.gateSeed.
 */
package com.jalrerex;

import java.io.ByteArrayOutputStream;

public class StringDecodeUtils {

    /**
     * Public and mutable; no method here reads it.
     */
    public static int decodeSeed = -861;

    // Builds a string from a slice of the array, each element XORed with the key.
    public static String decodeShorts(short[] ss, int i, int i1, int i2) {
        char[] cs = new char[i1];
        for (int i3 = 0; i3 < i1; i3++) {
            cs[i3] = (char) (ss[i + i3] ^ i2);
        }
        return new String(cs);
    }

    public static int hashCodeOf(Object value) {
        return value.hashCode();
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
        ByteArrayOutputStream stream = new ByteArrayOutputStream(s.length() / 2);
        for (int i1 = 0; i1 < s.length(); i1 += 2) {
            // Each pair of characters maps through the table "0123456789abcde" to one byte, so the
            // input needs an even length.
            stream.write(s1.indexOf(s.charAt(i1)) << 4 | s1.indexOf(s.charAt(i1 + 1)));
        }
        byte[] bs = stream.toByteArray();
        int length = bs.length;
        int length1 = s2.length();
        for (int i1 = 0; i1 < length; i1++) {
            // Byte n is XORed with key character n mod s2.length(), so the key wraps around.
            bs[i1] ^= s2.charAt(i1 % length1);
        }
        for (; i < bs.length; i = "".length() + 1) {}
        return new String(bs);
    }

    public static int getGateKey() {
        // The sign comes only from GateFlags.gateSeed, since the constant is fixed.
        return 0x174 ^ GateFlags.gateSeed;
    }
}
