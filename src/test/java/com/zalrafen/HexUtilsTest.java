/*
 * Checks HexUtils.toString on single bytes, arrays, nested arrays and offset ranges, null input
 * included.
 */
package com.zalrafen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HexUtilsTest {

    @Test
    public void bytesAreFormattedAsUpperCaseHex() {
        assertEquals("0AF3", HexUtils.toString(new byte[]{0x0A, (byte) 0xF3}));
        assertEquals("00", HexUtils.toString((byte) 0));
        // Nested arrays come out braced, each inner array bracketed on its own line and ended by a
        // comma.
        assertEquals("{\n[0A],\n}", HexUtils.toString(new byte[][]{{0x0A}}));
    }

    @Test
    public void nullOffsetsAndRanges() {
        byte[] data = {1, 2, 3, 4};
        assertEquals("", HexUtils.toString((byte[]) null));
        assertEquals("{}", HexUtils.toString((byte[][]) null));
        assertEquals("0203", HexUtils.toString(data, 1, 2));
        // Offset 3 plus length 2 runs past the four-byte end, and the expected text is empty.
        assertEquals("", HexUtils.toString(data, 3, 2));
    }
}
