package com.zalrafen.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * ImageView to draw data to the face.
 */
public class FaceView extends ImageView {
    private boolean mHasFace;
    // mFaceRect is rect coordinates of rect around face (i.e {0, 0, 360, 480})
    private RectF mFaceRect;
    private Paint mPaint;
    /**
     * The bitmap scale factor.  This is the factor a unscaled Bitmap was scaled by to make at fit
     * in the preview area.
     */
    private float mBitmapScale;
    private Bitmap mBitmap;
    private ArrayList<PointF> mLandmarks68 = null;

    /**
     * Public constructor required by Android system.
     * @param context ApplicationContext passed in.
     * @param attrs View attributes.
     */
    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Create mPaint object and set some default styling/font data.
        mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4f);
        mPaint.setAntiAlias(true);

        //Intial face data.
        mHasFace = false;
        mFaceRect = new RectF();
    }

    /**
     * The base ImageView draws the bitmap first so the box and landmarks appear on top of it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Draw face bounding box if present.
        if(mHasFace) {
            // Draw the face rect around detected face with the configured paint (green by default).
            canvas.drawRoundRect(mFaceRect, 10f, 10f, mPaint);
            drawFaceLandmarks(canvas);
        }
    }

    /**
     * Use this method to set the default style options for this ImageView.
     * @param p Instance of Paint class to be used set style options for this view.
     */
    public void configureDrawPaint(Paint p){
        //Set FaceView paint object.
        mPaint = p;
    }

    /**
     * Optional method to set default style options of FaceView.
     * @param color 32-bit ARGB Color value.
     * @param style Paint.Style Style of paint.
     * @param strokeWidth Stroke width.
     */
    public void configureDrawPaint(int color, Paint.Style style, int strokeWidth){
        //Configure FaceView paint object.
        mPaint.setColor(color);
        mPaint.setStyle(style);
        mPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Method to set the image bitmap (i.e preview image).
     * @param bmp Bitmap image.
     */
    public void setBitmap(Bitmap bmp){
        // Scale is chosen so the bitmap height matches the view height, e.g. a 480-high view and
        // 240-high bitmap gives 2.0, and width scales by the same factor. A MATCH_PARENT or
        // WRAP_CONTENT height is a negative constant: the laid-out height counts then, or the
        // bitmap's own while the view has none.
        int height = getLayoutParams().height >= 0 ? getLayoutParams().height
                : getHeight() > 0 ? getHeight() : bmp.getHeight();
        mBitmapScale = (float) height / bmp.getHeight();
        int width = (int) (mBitmapScale * bmp.getWidth());
        mBitmap = Bitmap.createScaledBitmap(bmp, width, height, false);
        setImageBitmap(mBitmap);
    }

    /**
     * Method to indicate wether or not face was found.  When method called true, all face
     * rectangles and details will be drawn to this imageview.
     * @param hasFace Indicate whether or not to draw face data.
     */
    public void drawFaceData(boolean hasFace){
        //Set for draw data to be drawn allong with face ROI.
        mHasFace = hasFace;
    }

    /**
     * Method to set the face rectangle.  Set once search performed to identify highest scoring face
     * in frame.
     * @param left Left boundary of face bounding box.
     * @param top Top boundary of face bounding box.
     * @param right Right boundary of face bounding box.
     * @param bottom Bottom boundary of face bounding box.
     */
    public void setFaceRect(int left, int top, int right, int bottom){
        // Horizontal offset of the centered bitmap within the view, laid out as in setBitmap.
        int viewWidth = getLayoutParams().width >= 0 ? getLayoutParams().width
                : getWidth() > 0 ? getWidth() : mBitmap.getWidth();
        float xOffset = (viewWidth - mBitmap.getWidth()) * 0.5f;
        // Only x gets the centering offset; y is scaled alone because the bitmap height fills the
        // view. This needs setBitmap to have run first, since it reads mBitmap and mBitmapScale.
        mFaceRect.set(xOffset + (left * mBitmapScale), (top * mBitmapScale), xOffset + (right * mBitmapScale), (bottom * mBitmapScale));
    }

    /**
     * Method to add 68 detected face landmark points to face view.
     * @param x Array for point x-coordinates.
     * @param y Array for point y-cordinates.
     */
    public boolean setFaceLandmarks(float[] x, float[] y){
        //Make sure input point data has sane values.
        if(x.length != y.length)
            return false;
        //Resource landmark array.
        mLandmarks68 = new ArrayList<>(x.length);

        // Points are scaled by the current bitmap scale, so call this after setBitmap; a later
        // setBitmap does not rescale them.
        for(int i=0; i < x.length; i++)
            mLandmarks68.add(new PointF(x[i] * mBitmapScale, y[i] * mBitmapScale ));
        return true;
    }

    /**
     * Method to set/override all face landmarks.
     * @param landmarks New array of landmark data.
     */
    public boolean setFaceLandmarks(ArrayList<PointF> landmarks){
        // The list is shallow-copied, so the PointF objects are still shared with the caller and
        // are drawn unscaled.
        if(landmarks == null)
            return false;
        //Clone it.
        mLandmarks68 = (ArrayList)landmarks.clone();
        return true;
    }

    /**
     * Method to clear the ArrayList storing the additional face data.
     */
    public void clearFaceLandmarks(){
        //Clear data.
        mLandmarks68 = null;
    }

    /**
     * Method to draw the face landmarks...
     * @param canvas Canvas to be drawn on.
     */
    private void drawFaceLandmarks(Canvas canvas){
        // Landmarks are drawn relative to the face rect's top-left corner, not the view origin.
        if(mLandmarks68 == null)
            return;
        //Draw data.
        for (PointF p : mLandmarks68)
            canvas.drawPoint(mFaceRect.left + p.x, mFaceRect.top + p.y, mPaint);
    }
}
