/*
 * Holds one finger image record: raw bytes, an image width and height, an optional Bitmap and a
 * position, each stored and read through plain accessors with no checks linking them.
 */
package com.zalrafen.icao;

import android.graphics.Bitmap;

import java.util.Locale;

public class FingerInfo {
    private byte[] mBytes = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private Bitmap mBitmap = null;
    /**
     * Stays -1 until setPosition is called.
     */
    private int mPosition = -1;

    @Override
    public String toString() {
        // A null byte array is reported as a count of 0, so this never throws before setBytes.
        return String.format(Locale.ENGLISH,
                "Byte Count: %d\nBitmap Width: %d\nBitmap Height: %d\nPosition: %d\n",
                mBytes == null ? 0 : mBytes.length, mWidth, mHeight, mPosition);
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public void setBytes(byte[] bytes) {
        // The array is kept as given, so later changes by the caller show through getBytes.
        mBytes = bytes;
    }

    public void setWidth(int width) {
        // Width and height are set separately from mBitmap and are not read from it.
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getImageWidth() {
        return mWidth;
    }

    public int getImageHeight() {
        return mHeight;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }
}
