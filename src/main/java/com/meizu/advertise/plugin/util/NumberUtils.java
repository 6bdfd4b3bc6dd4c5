/*
 * Checks that every character of a string is a digit.
 */
package com.meizu.advertise.plugin.util;

public class NumberUtils {
    public static boolean isNumeric(String value) {
        // Scans from the end. An empty string returns true, null throws NullPointerException, and
        // Character.isDigit also accepts non-ASCII Unicode digits.
        for (int i = value.length(); --i >= 0; ) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
