/*
 * Defines the contract for an on-device face engine that compares faces 1:1 and derives attributes
 * of one face. A caller supplies an image through one of the submitImage overloads. The analysis
 * calls take no image argument, so they work on an image the implementation already holds. Each
 * result comes back through a single-method listener whose first argument is a
 * Biometrics.ResultCode, followed by that call's data. Matching works on byte-array templates:
 * getTemplate yields one, and matchTemplates compares two and reports an integer score.
 */
package com.zalrafen.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalrafen.biometrics.Biometrics;

import java.util.ArrayList;

/**
 * Face Engine used to do facial 1:1 match on a device and derive useful information about a face.
 */
public interface FaceEngine {

    /**
     * Enumeration that represent a direction the face is pointing to.
     * Supported directions are:
     * STRAIGHT, TILT_LEFT, TILT_RIGHT, LOOK_UP, LOOK_DOWN, LOOK_LEFT, LOOK_RIGHT, INVALID.
     */
    enum HeadPoseDirections {
        /**
         * These constants fill the arrays reported by getHeadPoseDirections and doFullDetection;
         * INVALID is a separate value a caller can test for alongside the real directions.
         */
        TILT_LEFT,
        TILT_RIGHT,
        LOOK_UP,
        LOOK_DOWN,
        LOOK_LEFT,
        LOOK_RIGHT,
        STRAIGHT,
        INVALID;
    }

    /** Emotion indicators that can be recognized by the face engine. */
    enum Emotion {
        ANGER,
        FEAR,
        DISGUST,
        HAPPY,
        SAD,
        SURPRISED,
        NEUTRAL
    }

    /** Enum for representing the gender of a face. */
    enum Gender {
        MALE,
        FEMALE
    }

    // Overloaded method for submitting image to FaceEngine.
    void submitImage(byte[] rgbBuffer, int width, int height, OnFaceEngineSubmitImageListener listener);

    /**
     * A Bitmap carries its own width and height, so unlike the raw-buffer overload none are passed
     * here; the outcome arrives through the same submit listener.
     */
    void submitImage(Bitmap bitmap, OnFaceEngineSubmitImageListener listener);

    // Functionality.
    void detectFace(OnFaceEngineDetectListener listener);

    /**
     * Reports the face rectangle together with a list of five landmark points.
     */
    void detectFaceAndLandmark5(OnFaceEngineDetect5Listener listener);

    /**
     * Reports the face rectangle with both the five-point and the sixty-eight-point landmark lists
     * in one callback.
     */
    void detectFaceAndLandmark68(OnFaceEngineDetect68Listener listener);

    void getHeadPoseEstimation(OnFaceEngineHeadPoseEstimationListener listener);

    /**
     * Directions come back as an array, so one face can be described by more than one
     * HeadPoseDirections value.
     */
    void getHeadPoseDirections(OnFaceEngineHeadPoseDirectionListener listener);

    void hasGlasses(OnFaceEngineHasGlassesListener listener);

    void getDominantEmotion(OnFaceEngineDominantEmotionListener listener);

    void getGender(OnFaceEngineGenderListener listener);

    void getAgeEstimation(OnFaceEngineAgeListener listener);

    void getImageQuality(OnFaceEngineImageQualityListener listener);

    /**
     * Delivers the results of the single-attribute calls above, plus a confidence value, in one
     * callback instead of one round trip per attribute.
     */
    void doFullDetection(OnFaceEngineFullDetectListener listener);
    // End Functionality.

    void getTemplate(OnFaceEngineGetTemplateListener listener);

    /**
     * Compares two templates, such as byte arrays obtained from getTemplate, and hands back an
     * integer match score; no submitted image is passed in.
     */
    void matchTemplates(byte[] template01, byte[] template02, OnFaceEngineGetMatchScoreListener listener);

    interface OnFaceEngineSubmitImageListener {

        void onFaceEngineSubmitImage(Biometrics.ResultCode result);
    }

    interface OnFaceEngineDetectListener {

        void onFaceEngineDetect(
                Biometrics.ResultCode result,
                RectF faceRect);
    }

    interface OnFaceEngineDetect5Listener {
        void onFaceEngineDetect5(
                Biometrics.ResultCode result,
                RectF faceRect,
                ArrayList<PointF> landMarks5);
    }

    interface OnFaceEngineDetect68Listener {
        void onFaceEngineDetect5(
                Biometrics.ResultCode result,
                RectF faceRect,
                ArrayList<PointF> landMarks5,
                ArrayList<PointF> landMarks68);
    }

    interface OnFaceEngineHeadPoseEstimationListener {
        void onFacEngineGetHeadPoseEstimation(
                Biometrics.ResultCode result,
                float[] headPoseEstimation);
    }

    interface OnFaceEngineHeadPoseDirectionListener {
        void onFacEngineGetHeadPoseDirections(
                Biometrics.ResultCode result,
                HeadPoseDirections[] directions);
    }

    interface OnFaceEngineHasGlassesListener {
        void onFaceEngineHasGlasses(
                Biometrics.ResultCode result,
                boolean hasGlasses);
    }

    interface OnFaceEngineDominantEmotionListener {
        void onFaceEngineGetDominantEmotion(
                Biometrics.ResultCode result,
                Emotion emotion);
    }

    interface OnFaceEngineGenderListener {
        void onFaceEngineGetGender(
                Biometrics.ResultCode result,
                Gender gender);
    }

    interface OnFaceEngineAgeListener {
        void onFaceEngineGetAge(
                Biometrics.ResultCode result,
                int age);
    }

    interface OnFaceEngineImageQualityListener {
        void onFaceEngineGetImageQuality(
                Biometrics.ResultCode result,
                int imageQuality);
    }

    interface OnFaceEngineFullDetectListener {

        /**
         * Here the face rectangle is an integer Rect, unlike the RectF of the detect listeners,
         * and image quality is an int array rather than the single int of
         * OnFaceEngineImageQualityListener.
         */
        void onFaceEngineFullDetect(
                Biometrics.ResultCode result,
                float confidence,
                Rect faceRect,
                ArrayList<PointF> landMarks5,
                ArrayList<PointF> landMarks68,
                float[] headPoseEstimation,
                HeadPoseDirections[] headPoseDirections,
                Emotion emotion,
                Gender gender,
                boolean hasGlasses,
                int templateAge,
                int[] imageQuality);
    }

    interface OnFaceEngineGetTemplateListener {

        /**
         * Delivers the template as raw bytes, the same form that matchTemplates accepts for each
         * of its two inputs.
         */
        void OnFaceEngineGetTemplate(
                Biometrics.ResultCode result,
                byte[] template);
    }

    interface OnFaceEngineGetMatchScoreListener {

        void OnFaceEngineGetMatch(
                Biometrics.ResultCode result,
                int matchScore);
    }
}
