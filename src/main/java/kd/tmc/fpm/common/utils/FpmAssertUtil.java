/*
 * Guards that stop an operation with a business exception carrying the given message.
 */
package kd.tmc.fpm.common.utils;

import java.util.Collection;

import kd.bos.exception.KDBizException;

public class FpmAssertUtil {

    /**
     * The private constructor stops instances; every guard is static and throws KDBizException
     * with the caller's message unchanged.
     */
    private FpmAssertUtil() {
    }

    public static void isNotNull(Object obj, String message) {
        if (obj == null) {
            throw new KDBizException(message);
        }
    }

    /**
     * A null collection fails the same way as an empty one, so callers need no separate null check
     * first.
     */
    public static void isNotEmpty(Collection<?> collection, String message) {
        if (collection == null || collection.isEmpty()) {
            throw new KDBizException(message);
        }
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new KDBizException(message);
        }
    }
}
