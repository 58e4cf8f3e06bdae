package org.braledex.openam.utils;

/**
 * Stand-in for the server's string helper.
 */
public final class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

}
