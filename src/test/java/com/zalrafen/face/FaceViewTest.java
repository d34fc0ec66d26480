/*
 * Draws a FaceView into a 200 x 100 bitmap and samples single pixels to check where, and in which
 * paint, the face rectangle and landmarks appear. The view shows a white 100 x 50 bitmap, so image
 * coordinates are doubled on screen. Every pixel position checked relies on that scale of 2.
 */
package com.zalrafen.face;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceViewTest {

    /** A 200 x 100 view showing a white 100 x 50 bitmap, so the bitmap scale is 2. */
    private static FaceView view() {
        return view(new ViewGroup.LayoutParams(200, 100));
    }

    private static FaceView view(ViewGroup.LayoutParams params) {
        FaceView view = new FaceView(RuntimeEnvironment.getApplication(), null);
        view.setLayoutParams(params);
        view.layout(0, 0, 200, 100);
        Bitmap white = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        view.setBitmap(white);
        view.setFaceRect(10, 10, 40, 40);
        ArrayList<PointF> landmarks = new ArrayList<>();
        landmarks.add(new PointF(30, 30));
        view.setFaceLandmarks(landmarks);
        view.drawFaceData(true);
        return view;
    }

    private static Bitmap draw(FaceView view) {
        // layout is repeated after measure so the drawing size is 200 x 100 whatever measuring
        // chose.
        view.measure(200, 100);
        view.layout(0, 0, 200, 100);
        Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn;
    }

    @Test
    public void theFaceRectAndLandmarksAreDrawnInTheConfiguredPaint() {
        FaceView view = view();
        // Red, stroke style and width 3 replace the default paint for the face drawing.
        view.configureDrawPaint(Color.RED, Paint.Style.STROKE, 3);
        Bitmap drawn = draw(view);
        // The rect (10, 10, 40, 40) scaled by 2: its top edge at y 20, from x 20 to 80.
        assertEquals(Color.RED, drawn.getPixel(50, 20));
        // The landmark (30, 30) from the rect's corner (20, 20).
        assertEquals(Color.RED, drawn.getPixel(50, 50));
        // (35, 35) lies inside the rectangle, away from its edges and the landmark, so the
        // bitmap's white shows there.
        assertEquals(Color.WHITE, drawn.getPixel(35, 35));
    }

    @Test
    public void unconfiguredTheFaceIsDrawnGreenFourPixelsWide() {
        Bitmap drawn = draw(view());
        // The default 4-pixel stroke centred on y 20 covers y 18 to 21, so y 21 is green and y 23
        // is white.
        assertEquals(Color.GREEN, drawn.getPixel(50, 21));
        assertEquals(Color.WHITE, drawn.getPixel(50, 23));
    }

    @Test
    public void aViewSizedByItsParentScalesToItsLaidOutSize() {
        // With MATCH_PARENT the params give no size, yet after layout at 200 x 100 the scale is
        // still 2, so the same pixels hold.
        Bitmap drawn = draw(view(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)));
        assertEquals(Color.GREEN, drawn.getPixel(50, 21));
        assertEquals(Color.WHITE, drawn.getPixel(50, 23));
    }
}
