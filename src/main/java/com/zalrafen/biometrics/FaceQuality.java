package com.zalrafen.biometrics;

/**
 * Face quality score object.
 */
public class FaceQuality {

  /**
   * Range from 0 to 100.
   */
  public double score;
  /**
   * Indicate the background uniformity. Return a value that is an integer in a range of 0 to 5.
   */
  public double backgroundUniformity;
  /**
   * Indicate the greyscale density.
   * Return a value that is an integer in a range of 0 to 6.
   */
  public double grayscaleDensity;
  /**
   * Indicate how sharp the image is. Range from 0 to 100.
   */
  public double sharpness;
  /**
   * Number of elements used in quality array.
   */
  private final static int NUM_ELEMENTS = 4;
  /**
   * Indexes used to access quality array values.
   */
  private final static int iSCORE = 0;
  /**
   * Slots 1 to 3 do not follow the field declaration order, so toArray and fromArray must both use
   * these constants for the order to round trip.
   */
  private final static int iSHARPNESS = 1;
  private final static int iBACKGROUND_UNIFORMITY = 2;
  private final static int iGRAYSCALE_DENSITY = 3;

  /**
   * Leaves every score at 0.0 until fields are set or fromArray fills them.
   */
  public FaceQuality() {

  }

  /**
   * Needs an array of at least 4 values or it throws ArrayIndexOutOfBoundsException; values past
   * index 3 are ignored.
   */
  public static FaceQuality fromArray(double[] a) {
    FaceQuality fq = new FaceQuality();

    fq.score = a[iSCORE];
    fq.sharpness = a[iSHARPNESS];
    fq.backgroundUniformity = a[iBACKGROUND_UNIFORMITY];
    fq.grayscaleDensity = a[iGRAYSCALE_DENSITY];

    return fq;
  }

  /**
   * Always returns a new 4 element array in the index order above, the same order fromArray reads.
   */
  public double[] toArray() {
    double[] a = new double[NUM_ELEMENTS];

    a[iSCORE] = score;
    a[iSHARPNESS] = sharpness;
    a[iBACKGROUND_UNIFORMITY] = backgroundUniformity;
    a[iGRAYSCALE_DENSITY] = grayscaleDensity;

    return a;

  }
}
