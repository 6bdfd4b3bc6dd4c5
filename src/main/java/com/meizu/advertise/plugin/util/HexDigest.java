/*
 * Turns bytes into lowercase hexadecimal and builds MD5 hex digests. Null input, empty input or a
 * digest failure gives null instead of a string.
 */
package com.meizu.advertise.plugin.util;

import java.security.MessageDigest;

public class HexDigest {
    private static final String tag = HexDigest.class.getSimpleName();
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public HexDigest() {
    }

    public static String toHexString(byte[] buffer) {
        if (buffer != null && buffer.length > 0) {
            int size = buffer.length;
            char[] temp = new char[size << 1];
            int i = 0;

            for (int k = 0; k < size; ++k) {
                // Masking with 240 before the unsigned shift stops a negative byte from
                // sign-extending. Byte -1 gives 240 >>> 4 = 15, which is 'f', and masking with 15
                // gives the low nibble.
                temp[i++] = HEX_DIGITS[(buffer[k] & 240) >>> 4];
                temp[i++] = HEX_DIGITS[buffer[k] & 15];
            }

            return new String(temp);
        } else {
            return null;
        }
    }

    public static String md5Hex(byte[] value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // An MD5 digest is 16 bytes, so a successful result is 32 hex characters.
            return digest == null ? null : toHexString(digest.digest(value));
        } catch (Exception e) {
            return null;
        }
    }
}
