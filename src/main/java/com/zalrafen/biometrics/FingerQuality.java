package com.zalrafen.biometrics;

/**
 * Fingerprint quality score during fingerprint enrollment steps.
 */
public class FingerQuality {
  /**
   * The Grey
   */
  public int g;
  /**
   * Type imp as a string of 4 bytes coded in ASCII.
   * Used to identify live-scan versus static image captures by specifying ASCII
   * codes 'L', 'L', 'S', and 'S', respectively).
   */
  public String impressionType = "";
  /**
   * Represents the pattern template fingerprint classification. The ASCII value
   * is as follows:
   * <li>‘P’ - Plain impression, no pattern</li>
   * <li>‘L’ - Left slant loop</li>
   * <li>‘R’ - Right slope loop</li>
   * <li>‘W’ - Whorl</li>
   * <li>‘A’ - Arch</li>
   * <li>‘T’ - Tented arch</li>
   * <li>‘C’ - Composite</li>
   */
  public String patternClass = "";
  /**
   * Type of vendor coding CBEFF cbeffProductType as an unsigned short.
   */
  public int cbeffProductType;
  /**
   * Numeric finger position reflects the specific hand and finger
   * as indicated.
   */
  public String position = "";
  /**
   * Type of ridge-counting algorithm on which the representation is based
   * (e.g., ridge frequency).
   */
  public String ridgeCountsType = "";
  /**
   * x, y width holds the size in pixels of the image used to create the
   * feature record.
   */
  public int width;
  /**
   * x, y width holds the size in pixels of the image used to create the
   * feature record.
   */
  public int height;
  /**
   * Horizontal, vertical resolution, in pixels/cm, of the original image
   * used to produce the feature representation.
   */
  public int horizontalResolution;
  /**
   * Horizontal, vertical resolution, in pixels/cm, of the original image
   * used to produce the feature representation.
   */
  public int verticalResolution;
  /**
   * Numeric value (0–100) indicating the quality of the template rating
   * the ability of the approved vendor to match this template with another
   * from the same finger.
   */
  public int templateQuality;
  /**
   * The total size of the extended data section plus the size of
   * representation data.
   */
  public int formatSize;

  /**
   * Number of elements used in fingerQuality array.
   */
  private static int NUM_ELEMENTS = 12;

  /**
   * Indexes used to access fingerQuality's array values.
   */
  private static int iG = 0;
  /**
   * Slot order of the string array shared by fromArray and toArray; changing an index changes both
   * sides of the exchange at once.
   */
  private static int iIMPRESSION_TYPE = 1;
  private static int iPATTERN_CLASS = 2;
  private static int iCBEFF_PRODUCT_TYPE = 3;
  private static int iPOSITION = 4;
  private static int iRIDGE_COUNTS_TYPE = 5;
  private static int iWIDTH = 6;
  private static int iHEIGHT = 7;
  private static int iHORIZONTAL_RESOLUTION = 8;
  private static int iVERTICAL_RESOLUTION = 9;
  private static int iTEMPLATE_QUALITY = 10;
  private static int iFORMAT_SIZE = 11;


  /**
   * Public constructor.
   */
  public FingerQuality() {

  }

  /**
   * Creates a FingerQuality object from the array returned from a fingerprint capture's
   * fingerQuality parameter.
   */
  public static FingerQuality fromArray(String[] a) {
    // Needs at least 12 entries. Each numeric slot goes through Integer.parseInt, so a null, empty
    // or non numeric entry throws NumberFormatException and no object is returned.
    FingerQuality fq = new FingerQuality();

    // The string fields below are stored as given, so a null entry stays null rather than falling
    // back to the empty string default.
    fq.g = Integer.parseInt(a[iG]);
    fq.impressionType = a[iIMPRESSION_TYPE];
    fq.patternClass = a[iPATTERN_CLASS];
    fq.cbeffProductType = Integer.parseInt(a[iCBEFF_PRODUCT_TYPE]);
    fq.position = a[iPOSITION];
    fq.ridgeCountsType = a[iRIDGE_COUNTS_TYPE];
    fq.width = Integer.parseInt(a[iWIDTH]);
    fq.height = Integer.parseInt(a[iHEIGHT]);
    fq.horizontalResolution = Integer.parseInt(a[iHORIZONTAL_RESOLUTION]);
    fq.verticalResolution = Integer.parseInt(a[iVERTICAL_RESOLUTION]);
    fq.templateQuality = Integer.parseInt(a[iTEMPLATE_QUALITY]);
    fq.formatSize = Integer.parseInt(a[iFORMAT_SIZE]);

    return fq;
  }

  /**
   * Writes templateQuality, the value stored at index 10 of the array form.
   */
  public void setQualityScore(int newScore) {
    this.templateQuality = newScore;
  }

  /**
   * Converts the individual variables from this object into an array, which can be used to
   * return quality values back to an on<METHOD> callback.
   */
  public String[] toArray() {
    // Numbers are written in decimal with Integer.toString, so fromArray parses this output back;
    // for example width 256 becomes "256" at index 6.
    String[] a = new String[NUM_ELEMENTS];

    a[iG] = Integer.toString(g);
    a[iIMPRESSION_TYPE] = impressionType;
    a[iPATTERN_CLASS] = patternClass;
    a[iCBEFF_PRODUCT_TYPE] = Integer.toString(cbeffProductType);
    a[iPOSITION] = position;
    a[iRIDGE_COUNTS_TYPE] = ridgeCountsType;
    a[iWIDTH] = Integer.toString(width);
    a[iHEIGHT] = Integer.toString(height);
    a[iHORIZONTAL_RESOLUTION] = Integer.toString(horizontalResolution);
    a[iVERTICAL_RESOLUTION] = Integer.toString(verticalResolution);
    a[iTEMPLATE_QUALITY] = Integer.toString(templateQuality);
    a[iFORMAT_SIZE] = Integer.toString(formatSize);

    return a;

  }

}
