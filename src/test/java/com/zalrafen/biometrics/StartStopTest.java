/*
 * Covers the manager's life cycle against the installed device service: what initialization
 * reports and keeps, and what finalization tears down. It also covers the minimum version check
 * and requests made before the binding completes. StandInBase initializes manager before each
 * test, so a test either inspects that state or builds a fresh manager with newManager() to start
 * unbound.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalrafen.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

public class StartStopTest extends StandInBase {

    @Test
    public void initializeReportsTheServiceAndFillsTheConfiguration() {
        // The initialized listener's arguments are the result, the service's version name and the
        // minimum version name the SDK requires.
        assertEquals(device.versionName, initialized.arg(1));
        assertEquals(Constants.MINIMUM_VERSION_NAME, initialized.arg(2));
        assertTrue(manager.biometricsInitialized());
        assertEquals(device.versionName, manager.getSDKVersion());
        assertEquals(device.deviceId, manager.getDeviceId());
        assertEquals(device.productName, manager.getProductName());
        // These getters are read straight after initialization with no looper run, so the manager
        // must already hold the configuration.
        assertTrue(manager.hasCardReader() && manager.hasFingerprintScanner() && manager.hasIrisScanner()
                && manager.hasMrzReader() && manager.hasNfcCard() && manager.hasFmdMatcher()
                && manager.hasUsbFileAccessEnabling());
        assertFalse(manager.hasUsbCamera());
        assertEquals(Biometrics.FingerprintScannerType.FAP45, manager.getFingerprintScannerType());
        assertEquals("1.20.1000", manager.getDeviceLibraryVersion());
    }

    @Test
    public void finalizeUnbindsAndSendsNothingMore() {
        manager.finalizeBiometrics(true);
        // finalizeBiometrics(true) leaves exactly one unbound connection. After it, a new
        // request's listener must never be called, which none() checks over 50 idle rounds.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        Calls calls = new Calls();
        manager.getPreferences("SCREEN_TIMEOUT", calls.as(Biometrics.PreferencesListener.class));
        calls.none();
    }

    @Test
    public void aServiceBelowTheMinimumVersionFails() {
        // One below the minimum is the highest version that must be refused, so this tests the
        // boundary.
        device.versionCode = Constants.MINIMUM_VERSION_CODE - 1;
        Calls calls = new Calls();
        newManager().initializeBiometrics(calls.as(Biometrics.OnInitializedListener.class));
        assertEquals(Biometrics.ResultCode.FAIL, calls.next().arg(0));
    }

    @Test
    public void aMessageSentWhileUnboundIsSentAfterTheConfigurationRequest() {
        // initializeBiometrics only starts binding, and the binding completes when the main looper
        // runs, so getPreferences is issued while unbound. hasCardReader being true once init
        // answers shows the configuration came first. The preference reply still arrives
        // afterwards.
        BiometricsManager unbound = newManager();
        Calls init = new Calls();
        Calls preferences = new Calls();
        unbound.initializeBiometrics(init.as(Biometrics.OnInitializedListener.class));
        unbound.getPreferences("SCREEN_TIMEOUT", preferences.as(Biometrics.PreferencesListener.class));
        assertEquals(Biometrics.ResultCode.OK, init.next().arg(0));
        assertTrue(unbound.hasCardReader());
        Call call = preferences.next();
        assertEquals(Biometrics.ResultCode.OK, call.arg(0));
        // 60 is the value a freshly installed service holds for SCREEN_TIMEOUT.
        assertEquals("60", call.arg(2));
    }

    @Test
    public void aSyncCallMadeWhileUnboundGetsItsReply() throws Exception {
        device.insertCard(new byte[]{0x3B, 0x00});
        BiometricsManager unbound = newManager();
        unbound.initializeBiometrics(new Calls().as(Biometrics.OnInitializedListener.class));
        // cardConnectSync blocks its caller, so it runs on another thread while this thread drives
        // the main looper that completes the binding.
        FutureTask<Boolean> connect = new FutureTask<>(() -> unbound.cardConnectSync(3000));
        new Thread(connect).start();
        // The call is held until the main looper runs the binding.
        Thread.sleep(200);
        while (!connect.isDone())
            idle(1);
        assertTrue(connect.get());
    }

    @Test
    public void finalizeEndsTheSyncThreadsAndInitializeStartsThemAgain() throws InterruptedException {
        // Counts the manager's SyncLooperThread instances. Finalizing must end four of them, and
        // reinitializing must bring the count back.
        int running = syncThreads();
        manager.finalizeBiometrics(false);
        // Threads end asynchronously, so this polls up to 400 times at 5 ms, about 2 s, until four
        // fewer remain.
        for (int i = 0; i < 400 && syncThreads() > running - 4; i++)
            Thread.sleep(5);
        assertEquals(running - 4, syncThreads());

        Calls init = new Calls();
        manager.initializeBiometrics(init.as(Biometrics.OnInitializedListener.class));
        assertEquals(Biometrics.ResultCode.OK, init.next().arg(0));
        assertEquals(running, syncThreads());
        device.insertCard(new byte[]{0x3B, 0x00});
        // A sync call after reinitializing must work, showing that the restarted threads serve it.
        assertTrue(manager.cardConnectSync(3000));
    }

    /**
     * Matches the nested class by its binary name, BiometricsManager$SyncLooperThread, across
     * every live thread that Thread.getAllStackTraces reports.
     */
    private static int syncThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().endsWith("BiometricsManager$SyncLooperThread"))
                count++;
        return count;
    }
}
