/*
 * Small collection helpers.
 */
package kd.tmc.fpm.business.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListHelper {

    /**
     * 数组转为有序去重的集合，null 数组返回空集合
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        if (items == null) {
            return new LinkedHashSet<>(0);
        }
        // Duplicates keep their first position, so asSet(b, a, b) gives [b, a].
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
