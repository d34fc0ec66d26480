/*
 * Tests iris capture through manager for both eyes and for one, closing the scanner, and
 * converting the two captured images to kind 7 files with quality figures. The capture callback
 * gives images at arguments 1 and 2 and the values convertToKind7 takes at arguments 3 and 4.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

import java.io.File;

public class IrisTest extends StandInBase {

    @Test
    public void captureCloseAndConvertToKind7() {
        Calls irises = new Calls();
        manager.captureIrises(Biometrics.EyeSelection.BOTH_EYES, irises.as(Biometrics.OnIrisesCapturedListener.class));
        Call captured = irises.next("onIrisesCaptured");
        assertEquals(Biometrics.ResultCode.OK, captured.arg(0));
        assertEquals(240, captured.<Bitmap>arg(1).getWidth());
        assertEquals(240, captured.<Bitmap>arg(2).getWidth());
        manager.closeIrisScanner();
        Call closed = irises.next("onCloseIrisScanner");
        assertEquals(Biometrics.ResultCode.OK, closed.arg(0));
        assertEquals(Biometrics.CloseReasonCode.NORMAL, closed.arg(1));

        Calls kind7 = new Calls();
        manager.convertToKind7(captured.arg(3), captured.arg(4), kind7.as(Biometrics.OnConvertToKind7Listener.class));
        Call converted = kind7.next();
        assertEquals(Biometrics.ResultCode.OK, converted.arg(0));
        assertTrue(new File(converted.<String>arg(1)).isFile());
        assertTrue(new File(converted.<String>arg(3)).isFile());
        // Each eye gets its own quality, at arguments 2 and 4, beside its file path at argument 1
        // or 3.
        for (IrisQuality quality : new IrisQuality[]{converted.arg(2), converted.arg(4)}) {
            // The synthetic iris is 0.6 to 0.72 of the 240 pixel image across.
            assertTrue(quality.irisSize >= 140 && quality.irisSize <= 175);
            assertTrue(quality.pupilIrisRatio > 30 && quality.pupilIrisRatio < 50);
            assertTrue(quality.irisPupilContrast > 0 && quality.irisScleraContrast > 0);
        }
    }

    @Test
    public void oneEyeGivesOneImage() {
        Calls irises = new Calls();
        manager.captureIrises(Biometrics.EyeSelection.RIGHT_EYE, irises.as(Biometrics.OnIrisesCapturedListener.class));
        Call captured = irises.next();
        // With one eye chosen, argument 1 is null and only argument 2 carries an image, 240 pixels
        // high.
        assertNull(captured.arg(1));
        assertEquals(240, captured.<Bitmap>arg(2).getHeight());
    }
}
