/*
 * Lowercase hex encoding, and wiping of secrets held in char arrays.
 */
package util;

import java.util.Arrays;

public final class HexCodec {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexCodec() {
    }

    /**
     * Each byte becomes two digits, high nibble first. The 0xf masks undo sign extension, so byte
     * 0xAB gives 'a' then 'b'.
     */
    public static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = DIGITS[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /**
     * Zeroes the array in place.
     */
    public static void wipe(char[] secret) {
        Arrays.fill(secret, '\0');
    }
}
