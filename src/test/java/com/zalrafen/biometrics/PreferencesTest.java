/*
 * Sets SCREEN_TIMEOUT through the connected manager and reads it back. It then checks that reading
 * a key the service does not hold reports FAIL.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreferencesTest extends StandInBase {

    @Test
    public void setThenGet() {
        Calls preferences = new Calls();
        manager.setPreferences("SCREEN_TIMEOUT", "120", preferences.as(Biometrics.PreferencesListener.class));
        assertEquals(Biometrics.ResultCode.OK, preferences.next().arg(0));
        manager.getPreferences("SCREEN_TIMEOUT", preferences.as(Biometrics.PreferencesListener.class));
        // A get's listener receives the result, the key and the value, so arg(1) and arg(2) echo
        // what was set.
        Call call = preferences.next();
        assertEquals("SCREEN_TIMEOUT", call.arg(1));
        assertEquals("120", call.arg(2));
        manager.getPreferences("NO_SUCH_KEY", preferences.as(Biometrics.PreferencesListener.class));
        assertEquals(Biometrics.ResultCode.FAIL, preferences.next().arg(0));
    }
}
