/*
 * Converts between byte arrays and uppercase hex text, two characters per byte, high nibble first.
 */
package com.solderia.common.license.util;

/**
 * Hex encoding and decoding helpers.
 */

public final class HexCodec {

    protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();


    public static final String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints as FF.
            int hexOrd = bytes[i] & 0xff;
            hexChars[i * 2] = HEX_CHARS[hexOrd >>> 4];
            hexChars[i * 2 + 1] = HEX_CHARS[hexOrd & 0xf];
        }
        return new String(hexChars);
    }

    public static final byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new RuntimeException("Expecting an even number of characters for HEX string.");
        }
        // Uppercasing lets lowercase digits match HEX_CHARS.
        hex = hex.toUpperCase();
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            char hi = hex.charAt(i * 2);
            char lo = hex.charAt(i * 2 + 1);
            // E.g. the characters A and 5 give (10 << 4) | 5 = 165, stored as byte -91.
            bytes[i] = (byte)((hexValue(hi) << 4) | (hexValue(lo)));
        }
        return bytes;
    }

    /* Unknown characters map to 0. */
    private static final int hexValue(char hex) {
        for (int i = 0; i < HEX_CHARS.length; i++) {
            if (HEX_CHARS[i] == hex) {
                return i;
            }
        }
        return 0;
    }
}
