/*
 * Nesting level of a dimension in a template layout (the level field of a layout entry).
 */
package kd.tmc.fpm.common.enums;

public enum DimLevelEnum {

    ONE(1),
    TWO(2),
    THREE(3);

    private final Integer value;

    DimLevelEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
