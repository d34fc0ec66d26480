/*
 * Tests the face engine calls on manager with synthetic frames: face paints a flat skin box on a
 * blue field, with a dark eye band if asked, and rgb flattens pixels to three bytes each. One test
 * submits RGB bytes and queries each finding on its own; the other submits a Bitmap, runs the full
 * detection and compares templates from getTemplate. detectFace is expected to fail before any
 * image is submitted, so each submission comes before the queries on it.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalrafen.face.FaceEngine;

import org.junit.Test;

import java.util.ArrayList;

public class FaceEngineTest extends StandInBase {
    private static final int W = 200;
    private static final int H = 240;
    private static final int SKIN = Color.rgb(220, 180, 150);

    /** A skin-coloured face in the box on a blue background, with dark glasses if asked. */
    private static int[] face(Rect box, boolean glasses) {
        int[] pixels = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The eye band spans 30% to 50% of the box height from its top; for the 160-high
                // box at top 40 that is rows 88 to 119.
                boolean eyes = y >= box.top + 0.3 * box.height() && y < box.top + 0.5 * box.height();
                pixels[y * W + x] = !box.contains(x, y) ? Color.rgb(30, 30, 120)
                        : glasses && eyes ? Color.rgb(10, 10, 10) : SKIN;
            }
        }
        return pixels;
    }

    private static byte[] rgb(int[] pixels) {
        byte[] bytes = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is dropped and bytes run red, green, blue per pixel in row order, so a 200 by
            // 240 frame takes 144000 bytes.
            bytes[i * 3] = (byte) Color.red(pixels[i]);
            bytes[i * 3 + 1] = (byte) Color.green(pixels[i]);
            bytes[i * 3 + 2] = (byte) Color.blue(pixels[i]);
        }
        return bytes;
    }

    private byte[] template() {
        Calls template = new Calls();
        manager.getTemplate(template.as(FaceEngine.OnFaceEngineGetTemplateListener.class));
        Call call = template.next();
        assertEquals(Biometrics.ResultCode.OK, call.arg(0));
        // Argument 1 holds the template bytes later passed to matchTemplates.
        return call.arg(1);
    }

    @Test
    public void submitBytesAndQueryEachFinding() {
        Calls calls = new Calls();
        manager.detectFace(calls.as(FaceEngine.OnFaceEngineDetectListener.class));
        assertEquals(Biometrics.ResultCode.FAIL, calls.next().arg(0));

        manager.submitImage(rgb(face(new Rect(50, 40, 150, 200), false)), W, H,
                calls.as(FaceEngine.OnFaceEngineSubmitImageListener.class));
        assertEquals(Biometrics.ResultCode.OK, calls.next().arg(0));
        manager.detectFace(calls.as(FaceEngine.OnFaceEngineDetectListener.class));
        // The detected rectangle must equal the painted box exactly.
        assertEquals(new RectF(50, 40, 150, 200), calls.next().arg(1));
        manager.detectFaceAndLandmark5(calls.as(FaceEngine.OnFaceEngineDetect5Listener.class));
        ArrayList<PointF> five = calls.next().arg(2);
        // The first of the five landmarks is expected at (80, 104), inside the box and within the
        // eye band rows.
        assertEquals(new PointF(80, 104), five.get(0));
        manager.detectFaceAndLandmark68(calls.as(FaceEngine.OnFaceEngineDetect68Listener.class));
        assertEquals(68, calls.next().<ArrayList<PointF>>arg(3).size());
        manager.getHeadPoseEstimation(calls.as(FaceEngine.OnFaceEngineHeadPoseEstimationListener.class));
        // A flat face centred across the frame gives zero for all three head pose angles, within
        // 0.01.
        assertArrayEquals(new float[]{0, 0, 0}, calls.next().arg(1), 0.01f);
        manager.getHeadPoseDirections(calls.as(FaceEngine.OnFaceEngineHeadPoseDirectionListener.class));
        assertArrayEquals(new FaceEngine.HeadPoseDirections[]{FaceEngine.HeadPoseDirections.STRAIGHT}, calls.next().arg(1));
        manager.hasGlasses(calls.as(FaceEngine.OnFaceEngineHasGlassesListener.class));
        assertFalse(calls.next().<Boolean>arg(1));
        manager.getDominantEmotion(calls.as(FaceEngine.OnFaceEngineDominantEmotionListener.class));
        assertEquals(FaceEngine.Emotion.NEUTRAL, calls.next().arg(1));
        manager.getGender(calls.as(FaceEngine.OnFaceEngineGenderListener.class));
        assertEquals(FaceEngine.Gender.FEMALE, calls.next().arg(1));
        manager.getAgeEstimation(calls.as(FaceEngine.OnFaceEngineAgeListener.class));
        assertEquals(15, (int) calls.next().arg(1));
        manager.getImageQuality(calls.as(FaceEngine.OnFaceEngineImageQualityListener.class));
        // A flat face over a third of the frame.
        assertEquals(33, (int) calls.next().arg(1));
    }

    @Test
    public void submitABitmapThenDetectFullyAndMatchTemplates() {
        Calls calls = new Calls();
        manager.submitImage(rgb(face(new Rect(50, 40, 150, 200), false)), W, H,
                calls.as(FaceEngine.OnFaceEngineSubmitImageListener.class));
        calls.next();
        // The template of the face without glasses is the baseline for both match checks below.
        byte[] straight = template();

        // The box now reaches the right edge of the frame and the eye band is dark, so pose,
        // glasses and the later match score are expected to change.
        Bitmap turned = Bitmap.createBitmap(face(new Rect(120, 40, 200, 200), true), W, H, Bitmap.Config.ARGB_8888);
        manager.submitImage(turned, calls.as(FaceEngine.OnFaceEngineSubmitImageListener.class));
        assertEquals(Biometrics.ResultCode.OK, calls.next().arg(0));
        manager.doFullDetection(calls.as(FaceEngine.OnFaceEngineFullDetectListener.class));
        Call full = calls.next();
        assertEquals(Biometrics.ResultCode.OK, full.arg(0));
        assertEquals(1f, full.<Float>arg(1), 0.001f);
        // Full detection reports the box as an integer Rect, where detectFace gives a RectF.
        assertEquals(new Rect(120, 40, 200, 200), full.arg(2));
        assertEquals(5, full.<ArrayList<PointF>>arg(3).size());
        assertEquals(68, full.<ArrayList<PointF>>arg(4).size());
        // The first pose angle is 27 for the box shifted right, and the directions report
        // LOOK_RIGHT.
        assertEquals(27f, full.<float[]>arg(5)[0], 0.01f);
        assertArrayEquals(new FaceEngine.HeadPoseDirections[]{FaceEngine.HeadPoseDirections.LOOK_RIGHT}, full.arg(6));
        assertEquals(FaceEngine.Emotion.NEUTRAL, full.arg(7));
        assertEquals(FaceEngine.Gender.FEMALE, full.arg(8));
        // Argument 9 is the glasses flag, true now that the eye band is dark.
        assertTrue(full.<Boolean>arg(9));
        assertTrue(full.<Integer>arg(10) > 15);
        assertEquals(4, full.<int[]>arg(11).length);

        byte[] glasses = template();
        Calls match = new Calls();
        // A template against its own clone must score the full 100.
        manager.matchTemplates(straight, straight.clone(), match.as(FaceEngine.OnFaceEngineGetMatchScoreListener.class));
        assertEquals(100, (int) match.next().arg(1));
        manager.matchTemplates(straight, glasses, match.as(FaceEngine.OnFaceEngineGetMatchScoreListener.class));
        // The glasses template must score below 100 against the plain one.
        assertTrue(match.next().<Integer>arg(1) < 100);
    }
}
