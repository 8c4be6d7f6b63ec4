/*
 * String forms of loosely typed values.
 */
package kd.tmc.fpm.common.helper;

public class StringHelper {

    private StringHelper() {
    }

    /** The value's text, or "" for null. */
    public static String getStringValue(Object value) {
        return value == null ? "" : value.toString();
    }
}
