package com.bririvan.android.imclient.utility;

import android.os.Build;

import java.lang.reflect.Field;

/**
 * Version checks that work on platforms whose Build.VERSION_CODES lacks the newer constants.
 */
public  class VersionHelper {
    private static Class<?> buildVersionClass;
    static {
        buildVersionClass = Build.VERSION_CODES.class;
    }
    private static final String HONEYCOMB = "HONEYCOMB";
    private static final String GINGERBREAD = "GINGERBREAD";
    private static final String GINGERBREAD_MR1 = "GINGERBREAD_MR1";
    private static final String ICE_CREAM_SANDWICH = "ICE_CREAM_SANDWICH";
    private static final String ICE_CREAM_SANDWICH_MR1 = "ICE_CREAM_SANDWICH_MR1";
    private static final String HONEYCOMB_MR1 = "HONEYCOMB_MR1";
    private static final String HONEYCOMB_MR2 = "HONEYCOMB_MR2";
    /**
     * Integer.MAX_VALUE stays when a constant is missing, so the matching OrLater check returns
     * false.
     */
    private static int VERSION_CODE_GINGERBREAD = Integer.MAX_VALUE;
    private static int VERSION_CODE_GINGERBREAD_MR1 = Integer.MAX_VALUE;
    private static int VERSION_CODE_HONEYCOMB = Integer.MAX_VALUE;
    private static int VERSION_CODE_HONEYCOMB_MR1 = Integer.MAX_VALUE;
    private static int VERSION_CODE_HONEYCOMB_MR2 = Integer.MAX_VALUE;
    private static int VERSION_CODE_ICS = Integer.MAX_VALUE;
    private static int VERSION_CODE_ICS_MR1 = Integer.MAX_VALUE;
    static {
        VERSION_CODE_GINGERBREAD = getField(GINGERBREAD);
        VERSION_CODE_GINGERBREAD_MR1 = getField(GINGERBREAD_MR1);
        VERSION_CODE_HONEYCOMB = getField(HONEYCOMB);
        VERSION_CODE_HONEYCOMB_MR1 = getField(HONEYCOMB_MR1);
        VERSION_CODE_HONEYCOMB_MR2 = getField(HONEYCOMB_MR2);
        VERSION_CODE_ICS = getField(ICE_CREAM_SANDWICH);
        VERSION_CODE_ICS_MR1 = getField(ICE_CREAM_SANDWICH_MR1);
    }

    // Reads a Build.VERSION_CODES constant by name; Integer.MAX_VALUE if the platform lacks it
    private static int getField(String fieldName) {
        // Any reflection failure, not just a missing field, leaves Integer.MAX_VALUE.
        int value = Integer.MAX_VALUE;
        try {
            Field field = buildVersionClass.getField(fieldName);
            value = field.getInt(null);
        } catch (Exception e) {

        }
        return value;
    }


    /**
     * Check if build version is Donut or Cupcake
     *
     * @return true if it is early Donut or Cupcake
     */
    public static boolean isBuildCupcakeDonut()
    {
        // These older levels are known at compile time, so they need no reflection.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT;
    }

    /**
     * Check if build version is 2.0 (Eclair) or later
     *
     * @return true if it is Eclair or later
     */
    public static boolean isBuildEclairOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    /**
     * Check if build version is Froyo or earlier.
     *
     * @return true if it is Froyo or earlier
     */
    public static boolean isBuildFroyoOrEarlier()
    {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO;
    }

    /**
     * Check if build version is Froyo or later
     *
     * @return true if it is Froyo or later
     */
    public static boolean isBuildFroyoOrLater()
    {
        // Level 8 satisfies both this and isBuildFroyoOrEarlier.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean isBuildGingerBreadOrLater() {
        return Build.VERSION.SDK_INT >= VERSION_CODE_GINGERBREAD;
    }

    public static boolean isBuildGingerBreadMR1OrLater() {
        return Build.VERSION.SDK_INT >= VERSION_CODE_GINGERBREAD_MR1;
    }

    public static boolean isBuildHoneyCombOrLater() {
        return Build.VERSION.SDK_INT >= VERSION_CODE_HONEYCOMB;
    }

    public static boolean isBuildHoneyCombMR1OrLater() {
        return Build.VERSION.SDK_INT >= VERSION_CODE_HONEYCOMB_MR1;
    }

    public static boolean isBuildHoneyCombMR2OrLater() {
        return Build.VERSION.SDK_INT >= VERSION_CODE_HONEYCOMB_MR2;
    }

    public static boolean isBuildICSOrLater() {
        return Build.VERSION.SDK_INT >= VERSION_CODE_ICS;
    }

    public static boolean isBuildICSMR1OrLater() {
        return Build.VERSION.SDK_INT >= VERSION_CODE_ICS_MR1;
    }

}
