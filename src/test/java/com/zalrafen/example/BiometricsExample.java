/*
 * Walks the SDK's main flow in order. It installs the device services and initializes a manager
 * from an Activity, then prints the configuration. Next it grabs a two-finger print, reads an ICAO
 * document and finalizes. Each step registers a listener that sets an AtomicBoolean. waitFor then
 * runs the main looper, where replies are delivered, until that flag is set. The configuration
 * getters are only read after initialization has answered.
 */
package com.zalrafen.example;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zalrafen.biometrics.Biometrics;
import com.zalrafen.biometrics.BiometricsManager;
import com.zalrafen.icao.ICAOReadIntermediateCode;
import com.zalrafen.service.BiometricsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's example: an app's Activity creates BiometricsManager, initialises it, prints the
 * device's configuration, grabs a fingerprint and reads an ICAO document. The device's services
 * are the stand-ins in stubs/. Run it with
 * mvn -q test -Dtest=BiometricsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BiometricsExample {

    @Test
    public void run() throws InterruptedException {
        BiometricsService device = BiometricsService.install(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BiometricsManager manager = new BiometricsManager(activity);

        AtomicBoolean done = new AtomicBoolean();
        manager.initializeBiometrics((result, sdkVersion, minimumVersion) -> {
            System.out.println("Initialized: " + result + ", service version " + sdkVersion);
            done.set(true);
        });
        waitFor(done);
        // Safe to read here because waitFor returned only after the initialized listener ran.
        System.out.println("Device " + manager.getDeviceId() + ", " + manager.getProductName()
                + ", library " + manager.getDeviceLibraryVersion());
        System.out.println("Card reader " + manager.hasCardReader() + ", fingerprint scanner "
                + manager.hasFingerprintScanner() + " (" + manager.getFingerprintScannerType()
                + "), iris scanner " + manager.hasIrisScanner() + ", MRZ reader " + manager.hasMrzReader()
                + ", NFC " + manager.hasNfcCard() + ", FMD matcher " + manager.hasFmdMatcher());

        AtomicBoolean grabbed = new AtomicBoolean();
        // Both listener methods must be implemented, but only the grab callback sets the flag. If
        // the reader closes without a grab, waitFor throws.
        manager.grabFingerprint(Biometrics.ScanType.TWO_FINGERS, new Biometrics.OnFingerprintGrabbedListener() {
            @Override
            public void onFingerprintGrabbed(Biometrics.ResultCode result, Bitmap bitmap, byte[] iso,
                                             String filepath, String hint) {
                System.out.println("Fingerprint: " + result + ", " + hint + ", " + bitmap.getWidth() + " x "
                        + bitmap.getHeight() + ", template " + iso.length + " bytes, saved to " + filepath);
                grabbed.set(true);
            }

            @Override
            public void onCloseFingerprintReader(Biometrics.ResultCode result, Biometrics.CloseReasonCode reason) {
            }
        });
        waitFor(grabbed);

        // The read below passes the same three values as the placed document, though in another
        // order.
        device.placeDocument("L898902C3", "740812", "120415", "Eriksson", "Anna Maria", "UTO", "F");
        AtomicBoolean read = new AtomicBoolean();
        manager.readICAODocument("740812", "L898902C3", "120415", (result, step, hint, data) -> {
            System.out.println("ICAO " + step + ": " + result + " (" + hint + ")");
            // Intermediate steps only print. Reaching DG3 or any FAIL prints the collected data
            // and ends the wait.
            if (step == ICAOReadIntermediateCode.DG3 || result == Biometrics.ResultCode.FAIL) {
                System.out.print(data);
                read.set(true);
            }
        });
        waitFor(read);
        // With false, StartStopTest shows finalizing ends the manager's four sync threads.
        manager.finalizeBiometrics(false);
    }

    /** Runs the app's main looper, where the replies arrive, until the flag is set. */
    private static void waitFor(AtomicBoolean flag) throws InterruptedException {
        // Up to 1000 rounds of 5 ms, about 5 s, before giving up.
        for (int i = 0; i < 1000 && !flag.get(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Throwing fails the example instead of letting it finish silently without an answer.
        if (!flag.get())
            throw new IllegalStateException("No answer from the device's services");
    }
}
