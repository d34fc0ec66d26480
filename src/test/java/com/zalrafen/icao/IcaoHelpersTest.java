/*
 * Checks two ICAO helpers: how integer intermediate codes map to read steps, and the text forms of
 * document data and finger info.
 */
package com.zalrafen.icao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcaoHelpersTest {

    @Test
    public void intermediateCodesMapToTheirSteps() {
        ICAOReadIntermediateCode[] steps = {ICAOReadIntermediateCode.DG_READ_ERROR,
                ICAOReadIntermediateCode.BAC_SUCCESS, ICAOReadIntermediateCode.DG1, ICAOReadIntermediateCode.DG2,
                ICAOReadIntermediateCode.DG3, ICAOReadIntermediateCode.DG_NOT_FOUND,
                ICAOReadIntermediateCode.DG_READ_ERROR};
        // Codes 0 to 6 in turn: 1 to 5 give BAC_SUCCESS through DG_NOT_FOUND, while both 0 and 6
        // give DG_READ_ERROR.
        for (int code = 0; code < steps.length; code++)
            assertEquals(steps[code], ICAOUtils.convertIntermediateCodeConstant(code));
    }

    @Test
    public void documentAndFingerTexts() {
        ICAODocumentData data = new ICAODocumentData();
        data.dgOne.documentNumber = "L898902C3";
        data.dgThree.wsqBytes = new byte[7];
        // An unset face image prints as null, and the WSQ line gives the byte count, 7, not the
        // bytes.
        String text = data.toString();
        assertTrue(text.startsWith("Document Number: L898902C3\n"));
        assertTrue(text.contains("Face Image [Width, Height]: null\nWSQ Fingerprint Length: 7\n"));

        FingerInfo finger = new FingerInfo();
        finger.setBytes(new byte[3]);
        finger.setWidth(352);
        // Fields never set print their defaults: height 0 and position -1.
        assertEquals("Byte Count: 3\nBitmap Width: 352\nBitmap Height: 0\nPosition: -1\n", finger.toString());
    }
}
