/*
 * Checks that the flash and USB file access switches set on manager reach the device, polling up
 * to 500 idle steps because they may land after the calls return.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceControlsTest extends StandInBase {

    @Test
    public void flashAndUsbFileAccessReachTheDevice() {
        assertTrue(manager.cameraFlashControl(true));
        manager.enableFileAccessOverUsb(true);
        for (int i = 0; i < 500 && !(device.flashOn && device.usbFileAccess); i++)
            idle(1);
        assertTrue(device.flashOn);
        assertTrue(device.usbFileAccess);
    }
}
