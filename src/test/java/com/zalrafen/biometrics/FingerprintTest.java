/*
 * Runs the fingerprint reader through manager: open, grabs with each listener kind and scan type,
 * close, a raw image delivered in parts, the synchronous grab with and without a reply, and
 * closing on screen off. greyOf rebuilds grey bytes from a bitmap's red channel, so the tests can
 * check that raw bytes match the image; ImageConversionTest reuses it. Width checks tie scan types
 * to sizes: 160 for one finger, 320 for two, 240 for a rolled finger.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.io.File;

public class FingerprintTest extends StandInBase {

    /** The grey bytes of a grey bitmap, row by row. */
    static byte[] greyOf(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++)
            grey[i] = (byte) Color.red(pixels[i]);
        return grey;
    }

    @Test
    public void openGrabWithEachListenerAndClose() {
        Calls reader = new Calls();
        manager.openFingerprintReader(reader.as(Biometrics.FingerprintReaderStatusListener.class));
        Call open = reader.next("onOpenFingerprintReader");
        assertEquals(Biometrics.ResultCode.OK, open.arg(0));
        // The second argument of the open callback carries the reader's model text.
        assertTrue(open.<String>arg(1).contains("FAP45"));

        Calls single = new Calls();
        manager.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, single.as(Biometrics.OnFingerprintGrabbedListener.class));
        Call grab = single.next();
        assertEquals(Biometrics.ResultCode.OK, grab.arg(0));
        assertEquals(160, grab.<Bitmap>arg(1).getWidth());
        // Argument 3 of the basic listener is a file path, and the file must exist once the
        // callback comes.
        assertTrue(new File(grab.<String>arg(3)).isFile());

        Calls full = new Calls();
        manager.grabFingerprint(Biometrics.ScanType.TWO_FINGERS, full.as(Biometrics.OnFingerprintGrabbedFullListener.class));
        grab = full.next();
        assertEquals(320, grab.<Bitmap>arg(1).getWidth());
        assertNotNull(grab.arg(2));
        assertNotNull(grab.arg(3));
        // The full listener puts the file path at argument 9.
        assertTrue(new File(grab.<String>arg(9)).isFile());

        Calls raw = new Calls();
        manager.grabFingerprint(Biometrics.ScanType.ROLL_SINGLE_FINGER, false, raw.as(Biometrics.OnFingerprintGrabbedRawListener.class));
        grab = raw.next();
        assertEquals(Biometrics.ResultCode.OK, grab.arg(0));
        assertEquals(240, grab.<Bitmap>arg(1).getWidth());
        // Argument 4 of the raw listener holds the grey bytes row by row, matching the bitmap's
        // red channel.
        assertArrayEquals(greyOf(grab.arg(1)), grab.arg(4));

        Calls wsq = new Calls();
        manager.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, wsq.as(Biometrics.OnFingerprintGrabbedWSQListener.class));
        grab = wsq.next();
        assertTrue(new File(grab.<String>arg(4)).isFile());
        // NFIQ at argument 6 must lie in 1 to 5.
        int nfiq = grab.arg(6);
        assertTrue(nfiq >= 1 && nfiq <= 5);

        Calls multi = new Calls();
        manager.grabFingerprint(Biometrics.ScanType.FOUR_FINGERS, true, multi.as(Biometrics.OnMultiFingerprintGrabbedListener.class));
        grab = multi.next();
        // The multi listener gives four bitmaps at argument 2 and four file paths at argument 4.
        assertEquals(4, grab.<Bitmap[]>arg(2).length);
        assertEquals(4, grab.<String[]>arg(4).length);

        manager.closeFingerprintReader();
        // Closing the reader reaches the multi-finger grab listener as well as the reader
        // listener, each with a NORMAL reason.
        assertEquals(Biometrics.CloseReasonCode.NORMAL, multi.next("onCloseFingerprintReader").arg(1));
        assertEquals(Biometrics.ResultCode.OK, reader.next("onCloseFingerprintReader").arg(0));
    }

    @Test
    public void aRawImageInTwoPartsIsJoinedFirstPartFirst() {
        // With partLimit at 1000 the raw image arrives in parts: an INTERMEDIATE callback first,
        // then OK with the joined image, which must still match the bitmap.
        device.partLimit = 1000;
        Calls raw = new Calls();
        manager.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, false, raw.as(Biometrics.OnFingerprintGrabbedRawListener.class));
        assertEquals(Biometrics.ResultCode.INTERMEDIATE, raw.next().arg(0));
        Call whole = raw.next();
        assertEquals(Biometrics.ResultCode.OK, whole.arg(0));
        assertArrayEquals(greyOf(whole.arg(1)), whole.arg(4));

        // The synchronous grab must also return the joined image when the parts are split.
        FingerprintSyncResponse response = manager.grabFingerprintSync(3000);
        assertEquals(Biometrics.ResultCode.OK, response.resultCode);
        assertArrayEquals(greyOf(response.bitmap), response.rawImage);
    }

    @Test
    public void syncGrab() {
        FingerprintSyncResponse response = manager.grabFingerprintSync(3000);
        assertEquals(Biometrics.ResultCode.OK, response.resultCode);
        assertEquals("Capture Success", response.status);
        assertArrayEquals(greyOf(response.bitmap), response.rawImage);
    }

    @Test
    public void aSyncGrabWithNoReplyInTimeFails() {
        // After finalizeBiometrics no reply can come, so the 100 ms wait ends with FAIL and the
        // status Timeout.
        manager.finalizeBiometrics(false);
        FingerprintSyncResponse response = manager.grabFingerprintSync(100);
        assertEquals(Biometrics.ResultCode.FAIL, response.resultCode);
        assertEquals("Timeout", response.status);
    }

    @Test
    public void screenOffClosesTheOpenReadersListeners() {
        Calls card = new Calls();
        Calls mrz = new Calls();
        Calls reader = new Calls();
        Calls multi = new Calls();
        manager.cardOpenCommand(card.as(Biometrics.CardReaderStatusListener.class));
        manager.openMRZ(mrz.as(Biometrics.MRZStatusListener.class));
        manager.openFingerprintReader(reader.as(Biometrics.FingerprintReaderStatusListener.class));
        card.next("onCardReaderOpen");
        mrz.next("onMRZOpen");
        reader.next("onOpenFingerprintReader");
        manager.grabFingerprint(Biometrics.ScanType.TWO_FINGERS, true, multi.as(Biometrics.OnMultiFingerprintGrabbedListener.class));
        multi.next("onFingerprintGrabbed");

        // Screen off must close the card, MRZ and fingerprint readers, each listener getting
        // SCREEN_OFF, the multi-finger grab listener included.
        device.screenOff();
        assertEquals(Biometrics.CloseReasonCode.SCREEN_OFF, card.next("onCardReaderClosed").arg(1));
        assertEquals(Biometrics.CloseReasonCode.SCREEN_OFF, mrz.next("onMRZClose").arg(1));
        assertEquals(Biometrics.CloseReasonCode.SCREEN_OFF, reader.next("onCloseFingerprintReader").arg(1));
        assertEquals(Biometrics.CloseReasonCode.SCREEN_OFF, multi.next("onCloseFingerprintReader").arg(1));
        // System off afterwards must bring no further callback to any of the four listeners.
        device.systemOff();
        card.none();
        mrz.none();
        reader.none();
        multi.none();
    }
}
