package com.zalrafen.biometrics;

import android.graphics.Bitmap;

/**
 * Result holder for a synchronous fingerprint grab: the fingerprint image, its raw bytes, the
 * operation result and a status text.
 */
public class FingerprintSyncResponse {
  /**
   * Fingerprint image.
   */
  public Bitmap bitmap;

  /**
   * Raw fingerprint image bytes.
   */
  public byte[] rawImage;

  /**
   * One of ResultCode expressing operation result status.
   */
  public Biometrics.ResultCode resultCode;

  /**
   * Status text of the capture.
   */
  public String status;

  /**
   * @param bitmap     Fingerprint image.
   * @param rawImage   Raw fingerprint image bytes.
   * @param resultCode Operation result status.
   * @param status     Status text of the capture.
   */
  public FingerprintSyncResponse(Bitmap bitmap, byte[] rawImage,
      Biometrics.ResultCode resultCode, String status) {
    // The given references are kept as they are; rawImage is not copied, so later changes by the
    // caller show through here.
    this.bitmap = bitmap;
    this.rawImage = rawImage;
    this.resultCode = resultCode;
    this.status = status;
  }
}
