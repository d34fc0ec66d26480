/*
 * Drives the card reader through manager: opening, status events on insertion, APDUs with the
 * split and the joined response listeners, an EKTP read, closing, and the synchronous connect,
 * command and disconnect calls. cardBytes works out the bytes READ should return for an offset and
 * length. The last test finalizes the manager to show that timed-out synchronous calls give false
 * or null.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class CardReaderTest extends StandInBase {
    /**
     * Inserted as the card's answer to reset; the status event reports it as upper-case hex.
     */
    private static final byte[] ATR = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01};
    /** READ BINARY of 4 bytes from offset 2 of the card. */
    private static final ApduCommand READ = new ApduCommand((byte) 0, (byte) 0xB0, (byte) 0, (byte) 2, null, 4);

    /** Bytes the stand-in's card holds at these offsets: its ATR, each byte xored with the offset. */
    private static byte[] cardBytes(int offset, int length) {
        byte[] bytes = new byte[length];
        // Offsets wrap over the four ATR bytes: offset 2, length 4 takes ATR bytes 2, 3, 0, 1
        // xored with 2, 3, 4, 5.
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (ATR[(offset + i) % ATR.length] ^ (offset + i));
        return bytes;
    }

    @Test
    public void openCommandStatusEktpAndClose() {
        Calls status = new Calls();
        Calls reader = new Calls();
        manager.registerCardStatusListener(status.as(Biometrics.OnCardStatusListener.class));
        manager.cardOpenCommand(reader.as(Biometrics.CardReaderStatusListener.class));
        assertEquals(Biometrics.ResultCode.OK, reader.next("onCardReaderOpen").arg(0));
        device.insertCard(ATR);
        Call change = status.next();
        assertEquals("3B8F8001", change.arg(0));
        assertEquals(1, (int) change.arg(2));

        Calls command = new Calls();
        manager.cardCommand(READ, true, command.as(Biometrics.OnCardCommandListener.class));
        Call result = command.next();
        assertEquals(Biometrics.ResultCode.OK, result.arg(0));
        assertEquals((byte) 0x90, (byte) result.arg(1));
        assertEquals((byte) 0x00, (byte) result.arg(2));
        // The split listener gives SW1 at argument 1, SW2 at argument 2 and the four data bytes at
        // argument 3.
        assertArrayEquals(cardBytes(2, 4), result.arg(3));

        Calls raw = new Calls();
        manager.cardCommand(READ, true, raw.as(Biometrics.OnCardCommandSyncResultListener.class));
        // The sync-result listener gets one array: four data bytes, then 0x90 and 0x00, the last
        // already zero from the copyOf padding.
        byte[] expected = Arrays.copyOf(cardBytes(2, 4), 6);
        expected[4] = (byte) 0x90;
        assertArrayEquals(expected, raw.next().arg(0));

        Calls ektp = new Calls();
        manager.ektpCardReadCommand(1, new byte[]{(byte) 0xA0, 0x00}, ektp.as(Biometrics.OnEktpCardReadListener.class));
        Call read = ektp.next();
        assertEquals(Biometrics.ResultCode.OK, read.arg(0));
        assertEquals("JAVA_CARD", read.arg(1));
        // The EKTP read is expected to name the card type and return 16 bytes from offset 16.
        assertArrayEquals(cardBytes(16, 16), read.arg(2));

        manager.cardCloseCommand();
        Call closed = reader.next("onCardReaderClosed");
        assertEquals(Biometrics.CloseReasonCode.NORMAL, closed.arg(1));
        // The close cleared the listener: a second close reaches nobody.
        manager.cardCloseCommand();
        reader.none();
    }

    @Test
    public void anApduWithNoCardFailsAndAnUnknownInstructionIsRefusedByTheCard() {
        Calls command = new Calls();
        manager.cardCommand(READ, true, command.as(Biometrics.OnCardCommandListener.class));
        assertEquals(Biometrics.ResultCode.FAIL, command.next().arg(0));
        device.insertCard(ATR);
        manager.cardCommand(new ApduCommand((byte) 0, (byte) 0x20, (byte) 0, (byte) 0, null, 0), true,
                command.as(Biometrics.OnCardCommandListener.class));
        Call call = command.next();
        // With a card present, an instruction the card does not know comes back with SW1 0x6D.
        assertEquals((byte) 0x6D, (byte) call.arg(1));
    }

    @Test
    public void syncSession() {
        device.insertCard(ATR);
        assertTrue(manager.cardConnectSync(2000));
        CardCommandResponse response = manager.cardCommandSync(READ, true, 2000);
        assertEquals(Biometrics.ResultCode.OK, response.result);
        assertArrayEquals(cardBytes(2, 4), response.data);
        assertEquals((byte) 0x90, response.sw1);
        assertTrue(manager.cardDisconnectSync(2000));
        // A second disconnect with no session open returns false.
        assertFalse(manager.cardDisconnectSync(2000));
    }

    @Test
    public void syncCallsThatTimeOutDoNotReportThePreviousAnswer() {
        device.insertCard(ATR);
        idle(5);
        assertTrue(manager.cardConnectSync(2000));
        assertEquals(Biometrics.ResultCode.OK, manager.cardCommandSync(READ, true, 2000).result);
        assertTrue(manager.cardDisconnectSync(2000));
        // After finalizeBiometrics no reply arrives, so each 100 ms wait must run out and give
        // false or null, not the OK answers from just before.
        manager.finalizeBiometrics(false);
        assertFalse(manager.cardConnectSync(100));
        assertNull(manager.cardCommandSync(READ, true, 100));
        assertFalse(manager.cardDisconnectSync(100));
    }
}
