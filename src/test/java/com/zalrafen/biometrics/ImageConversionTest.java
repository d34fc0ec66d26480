/*
 * Tests WSQ and JPEG conversion of a print grabbed before each test. grabAPrint keeps the PNG path
 * and its grey bytes; wsq converts that PNG at bitrate 0.5 and returns the WSQ path. Decompressing
 * by path or by bytes must give back exactly those grey bytes, whether the output arrives whole or
 * in parts.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class ImageConversionTest extends StandInBase {
    private String png;
    private byte[] grey;

    @Before
    public void grabAPrint() throws Exception {
        Calls grabbed = new Calls();
        manager.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, grabbed.as(Biometrics.OnFingerprintGrabbedListener.class));
        png = grabbed.next().arg(3);
        // These grey bytes are the expected output of every decompression below.
        grey = FingerprintTest.greyOf(decode(png));
    }

    private String wsq() {
        Calls converted = new Calls();
        manager.convertToWsq(png, 0.5f, converted.as(Biometrics.OnConvertToWsqListener.class));
        Call call = converted.next();
        assertEquals(Biometrics.ResultCode.OK, call.arg(0));
        return call.arg(1);
    }

    @Test
    public void wsqRoundTripsByPathAndBytesAndJpegIsWritten() throws Exception {
        String wsq = wsq();
        assertTrue(wsq.endsWith(".wsq"));
        Calls decompressed = new Calls();
        manager.decompressWsq(wsq, decompressed.as(Biometrics.OnDecompressWsqListener.class));
        assertArrayEquals(grey, decompressed.next().arg(1));
        // The same file read into memory must decompress to the same bytes as by path.
        manager.decompressWsq(Files.readAllBytes(new File(wsq).toPath()), decompressed.as(Biometrics.OnDecompressWsqListener.class));
        Call call = decompressed.next();
        assertEquals(Biometrics.ResultCode.OK, call.arg(0));
        assertArrayEquals(grey, call.arg(1));

        Calls jpeg = new Calls();
        manager.convertToJpeg(png, 80, jpeg.as(Biometrics.OnConvertToJpegListener.class));
        call = jpeg.next();
        assertEquals(Biometrics.ResultCode.OK, call.arg(0));
        Bitmap written = decode(call.<String>arg(1));
        // The JPEG keeps the print's 160 by 200 size.
        assertEquals(160, written.getWidth());
        assertEquals(200, written.getHeight());
    }

    @Test
    public void aBitrateOutsideZeroToOneFailsAtOnce() {
        Biometrics.ResultCode[] result = new Biometrics.ResultCode[1];
        // The lambda writes into an array so the check below can read it; the listener must
        // already have been called when convertToWsq returns, because 1.5 lies outside 0 to 1.
        manager.convertToWsq(png, 1.5f, (resultCode, path) -> result[0] = resultCode);
        assertEquals(Biometrics.ResultCode.FAIL, result[0]);
    }

    @Test
    public void aDecompressedWsqInTwoPartsIsJoinedFirstPartFirst() {
        String wsq = wsq();
        device.partLimit = 1000;
        Calls decompressed = new Calls();
        manager.decompressWsq(wsq, decompressed.as(Biometrics.OnDecompressWsqListener.class));
        assertArrayEquals(grey, decompressed.next().arg(1));
        // Three bytes are not a WSQ image, so FAIL with null data is expected.
        manager.decompressWsq(new byte[]{1, 2, 3}, decompressed.as(Biometrics.OnDecompressWsqListener.class));
        Call failed = decompressed.next();
        assertEquals(Biometrics.ResultCode.FAIL, failed.arg(0));
        assertNull(failed.arg(1));
    }
}
