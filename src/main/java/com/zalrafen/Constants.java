package com.zalrafen;

/**
 * Constants used throughout the sdk.
 */
public class Constants {
  /**
   * Lowest version code and name this sdk accepts; the two values describe the same release and
   * should change together.
   */
  public static final int MINIMUM_VERSION_CODE = 3;
  public static final String MINIMUM_VERSION_NAME = "1.03";

}
