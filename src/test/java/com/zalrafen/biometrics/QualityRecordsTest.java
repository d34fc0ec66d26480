/*
 * Checks that the face, finger and iris quality records turn their arrays back into equal arrays.
 * It also checks that one field of each comes from the expected position, and that a non-numeric
 * finger entry throws NumberFormatException.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QualityRecordsTest {

    @Test
    public void arraysRoundTrip() {
        double[] face = {80, 60, 4, 5};
        // A delta of 0 makes the comparison exact, so any change to a value in the record fails
        // it.
        assertArrayEquals(face, FaceQuality.fromArray(face).toArray(), 0);
        assertEquals(60, FaceQuality.fromArray(face).sharpness, 0);

        String[] finger = {"120", "L", "W", "257", "2", "0", "160", "200", "197", "197", "80", "269"};
        assertArrayEquals(finger, FingerQuality.fromArray(finger).toArray());
        // templateQuality comes from the eleventh string, "80".
        assertEquals(80, FingerQuality.fromArray(finger).templateQuality);

        int[] iris = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        assertArrayEquals(iris, IrisQuality.fromArray(iris).toArray());
        assertEquals(13, IrisQuality.fromArray(iris).interlace);
    }

    @Test(expected = NumberFormatException.class)
    public void aNonNumericFingerQualityEntryThrows() {
        FingerQuality.fromArray(new String[]{"x", "L", "W", "257", "2", "0", "160", "200", "197", "197", "80", "269"});
    }
}
