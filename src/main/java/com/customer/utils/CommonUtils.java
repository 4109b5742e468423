/*
 * Shared string helpers and a constant key name.
 */
package com.customer.utils;

public class CommonUtils {

    public static final String KEY_GEZ_USERNAME = "_gez_user_name_";

    public static boolean isEmpty(String value) {
        // Whitespace counts as empty, so "  " returns true.
        if (value == null || "".equals(value.trim())) {
            return true;
        }
        return false;
    }

}
