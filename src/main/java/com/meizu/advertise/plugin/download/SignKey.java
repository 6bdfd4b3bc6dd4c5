/*
 * Recovers a key string from a masked long array. The first element seeds java.util.Random, and
 * each later element is XORed with the next random long and unpacked into eight bytes. The bytes
 * are decoded as text and cut at the first NUL character, so the key's length is not fixed by the
 * array length.
 */
package com.meizu.advertise.plugin.download;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public final class SignKey {
    private final String key;
    private static final String CHARSET = new String(new char[]{'U', 'T', 'F', '8'});

    // writes the low bytes of value into bytes, little-endian, starting at offset
    private static final void packLong(long value, byte[] bytes, int offset) {
        int max = Math.min(bytes.length, offset + 8);

        for(int i = offset; i < max; ++i) {
            // The cast keeps the low eight bits, and max stops writes past the end of the array.
            bytes[i] = (byte)((int)value);
            value >>= 8;
        }

    }

    // the first element seeds a Random whose values unmask the remaining elements
    public SignKey(long[] maskedKey) {
        int count = maskedKey.length;
        // Eight bytes per masked element: an array of three gives 16 bytes, and an empty array
        // throws NegativeArraySizeException.
        byte[] keyBytes = new byte[(count - 1) * 8];
        long seed = maskedKey[0];
        // A seeded Random yields the same sequence on every run, so the same array always yields
        // the same key.
        Random r = new Random(seed);

        for(int i = 1; i < count; ++i) {
            long mask = r.nextLong();
            packLong(maskedKey[i] ^ mask, keyBytes, (i - 1) * 8);
        }

        String s;
        try {
            s = new String(keyBytes, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }

        int nullPos = s.indexOf(0);
        if(nullPos != -1) {
            s = s.substring(0, nullPos);
        }

        this.key = s;
    }

    @Override
    public String toString() {
        return this.key;
    }
}
