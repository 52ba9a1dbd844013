/*
 * tea_encrypt and tea_decrypt both run crypt on a copy of the data with the fixed KEY, and
 * decrypting with the same len restores what encryption produced. Only whole 8-byte blocks inside
 * both len and the array are changed: with len 20, blocks at 0 and 8 are processed and bytes 16 to
 * 19 are copied unchanged.
 */
package com.welnezo.tools;

import java.util.Arrays;

/**
 * TEA (32 rounds, delta 0x9E3779B9) over each whole 8-byte block of the first len bytes, words
 * big-endian; bytes past the last whole block are copied as they are. The input is not changed.
 */
public class Tea {
    private static final int[] KEY = {0x3A5C1F27, 0x9B0D4E61, 0x72E8A3C5, 0x1F6B9D04};
    private static final int DELTA = 0x9E3779B9;

    public static byte[] tea_encrypt(byte[] data, int len) {
        return crypt(data, len, true);
    }

    public static byte[] tea_decrypt(byte[] data, int len) {
        return crypt(data, len, false);
    }

    private static byte[] crypt(byte[] data, int len, boolean encrypt) {
        byte[] out = Arrays.copyOf(data, data.length);
        // Math.min keeps a len larger than the array from reading past its end; a len below 8
        // changes nothing.
        for (int p = 0; p + 8 <= Math.min(len, out.length); p += 8) {
            int v0 = getInt(out, p), v1 = getInt(out, p + 4);
            // DELTA * 32 wraps in int arithmetic to exactly the sum reached after 32 encryption
            // rounds, so decryption starts where encryption ended.
            int sum = encrypt ? 0 : DELTA * 32;
            for (int i = 0; i < 32; i++) {
                if (encrypt) {
                    sum += DELTA;
                    // Int addition wraps modulo 2^32 and >>> shifts in zeros, matching unsigned
                    // 32-bit arithmetic.
                    v0 += ((v1 << 4) + KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + KEY[1]);
                    v1 += ((v0 << 4) + KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + KEY[3]);
                } else {
                    // Decryption undoes the steps in reverse: v1 before v0, and sum is lowered
                    // only after both, mirroring the raise that came first on encryption.
                    v1 -= ((v0 << 4) + KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + KEY[3]);
                    v0 -= ((v1 << 4) + KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + KEY[1]);
                    sum -= DELTA;
                }
            }
            putInt(out, p, v0);
            putInt(out, p + 4, v1);
        }
        return out;
    }

    /**
     * Builds the word big-endian, so bytes 01 02 03 04 give 0x01020304; putInt writes it back in
     * the same order.
     */
    private static int getInt(byte[] b, int p) {
        return (b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | (b[p + 3] & 0xFF);
    }

    private static void putInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >>> 24);
        b[p + 1] = (byte) (v >>> 16);
        b[p + 2] = (byte) (v >>> 8);
        b[p + 3] = (byte) v;
    }
}
