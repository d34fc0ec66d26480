/*
 * Tests the MRZ reader and the ePassport reader through manager on a passport placed by
 * placePassport. The MRZ test checks status events, a failed read with no document, the two text
 * lines built from the document's fields, and close. The ePassport test sends a READ BINARY, then
 * reads the document over BAC with the dates and number of the placed document, receiving one
 * callback per stage, and checks that the data survives Java serialization. Wrong keys must stop
 * the read at the BAC stage.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrafen.icao.ICAODocumentData;
import com.zalrafen.icao.ICAOReadIntermediateCode;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MrzAndEpassportTest extends StandInBase {

    private void placePassport() {
        device.placeDocument("L898902C3", "740812", "120415", "Eriksson", "Anna Maria", "UTO", "F");
    }

    @Test
    public void openStatusReadAndCloseTheMrzReader() {
        Calls reader = new Calls();
        Calls status = new Calls();
        Calls read = new Calls();
        manager.registerMrzDocumentStatusListener(status.as(Biometrics.OnMrzDocumentStatusListener.class));
        manager.openMRZ(reader.as(Biometrics.MRZStatusListener.class));
        assertEquals(Biometrics.ResultCode.OK, reader.next("onMRZOpen").arg(0));
        manager.readMRZ(read.as(Biometrics.OnMrzReadListener.class));
        assertEquals(Biometrics.ResultCode.FAIL, read.next().arg(0));

        placePassport();
        Call change = status.next();
        // Placing the document is expected to produce one status event carrying 0 and 1.
        assertEquals(0, (int) change.arg(0));
        assertEquals(1, (int) change.arg(1));
        manager.readMRZ(read.as(Biometrics.OnMrzReadListener.class));
        Call mrz = read.next();
        assertEquals(Biometrics.ResultCode.OK, mrz.arg(0));
        String[] lines = mrz.<String>arg(3).split("\n");
        // Line one is P, the issuing code, then the names upper-cased, with < for spaces, <<
        // between surname and given names, and < padding to 44 characters.
        assertEquals("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", lines[0]);
        // Check digits 6, 2 and 9 as in ICAO 9303's specimen.
        assertTrue(lines[1].startsWith("L898902C36UTO7408122F1204159"));
        // Argument 2 is the same MRZ text as bytes.
        assertArrayEquals(mrz.<String>arg(3).getBytes(), mrz.arg(2));
        // Argument 4 holds the fields as KEY=value; pairs.
        assertTrue(mrz.<String>arg(4).contains("DOCUMENT_NUMBER=L898902C3;"));

        manager.closeMRZ();
        assertEquals(Biometrics.CloseReasonCode.NORMAL, reader.next("onMRZClose").arg(1));
    }

    @Test
    public void openCommandStatusReadDocumentAndCloseTheEpassportReader() throws Exception {
        Calls reader = new Calls();
        Calls status = new Calls();
        manager.registerEpassportCardStatusListener(status.as(Biometrics.OnEpassportCardStatusListener.class));
        manager.ePassportOpenCommand(reader.as(Biometrics.EpassportReaderStatusListener.class));
        assertEquals(Biometrics.ResultCode.OK, reader.next("onEpassportReaderOpen").arg(0));
        placePassport();
        assertEquals(1, (int) status.next().arg(1));

        Calls command = new Calls();
        // READ BINARY of 5 bytes from offset 0 returns the start of the MRZ text.
        manager.ePassportCommand(new ApduCommand((byte) 0, (byte) 0xB0, (byte) 0, (byte) 0, null, 5), true,
                command.as(Biometrics.OnEpassportCommandListener.class));
        Call response = command.next();
        assertEquals((byte) 0x90, (byte) response.arg(1));
        assertArrayEquals("P<UTO".getBytes(), response.arg(3));

        Calls icao = new Calls();
        manager.readICAODocument("740812", "L898902C3", "120415", icao.as(Biometrics.ICAODocumentReadListener.class));
        // Callbacks come stage by stage: BAC_SUCCESS, DG1, DG2, then DG3 with OK.
        assertEquals(ICAOReadIntermediateCode.BAC_SUCCESS, icao.next().arg(1));
        Call dg1 = icao.next();
        assertEquals(ICAOReadIntermediateCode.DG1, dg1.arg(1));
        ICAODocumentData data = dg1.arg(3);
        assertEquals("L898902C3", data.dgOne.documentNumber);
        assertEquals("740812", data.dgOne.dateOfBirth);
        assertEquals("Eriksson", data.dgOne.primaryIdentifier);
        assertEquals(ICAOReadIntermediateCode.DG2, icao.next().arg(1));
        // data came from the DG1 callback, yet its face image is set by now, so later stages fill
        // the same object.
        assertNotNull(data.dgTwo.faceImage);
        Call dg3 = icao.next();
        assertEquals(Biometrics.ResultCode.OK, dg3.arg(0));
        assertEquals(ICAOReadIntermediateCode.DG3, dg3.arg(1));
        assertEquals(352, data.dgThree.fingerprintImage.getWidth());
        assertEquals(464, data.dgThree.fingerprintImage.getHeight());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Serializing and reading back must keep the text form and the pixels, bitmaps
            // included.
            out.writeObject(data);
        }
        ICAODocumentData copy = (ICAODocumentData) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(data.toString(), copy.toString());
        assertEquals(data.dgTwo.faceImage.getPixel(120, 160), copy.dgTwo.faceImage.getPixel(120, 160));

        manager.ePassportCloseCommand();
        assertEquals(Biometrics.CloseReasonCode.NORMAL, reader.next("onEpassportReaderClosed").arg(1));
    }

    @Test
    public void aDocumentReadWithTheWrongKeysFailsAtBac() {
        placePassport();
        Calls icao = new Calls();
        // The document number ends in 4 instead of 3, so BAC fails: the one callback is FAIL with
        // stage BAC_SUCCESS, and none follows.
        manager.readICAODocument("740812", "L898902C4", "120415", icao.as(Biometrics.ICAODocumentReadListener.class));
        Call call = icao.next();
        assertEquals(Biometrics.ResultCode.FAIL, call.arg(0));
        assertEquals(ICAOReadIntermediateCode.BAC_SUCCESS, call.arg(1));
        icao.none();
    }
}
