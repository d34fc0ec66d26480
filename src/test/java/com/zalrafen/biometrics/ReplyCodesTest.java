/*
 * Replaces both device services with one Handler that never answers and only keeps the SDK's reply
 * Messenger. Each test can then send hand-made replies and see how a card reader listener decodes
 * arg1 and arg2. The setup must run the main looper so the manager's first message arrives and
 * exposes replyTo.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The result and close codes that replies carry in arg1 and arg2, as listeners see them. */
@RunWith(RobolectricTestRunner.class)
public class ReplyCodesTest {
    /**
     * Set from the last message the scripted service received; reply() sends through it, so it
     * must be non-null before any test sends.
     */
    private Messenger sdk;
    private BiometricsManager manager;

    @Before
    public void bindAScriptedService() {
        Handler service = new Handler(Looper.getMainLooper(), msg -> {
            sdk = msg.replyTo;
            return true;
        });
        for (String name : new String[]{"com.zalrafen.service", "com.zalrafen.algorithms"})
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(name + ".SERVICE").setPackage(name), new ComponentName(name, "scripted"),
                    new Messenger(service).getBinder());
        manager = StandInBase.newManager();
        manager.initializeBiometrics((result, version, minimum) -> { });
        // Running the main looper completes both bindings and delivers the manager's first
        // message, which sets sdk.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idling after the send lets the manager's handler on the main looper pass the reply to the
     * listener before the assertion reads it.
     */
    private void reply(int what, int arg1, int arg2) throws RemoteException {
        sdk.send(Message.obtain(null, what, arg1, arg2));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void arg1GivesTheResult() throws RemoteException {
        // Traced in turn: 1 gives OK, 3 gives INTERMEDIATE, and both 0 and 2 give FAIL.
        int[] codes = {1, 3, 0, 2};
        Biometrics.ResultCode[] results = {Biometrics.ResultCode.OK, Biometrics.ResultCode.INTERMEDIATE,
                Biometrics.ResultCode.FAIL, Biometrics.ResultCode.FAIL};
        for (int i = 0; i < codes.length; i++) {
            StandInBase.Calls reader = new StandInBase.Calls();
            manager.cardOpenCommand(reader.as(Biometrics.CardReaderStatusListener.class));
            reply(21, codes[i], 0);
            assertEquals(results[i], reader.next().arg(0));
        }
    }

    @Test
    public void arg2GivesTheCloseReason() throws RemoteException {
        int[] codes = {95, 96, 97, 0};
        Biometrics.CloseReasonCode[] reasons = {Biometrics.CloseReasonCode.TIMEDOUT,
                Biometrics.CloseReasonCode.SCREEN_OFF, Biometrics.CloseReasonCode.SYSTEM_OFF,
                Biometrics.CloseReasonCode.NORMAL};
        for (int i = 0; i < codes.length; i++) {
            StandInBase.Calls reader = new StandInBase.Calls();
            manager.cardOpenCommand(reader.as(Biometrics.CardReaderStatusListener.class));
            // arg1 stays 1 while arg2 varies: 95, 96 and 97 map to TIMEDOUT, SCREEN_OFF and
            // SYSTEM_OFF, and 0 maps to NORMAL, in the listener's second argument.
            reply(24, 1, codes[i]);
            assertEquals(reasons[i], reader.next().arg(1));
        }
    }
}
