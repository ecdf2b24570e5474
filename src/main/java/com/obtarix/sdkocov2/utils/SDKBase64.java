/*
 * Standard Base64 encoder with '=' padding. Each 3 input bytes are packed into 24 bits and emitted
 * as four 6-bit indices into ALPHABET. A trailing 1 or 2 bytes are then encoded and padded to a
 * full 4-character group.
 */
package com.obtarix.sdkocov2.utils;

public class SDKBase64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] value) {
        int len = value.length;
        // The output length rounds up to whole 4-character groups; for example, 5 bytes gives
        // ((5+2)/3)*4 = 8 chars.
        char[] out = new char[((len + 2) / 3) * 4];
        final int n = len - (len % 3);
        int i = 0;
        int j = 0;
        while (i < n) {
            int v = value[i++] & 0xff;
            v <<= 8;
            v |= value[i++] & 0xff;
            v <<= 8;
            v |= value[i++] & 0xff;
            out[j++] = ALPHABET[(v >> 18) & 0x3F];
            out[j++] = ALPHABET[(v >> 12) & 0x3F];
            out[j++] = ALPHABET[(v >> 6) & 0x3F];
            out[j++] = ALPHABET[v & 0x3F];
        }

        // The remainder left is 0, 1 or 2. One byte yields two characters plus "==", and two bytes
        // yield three characters plus "=".
        int left = len - n;
        if (0 < left) {
            int v = value[i++] & 0xff;
            out[j++] = ALPHABET[(v >> 2)];
            if (1 == left) {
                out[j++] = ALPHABET[(v << 4) & 0x3F];
                out[j++] = '=';
            } else {
                v <<= 8;
                v |= value[i++] & 0xff;
                out[j++] = ALPHABET[(v >> 4) & 0x3F];
                out[j++] = ALPHABET[(v << 2) & 0x3F];
            }
            // This '=' is shared by both remainder cases, which is why the 1-byte case only writes
            // one '=' itself.
            out[j++] = '=';
        }

        return new String(out);
    }


}
