package com.zalrafen.biometrics;

/**
 * Result holder for a synchronous APDU exchange. The status word bytes sw1 and sw2 are kept apart,
 * and result starts as FAIL so an object whose result is never assigned reads as a failure.
 */
public class CardCommandResponse {
  /**
   * SW1 value.
   */
  public byte sw1;

  /**
   * SW2 value.
   */
  public byte sw2;

  /**
   * Data return by apdu command.
   */
  public byte[] data;

  /**
   * One of ResultCode expressing operation result status.
   */
  public Biometrics.ResultCode result = Biometrics.ResultCode.FAIL;

  /**
   * @param sw1    SW1 value.
   * @param sw2    SW2 value.
   * @param data   Data returned by the apdu command.
   * @param result Operation result status.
   */
  public CardCommandResponse(byte sw1, byte sw2, byte[] data,
      Biometrics.ResultCode result) {
    // Every field is taken as given with no checks; data may be null and the array is stored, not
    // copied.
    this.sw1 = sw1;
    this.sw2 = sw2;
    this.data = data;
    this.result = result;
  }
}
