/*
 * Runs the fingerprint template path through the manager. A print is grabbed and its bitmap
 * converted to an FMD, FMDs are compared, and an FMD is converted to CCF and back. Quality is
 * scored from a bitmap and from a saved file. Each helper issues one request and waits on the main
 * looper for its listener.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;

public class TemplatesAndQualityTest extends StandInBase {

    /**
     * The grab listener's second argument is the bitmap and its fourth the saved file's path, as
     * the tests below read them.
     */
    private Call grab(Biometrics.ScanType scanType) {
        Calls grabbed = new Calls();
        manager.grabFingerprint(scanType, grabbed.as(Biometrics.OnFingerprintGrabbedListener.class));
        return grabbed.next();
    }

    /**
     * Fails the test unless the conversion answers OK, then returns the template bytes from the
     * listener's second argument.
     */
    private byte[] fmd(Bitmap print, Biometrics.FmdFormat format) {
        Calls converted = new Calls();
        manager.convertToFmd(print, format, converted.as(Biometrics.OnConvertToFmdListener.class));
        Call call = converted.next();
        assertEquals(Biometrics.ResultCode.OK, call.arg(0));
        return call.arg(1);
    }

    /**
     * Always compares in ANSI 378-2004, the format fmd() is called with. It returns the score from
     * the second argument without checking the result code.
     */
    private float compare(byte[] one, byte[] two) {
        Calls compared = new Calls();
        manager.compareFmd(one, two, Biometrics.FmdFormat.ANSI_378_2004, compared.as(Biometrics.OnCompareFmdListener.class));
        return compared.next().<Float>arg(1);
    }

    @Test
    public void convertCompareAndConvertBetweenFmdAndCcf() {
        byte[] first = fmd(grab(Biometrics.ScanType.SINGLE_FINGER).arg(1), Biometrics.FmdFormat.ANSI_378_2004);
        byte[] second = fmd(grab(Biometrics.ScanType.SINGLE_FINGER).arg(1), Biometrics.FmdFormat.ANSI_378_2004);
        // A template against its own copy must score 100 within 0.001. Two separate grabs must
        // score below 90.
        assertEquals(100f, compare(first, first.clone()), 0.001f);
        assertTrue(compare(first, second) < 90f);

        Calls ccf = new Calls();
        manager.convertFmdToCcf(first, ccf.as(Biometrics.OnFmdToCcfConversionListener.class));
        byte[] ccfTemplate = ccf.next().arg(1);
        Calls back = new Calls();
        manager.convertCcfToFmd(ccfTemplate, back.as(Biometrics.OnCcfToFmdConverionListener.class));
        Call call = back.next();
        assertEquals(Biometrics.ResultCode.OK, call.arg(0));
        // The CCF round trip must give back the exact FMD bytes: first with the short form, then
        // below with the four explicit values 160, 200, 197 and 197.
        assertArrayEquals(first, call.arg(1));
        manager.convertCcfToFmd(ccfTemplate, (short) 160, (short) 200, (short) 197, (short) 197,
                back.as(Biometrics.OnCcfToFmdConverionListener.class));
        assertArrayEquals(first, back.next().arg(1));
    }

    @Test
    public void anEmptyTemplateOrAMissingFileFails() {
        Calls compared = new Calls();
        // Two empty templates must fail rather than produce a score.
        manager.compareFmd(new byte[0], new byte[0], Biometrics.FmdFormat.ISO_19794_2_2005,
                compared.as(Biometrics.OnCompareFmdListener.class));
        assertEquals(Biometrics.ResultCode.FAIL, compared.next().arg(0));
        Calls quality = new Calls();
        manager.getFingerQuality("/no/such/print.png", quality.as(Biometrics.OnFingerQualityListener.class));
        Call call = quality.next();
        assertEquals(Biometrics.ResultCode.FAIL, call.arg(0));
        // Even on failure the listener receives a FingerQuality rather than null, with
        // templateQuality 0.
        assertEquals(0, call.<FingerQuality>arg(1).templateQuality);
    }

    @Test
    public void fingerQualityOfABitmapAndOfAFile() throws Exception {
        Call print = grab(Biometrics.ScanType.SINGLE_FINGER);
        Calls score = new Calls();
        manager.getFingerQuality(print.<Bitmap>arg(1), score.as(Biometrics.OnGetFingerQualityListener.class));
        Call call = score.next();
        assertEquals(Biometrics.ResultCode.OK, call.arg(0));
        int nfiq = call.arg(1);
        // NFIQ scores run from 1 to 5.
        assertTrue(nfiq >= 1 && nfiq <= 5);

        // The fourth argument of a two-finger grab is the saved image's path, which the file-based
        // quality call reads.
        String path = grab(Biometrics.ScanType.TWO_FINGERS).arg(3);
        Calls quality = new Calls();
        manager.getFingerQuality(path, quality.as(Biometrics.OnFingerQualityListener.class));
        call = quality.next();
        assertEquals(Biometrics.ResultCode.OK, call.arg(0));
        FingerQuality fq = call.arg(1);
        Bitmap file = decode(path);
        // The reported width and height must equal the dimensions of the file decoded
        // independently.
        assertEquals(file.getWidth(), fq.width);
        assertEquals(file.getHeight(), fq.height);
    }
}
