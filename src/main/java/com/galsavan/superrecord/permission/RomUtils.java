/*
 * Tells which maker built the phone by matching lowercase names against Build.MANUFACTURER and
 * Build.BRAND, so a match in either field counts. Huawei also matches "honor" and Xiaomi also
 * matches "redmi".
 */
package com.galsavan.superrecord.permission;

import android.os.Build;

import java.util.Locale;

/**
 * Tells the phone's maker from Build.MANUFACTURER and Build.BRAND.
 */
public class RomUtils {

    public static boolean isVivo() {
        return isMaker("vivo");
    }

    public static boolean isOppo() {
        return isMaker("oppo");
    }

    public static boolean isHuawei() {
        return isMaker("huawei") || isMaker("honor");
    }

    public static boolean isMiui() {
        return isMaker("xiaomi") || isMaker("redmi");
    }

    public static boolean isMeizu() {
        return isMaker("meizu");
    }

    public static boolean isSamsung() {
        return isMaker("samsung");
    }

    private static boolean isMaker(String name) {
        return contains(Build.MANUFACTURER, name) || contains(Build.BRAND, name);
    }

    private static boolean contains(String value, String name) {
        // Substring match after lowercasing with Locale.ROOT, so "Xiaomi" and "XIAOMI" both match
        // "xiaomi". A null field counts as no match.
        return value != null && value.toLowerCase(Locale.ROOT).contains(name);
    }
}
