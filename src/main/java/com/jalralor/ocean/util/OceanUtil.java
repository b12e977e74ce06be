package com.jalralor.ocean.util;

/**
 * Common helpers.
 */
public final class OceanUtil {

    private OceanUtil() {
    }

    /**
     * @return true when the string is not null and holds something other than white space
     */
    public static boolean isSet(String value) {
        // trim removes only characters up to U+0020, so other space characters count as set.
        return value != null && !value.trim().isEmpty();
    }
}
