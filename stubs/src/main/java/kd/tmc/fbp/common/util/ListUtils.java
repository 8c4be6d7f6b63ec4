/* Stand-in for the treasury layer's ListUtils: list partitioning. */
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /** Consecutive sub-lists of at most size elements each (new lists); null or empty input gives none. */
    public static <T> List<List<T>> splitList(List<T> list, long size) {
        List<List<T>> parts = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return parts;
        }
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        for (int from = 0; from < list.size(); from += (int) size) {
            parts.add(new ArrayList<>(list.subList(from, (int) Math.min(list.size(), from + size))));
        }
        return parts;
    }
}
