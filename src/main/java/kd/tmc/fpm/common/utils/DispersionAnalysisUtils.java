/*
 * Tells whether two objects of the same class differ in any field.
 */
package kd.tmc.fpm.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

import kd.bos.exception.KDBizException;

public class DispersionAnalysisUtils {

    private DispersionAnalysisUtils() {
    }

    /**
     * True when the objects differ: one is null and the other not, the classes differ, or any
     * instance field (including inherited ones) holds unequal values.
     */
    public static boolean isChange(Object newObj, Object oldObj) {
        if (newObj == oldObj) {
            return false;
        }
        if (newObj == null || oldObj == null || newObj.getClass() != oldObj.getClass()) {
            return true;
        }
        for (Class<?> clazz = newObj.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    if (!Objects.deepEquals(field.get(newObj), field.get(oldObj))) {
                        return true;
                    }
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        return false;
    }
}
