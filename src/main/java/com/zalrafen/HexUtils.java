package com.zalrafen;

import android.util.Log;

/**
 * Formatter of a Hex String. Each byte is formatted as two upper-case hex characters.
 */

public class HexUtils {
    //Debug constants.
    private static final String TAG = HexUtils.class.getSimpleName();
    private static final char[] CHARS_TABLES = "0123456789ABCDEF".toCharArray();
    /**
     * Reverse lookup from an ASCII hex digit to its value; 128 slots cover every ASCII code, and
     * entries for non-hex characters stay 0.
     */
    private static final byte[] BYTES = new byte[128];


    static {
        // Only indices 0 to 5 are real hex letters for 'A' and 'a'; indices 6 to 9 also fill 'G'
        // to 'J' and 'g' to 'j' with 16 to 19.
        for (int i = 0; i < 10; i++) {
            BYTES['0' + i] = (byte) i;
            BYTES['A' + i] = (byte) (10 + i);
            BYTES['a' + i] = (byte) (10 + i);
        }
    }

    /**
     * Method to convert a byte to a string, even if said byte is (byte)0x00
     * @param data input byte to be translated to String.
     * @return String representing hex value of <b>data</b>.
     */
    public static String toString(byte data){
        return toString(new byte[]{data});
    }

    /**
     * Method to convert bytes into a string
     * @param data bytes
     * @return hexadecimal string
     */
    public static String toString(byte[] data) {
        if (null == data) {
            return "";
        }
        return toString(data, 0, data.length);
    }

    /**
     * Pretty print version of the method toString(byte[] data).
     * @param data 2D array to be converted to string.
     * @return String representation of 2D Byte Array.
     */
    public static String toString(byte[][] data){
        if (null == data) {
            return "{}";
        }
        StringBuilder ret = new StringBuilder("{\n");
        for (byte[] array : data) {
            ret.append("[").append(toString(array)).append("],\n");
        }
        ret.append("}");
        return ret.toString();
    }

    /**
     * Method to format bytes of specified size into a reasonably readable string.  Each byte
     * formats into 2 Hex characters.
     * @param data bytes.
     * @param offset index of the first byte to format.
     * @param length number of bytes to format.
     * @return hexadecimal string, or an empty string on error.
     */
    public static String toString(byte[] data, int offset, int length) {
        if (null == data) {
            return "";
        }

        // Two output characters per byte, so length 3 gives a 6-character result.
        char[] dst = new char[length * 2];
        int di = 0;
        // An offset or length outside the array throws here, and the whole call then returns an
        // empty string instead of partial output.
        try {
            //Loop though source bytes, offset is needed.
            for (int si = offset; si < (offset + length); ++si) {
                // Masking before shifting avoids sign extension, so (byte)0xF3 yields "F3".
                byte b = data[si];
                //Get upper 4 bits.
                dst[di++] = CHARS_TABLES[(b & 0xf0) >>> 4];
                //Get lower 4 bits.
                dst[di++] = CHARS_TABLES[b & 0x0f];
            }
        }catch (Exception ignore){
            Log.e(TAG, "toString(byte[], int, int): Error.");
            return "";
        }

        return new String(dst);
    }
}
