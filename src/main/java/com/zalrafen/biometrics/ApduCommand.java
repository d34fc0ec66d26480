package com.zalrafen.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One command APDU as a card takes it: class, instruction, the two parameters, the command data
 * and the expected response length. It is Parcelable so that it crosses to the service.
 */
public class ApduCommand implements Parcelable {
  /**
   * Class byte.
   */
  public byte cla;

  /**
   * Instruction byte.
   */
  public byte ins;

  /**
   * Parameter bytes P1 and P2.
   */
  public byte p1;
  public byte p2;

  /**
   * Command data; may be null when the command carries none.
   */
  public byte[] data;

  /**
   * Expected response length (Le).
   */
  public int le;

  /**
   * @param cla  Class byte.
   * @param ins  Instruction byte.
   * @param p1   Parameter P1.
   * @param p2   Parameter P2.
   * @param data Command data.
   * @param le   Expected response length.
   */
  public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, int le) {
    this.cla = cla;
    this.ins = ins;
    this.p1 = p1;
    this.p2 = p2;
    this.data = data;
    this.le = le;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Header goes first as one 4-byte array, then data, then le; createFromParcel reads in this
    // same order, so any change here must be mirrored there.
    out.writeByteArray(new byte[]{cla, ins, p1, p2});
    // Data may be null; Parcel writes a null array, and createByteArray gives null back.
    out.writeByteArray(data);
    out.writeInt(le);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ApduCommand> CREATOR = new Creator<ApduCommand>() {
    @Override
    public ApduCommand createFromParcel(Parcel in) {
      // The header must be read before the data and le, matching writeToParcel; indexes 0 to 3 are
      // cla, ins, p1, p2.
      byte[] header = in.createByteArray();
      return new ApduCommand(header[0], header[1], header[2], header[3], in.createByteArray(),
          in.readInt());
    }

    @Override
    public ApduCommand[] newArray(int size) {
      return new ApduCommand[size];
    }
  };
}
