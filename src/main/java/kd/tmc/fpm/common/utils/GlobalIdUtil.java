/*
 * Hands out ids that are unique across all entities, from the platform's id generator.
 */
package kd.tmc.fpm.common.utils;

import kd.bos.db.DB;

public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return count <= 0 ? new long[0] : DB.genGlobalLongIds(count);
    }
}
