/*
 * Runs under Robolectric and checks that the static getters of VersionManagerMyET agree on one
 * build: variant letter c with the preinstall variant type, minor version 0441 with and without
 * that letter, and the release, TV, auto-update and FCM flags.
 */
package com.briterex.myet8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerMyETTest {

    @Test
    public void answersFollowVersionName() {
        assertEquals("c", VersionManagerMyET.getBuildVariantString());
        assertEquals(VersionManagerMyET.BuildVariantType.MYET_TV_VARIANT_PREINSTALL,
                VersionManagerMyET.getBuildVariantType());
        // Pins the number behind the enum constant, so renumbering BuildVariantType breaks this
        // test.
        assertEquals(3, VersionManagerMyET.getBuildVariantType().getValue());
        assertEquals("0441", VersionManagerMyET.getMinorVersion());
        assertEquals("0441c", VersionManagerMyET.getMinorVersionWithVariant());
        assertEquals(44, VersionManagerMyET.getBaseMinorVersionInt());
        assertEquals("1c", VersionManagerMyET.getVersionDeviceWithVariant());
        assertTrue(VersionManagerMyET.isReleaseVersion());
        assertFalse(VersionManagerMyET.isTV());
        assertFalse(VersionManagerMyET.shouldAutoUpdate());
        assertFalse(VersionManagerMyET.shouldHaveFCM());
    }
}
