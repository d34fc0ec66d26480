/*
 * IrisQuality holds thirteen integer iris quality measures and converts them to and from a flat
 * int array. Both fromArray and toArray use the same fixed index constants, so an array built by
 * toArray and read back by fromArray yields equal field values. Positions in the array, not names,
 * carry the meaning.
 */
package com.zalrafen.biometrics;

/**
 * Iris quality score during iris enrollment steps.
 */
public class IrisQuality {
  public int quality;
  public int grayLevelSpread;
  public int irisSize;
  public int pupilIrisRatio;
  public int usableIrisArea;
  public int irisScleraContrast;
  public int irisPupilContrast;
  public int irisScleraBoundaryShape;
  public int irisPupilBoundaryShape;
  public int margin;
  public int sharpness;
  public int signalToNoiseRatio;
  public int interlace;

  /* Number of elements used in irisQuality array */
  private static int NUM_ELEMENTS = 13;

  /* Indexes used to access irisQuality array values */
  private static int iQUALITY = 0;
  /**
   * Each index must stay distinct and below NUM_ELEMENTS (13). A duplicate would make toArray
   * overwrite one measure with another, and an index of 13 or more would make toArray throw
   * ArrayIndexOutOfBoundsException.
   */
  private static int iGRAY_LEVEL_SPREAD = 1;
  private static int iIRIS_SIZE = 2;
  private static int iPUPIL_IRIS_RATIO = 3;
  private static int iUSABLE_IRIS_AREA = 4;
  private static int iIRIS_SCLERA_CONTRAST = 5;
  private static int iIRIS_PUPIL_CONTRAST = 6;
  private static int iIRIS_SCLERA_BOUNDARY_SHAPE = 7;
  private static int iIRIS_PUPIL_BOUNDARY_SHAPE = 8;
  private static int iMARGIN = 9;
  private static int iSHARPNESS = 10;
  private static int iSIGNAL_TO_NOISE_RATIO = 11;
  private static int iINTERLACE = 12;

  /**
   * Public constructor
   */
  public IrisQuality() {

  }

  /**
   * Creates an IrisQuality object from the array returned from a  capture's irisQuality
   * parameter.
   */
  public static IrisQuality fromArray(int[] a) {
    // The input needs at least 13 entries; a shorter array throws ArrayIndexOutOfBoundsException
    // and a null one throws NullPointerException. Entries past index 12 are ignored.
    IrisQuality iq = new IrisQuality();

    iq.quality = a[iQUALITY];
    iq.grayLevelSpread = a[iGRAY_LEVEL_SPREAD];
    iq.irisSize = a[iIRIS_SIZE];
    iq.pupilIrisRatio = a[iPUPIL_IRIS_RATIO];
    iq.usableIrisArea = a[iUSABLE_IRIS_AREA];
    iq.irisScleraContrast = a[iIRIS_SCLERA_CONTRAST];
    iq.irisPupilContrast = a[iIRIS_PUPIL_CONTRAST];
    iq.irisScleraBoundaryShape = a[iIRIS_SCLERA_BOUNDARY_SHAPE];
    iq.irisPupilBoundaryShape = a[iIRIS_PUPIL_BOUNDARY_SHAPE];
    iq.margin = a[iMARGIN];
    iq.sharpness = a[iSHARPNESS];
    iq.signalToNoiseRatio = a[iSIGNAL_TO_NOISE_RATIO];
    iq.interlace = a[iINTERLACE];

    return iq;
  }

  public int[] toArray() {
    // A new array is built on each call, so changing the result does not change this object.
    int[] a = new int[NUM_ELEMENTS];

    a[iQUALITY] = quality;
    a[iGRAY_LEVEL_SPREAD] = grayLevelSpread;
    a[iIRIS_SIZE] = irisSize;
    a[iPUPIL_IRIS_RATIO] = pupilIrisRatio;
    a[iUSABLE_IRIS_AREA] = usableIrisArea;
    a[iIRIS_SCLERA_CONTRAST] = irisScleraContrast;
    a[iIRIS_PUPIL_CONTRAST] = irisPupilContrast;
    a[iIRIS_SCLERA_BOUNDARY_SHAPE] = irisScleraBoundaryShape;
    a[iIRIS_PUPIL_BOUNDARY_SHAPE] = irisPupilBoundaryShape;
    a[iMARGIN] = margin;
    a[iSHARPNESS] = sharpness;
    a[iSIGNAL_TO_NOISE_RATIO] = signalToNoiseRatio;
    a[iINTERLACE] = interlace;

    return a;

  }

}
