/*
 * Derives build properties from the fixed version name "9.3.0441c". Its leading dotted digits give
 * a minor version, its trailing letters give a build variant, and the helpers turn these into TV,
 * release, auto-update and FCM flags. The outer class's methods are static and re-parse the
 * literal on each call, logging as they go, so no state is shared between them.
 */
package com.briterex.myet8;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionManagerMyET {

    /**
     * The device-plus-variant part of the shown name is "1c", so this returns false.
     */
    public static boolean shouldAutoUpdate() {
        return VersionManagerMyET.getVersionDeviceWithVariant().equals("4c");
    }

    /**
     * Letters are compared lower-cased, and a null suffix keeps the Google default; the suffix "c"
     * of the shown name yields PREINSTALL.
     */
    public static BuildVariantType getBuildVariantType () {
        String buildVariantString = getBuildVariantString();
        BuildVariantType variant = BuildVariantType.MYET_TV_VARIANT_GOOGLE;
        if (buildVariantString != null) {
            if (buildVariantString.toLowerCase().equals("c")) {
                variant = BuildVariantType.MYET_TV_VARIANT_PREINSTALL;
            } else if (buildVariantString.toLowerCase().equals("tz")) {
                variant = BuildVariantType.MYET_TV_VARIANT_ZEASN_TW;
            } else if (buildVariantString.toLowerCase().equals("z")) {
                variant = BuildVariantType.MYET_TV_VARIANT_ZEASN_CN;
            } else if (buildVariantString.toLowerCase().equals("f")) {
                variant = BuildVariantType.MYET_TV_VARIANT_FUNTV;
            } else if (buildVariantString.toLowerCase().equals("c")) {
                variant = BuildVariantType.MYET_TV_VARIANT_CHINA;
            } else if (buildVariantString.toLowerCase().equals("i")) {
                variant = BuildVariantType.MYET_TV_VARIANT_INTERNAL;
            }
        }
        return variant;
    }

    /**
     * Each variant carries a fixed integer code, read through getValue.
     */
    public enum BuildVariantType {
        MYET_TV_VARIANT_GOOGLE(0),
        MYET_TV_VARIANT_INTERNAL(1), // letter i
        MYET_TV_VARIANT_CHINA(2), // letter c
        MYET_TV_VARIANT_PREINSTALL(3), // letter c
        MYET_TV_VARIANT_ZEASN_TW(4), // letter tz
        MYET_TV_VARIANT_ZEASN_CN(5), // letter z
        MYET_TV_VARIANT_FUNTV(6); // letter f
        private final int value;
        private BuildVariantType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static String getBuildVariantString() {
        // Matches the run of letters ending the name: "9.3.0441c" yields "c", while a name ending
        // in a digit yields null.
        String pattern = "[a-zA-Z]+$";
        String versionName = "9.3.0441c";
        Pattern r = Pattern.compile(pattern);
        String letters = null;
        Matcher m = r.matcher(versionName);
        Log.i("getBuildVariantString", "version name = " + versionName );
        if (m.find()) {
            letters = m.group(0);
            Log.i("getBuildVariantString", "tail letters = " + letters);
        }
        else {
            Log.i("getBuildVariantString", "not found");
        }
        return letters;
    }

    public static String getMinorVersion() {
        // Takes the leading digits and dots, here "9.3.0441", and returns the third dot-separated
        // part, "0441"; any other part count gives null.
        String pattern = "^[0-9\\.]+";
        String versionName = "9.3.0441c";
        Pattern r = Pattern.compile(pattern);
        String[] listVers = null;
        Matcher m = r.matcher(versionName);
        if (m.find()) {
            listVers = m.group(0).split("\\.");
            if (listVers.length == 3)
                return listVers[2];

        }
        return null;
    }

    public static int getBaseMinorVersionInt() {
        // Build a INT version number from versionName
        String minorVersion = VersionManagerMyET.getMinorVersion();
        int targetVerCode = -1;
        String targetVerCodeS;
        // Only a four-character minor version is converted, from its first three digits: "0441"
        // gives 44, and other lengths give -1.
        if (minorVersion.length() == 4) {
            targetVerCodeS = minorVersion.substring(0, 3);
            targetVerCode = Integer.parseInt(targetVerCodeS);
        }
        Log.i("getBaseMinorVersionInt", "targetVerCode = " + targetVerCode);
        return targetVerCode;
    }

    public static String getVersionDeviceWithVariant() {
        String versionMinorWithVariant = VersionManagerMyET.getMinorVersionWithVariant();
        // Drops the first three characters, so "0441c" becomes "1c"; shorter strings give null.
        if (versionMinorWithVariant.length() >= 4) {
            versionMinorWithVariant = versionMinorWithVariant.substring(3);
        } else {
            versionMinorWithVariant = null;
        }
        return versionMinorWithVariant;
    }
    public static String getMinorVersionWithVariant() {
        String versionMinorWithVariant = null;
        String versionName = "9.3.0441c";
        String[] listVers;
        // Splitting the whole name leaves the letters on the last part, giving "0441c" rather than
        // the digits-only "0441" of getMinorVersion.
        listVers = versionName.split("\\.");
        Log.i("VersionManager", "listVers.length = " + listVers.length);
        if (listVers.length == 3)
            versionMinorWithVariant = listVers[2];
        return versionMinorWithVariant;
    }

    public static boolean isTV() {
        // a TV build has "4" as the 4th digit of the minor version
        boolean isTV = false;
        String minorVersion = VersionManagerMyET.getMinorVersion();
        // The fourth character of "0441" is "1", so the shown name is not a TV build.
        if (minorVersion.length() == 4 ) {
            if (minorVersion.substring(3, 4).equals("4")) {
                isTV = true;
            }
        }
        Log.i("VersionManager", "isTV = " + isTV);

        return isTV;
    }

    public static boolean isReleaseVersion() {
        boolean isRelease;
        // Release builds have an even base number: 44 is even, so this is true here. A -1 from a
        // minor version of the wrong length leaves remainder -1 and counts as not released.
        isRelease = (VersionManagerMyET.getBaseMinorVersionInt() % 2) == 0;
        Log.i("VersionManager", "isRelease" + isRelease);
        return isRelease;
    }



    public static boolean shouldHaveFCM() {
        boolean result;
        // Only the Google variant, which is also the default for a missing suffix, gets FCM; the
        // shown PREINSTALL variant gives false.
        if (VersionManagerMyET.getBuildVariantType() == BuildVariantType.MYET_TV_VARIANT_GOOGLE) {
            result = true;
        }
        else {
            result = false;
        }
        Log.i("VersionManager", "shouldHaveFCM = " + result);
        return result;
    }
}
