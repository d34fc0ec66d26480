/*
 * Exercises enrolment, matching and the licence check of the algorithms calls on manager, feeding
 * them print files made by single-finger grabs. grabbedFileName turns a grab's absolute path into
 * a path relative to external storage, and enrollBiometric and matchBiometric take that form. A
 * manager from newManager shows the code returned when the algorithms service is not bound.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Environment;

import org.junit.Test;

public class AlgorithmsTest extends StandInBase {

    /** A fresh print's file, named from the external storage root as the algorithms calls take it. */
    private String grabbedFileName() {
        Calls grabbed = new Calls();
        manager.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, grabbed.as(Biometrics.OnFingerprintGrabbedListener.class));
        String path = grabbed.next().arg(3);
        // The extra 1 drops the separator after the storage root, so root /root and path
        // /root/a.png give a.png.
        return path.substring(Environment.getExternalStorageDirectory().getPath().length() + 1);
    }

    @Test
    public void enrollThenMatch() {
        String enrolled = grabbedFileName();
        String other = grabbedFileName();
        Calls enroll = new Calls();
        manager.enrollBiometric("Anna", "59.33,18.06", enrolled, null, null, null, enroll.as(Biometrics.OnEnrollListener.class));
        assertEquals(1, (int) enroll.next().arg(0));

        Calls match = new Calls();
        manager.matchBiometric(enrolled, null, null, null, match.as(Biometrics.OnMatchListener.class));
        Call found = match.next();
        assertEquals(1, (int) found.arg(0));
        assertEquals("Anna", found.arg(1));
        // The enrolment above was the first, and this argument is expected to be 1 as a long.
        assertEquals(1L, (long) found.arg(2));
        assertEquals("59.33,18.06", found.arg(3));
        assertEquals(100, (int) found.arg(4));

        manager.matchBiometric(other, null, null, null, match.as(Biometrics.OnMatchListener.class));
        // A different grab must not come back with code 1, the code the enrolled print itself
        // produced.
        assertNotEquals(1, (int) match.next().arg(0));
    }

    @Test
    public void theLicenceCheckFails() {
        Calls licences = new Calls();
        manager.checkAlgorithmLicenses(licences.as(Biometrics.OnCheckAlgorithmLicensesListener.class));
        assertEquals(Biometrics.ResultCode.FAIL, licences.next().arg(0));
    }

    @Test
    public void matchWithTheAlgorithmsServiceUnboundReportsCodeTwo() {
        Calls match = new Calls();
        newManager().matchBiometric("print.png", null, null, null, match.as(Biometrics.OnMatchListener.class));
        assertEquals(2, (int) match.next().arg(0));
    }
}
