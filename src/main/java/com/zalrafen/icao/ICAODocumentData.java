/*
 * Holds the values decoded from data groups one to three of a travel document: text fields in DG1,
 * a face image in DG2 and fingerprint data in DG3, all reached through one object. The whole
 * object can go through Java serialization. Because Bitmap is not serializable, DG2 and DG3 mark
 * their images transient and write them as PNG bytes through their own writeObject and readObject
 * hooks, using the shared writeBitmap and readBitmap helpers. toString prints every field in a
 * fixed labelled layout.
 */
package com.zalrafen.icao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class that holds all data decoded from DataGroups 1 through 3 of an ICAO
 * compliant document.
 */
public class ICAODocumentData implements Serializable {

    /**
     * Each group starts as an empty instance, so toString can read its fields without null checks;
     * the inner classes need an enclosing instance, so they are created here.
     */
    public DG1 dgOne = new DG1();
    public DG2 dgTwo = new DG2();
    public DG3 dgThree = new DG3();

    /**
     * Every field defaults to an empty string, so a field that was never decoded prints as blank
     * in toString rather than as null.
     */
    public class DG1 implements Serializable {

        /* Document number. */
        public String documentNumber = "";
        /* Date of birth. */
        public String dateOfBirth = "";
        /* Date of expiry. */
        public String dateOfExpiry = "";
        /* Document code. */
        public String documentCode = "";
        /* Primary identifier, e.g. last name. */
        public String primaryIdentifier = "";
        /* Secondary identifier, e.g. first name(s). */
        public String secondaryIdentifier = "";
        /* Issuing state code. */
        public String issuingState = "";
        /* Nationality code. */
        public String nationality = "";
        /* Gender of the document holder. */
        public String gender = "";
        /* Optional data, two data blocks. */
        public String optionalDataOne = "";
        public String optionalDataTwo = "";
    }

    /**
     * Inner non-static classes hold a reference to the enclosing ICAODocumentData, which is
     * serialized with them. A Bitmap is not Serializable, so the images travel as PNG bytes.
     */
    public class DG2 implements Serializable {
        public transient Bitmap faceImage = null;

        /**
         * defaultWriteObject must come first, and readObject must read in exactly the same order,
         * because the PNG bytes follow the default fields in the stream; changing the order on
         * either side would make the read take the wrong object.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            writeBitmap(out, faceImage);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            faceImage = readBitmap(in);
        }
    }

    public class DG3 implements Serializable {
        /**
         * The WSQ bytes are not transient, so they travel through default serialization as a plain
         * byte array; toString reports only their length, or 0 when null.
         */
        public byte[] wsqBytes = null;
        public int fingerprintWidth = 0;
        public int fingerprintHeight = 0;
        public transient Bitmap fingerprintImage = null;

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            writeBitmap(out, fingerprintImage);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            fingerprintImage = readBitmap(in);
        }
    }

    /**
     * A null bitmap is written as a null object rather than skipped, so readBitmap always has
     * exactly one object to read and restores null. PNG is lossless, so the quality value of 100
     * has no effect on the pixels.
     */
    private static void writeBitmap(ObjectOutputStream out, Bitmap bitmap) throws IOException {
        ByteArrayOutputStream png = null;
        if (bitmap != null) {
            png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.writeObject(png == null ? null : png.toByteArray());
    }

    /**
     * BitmapFactory.decodeByteArray returns null when the bytes cannot be decoded, so the restored
     * image can be null even though bytes were written.
     */
    private static Bitmap readBitmap(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte[] png = (byte[]) in.readObject();
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Override
    public String toString() {
        // Image sizes print as width x height; for example, a face image 480 wide and 640 high
        // gives 480 x 640, and a missing image prints null.
        return String.format(
                "Document Number: %s\n" +
                        "Date Of Birth: %s\n" +
                        "Date Of Expiry: %s\n" +
                        "Document Code: %s\n" +
                        "Primary Identifier: %s\n" +
                        "Secondary Identifier: %s\n" +
                        "Issuing State: %s\n" +
                        "Nationality: %s\n" +
                        "Gender: %s\n" +
                        "Optional Data 1: %s\n" +
                        "Optional Data 2: %s\n" +
                        "Face Image [Width, Height]: %s\n" +
                        "WSQ Fingerprint Length: %s\n" +
                        "Fingerprint Image [Width, Height]: %s\n",
                this.dgOne.documentNumber,
                this.dgOne.dateOfBirth,
                this.dgOne.dateOfExpiry,
                this.dgOne.documentCode,
                this.dgOne.primaryIdentifier,
                this.dgOne.secondaryIdentifier,
                this.dgOne.issuingState,
                this.dgOne.nationality,
                this.dgOne.gender,
                this.dgOne.optionalDataOne,
                this.dgOne.optionalDataTwo,
                this.dgTwo.faceImage != null ? this.dgTwo.faceImage.getWidth() + " x " + this.dgTwo.faceImage.getHeight() : "null",
                this.dgThree.wsqBytes != null ? this.dgThree.wsqBytes.length : "0",
                this.dgThree.fingerprintImage != null ? this.dgThree.fingerprintImage.getWidth() + " x " + this.dgThree.fingerprintImage.getHeight() : "null");
    }
}
