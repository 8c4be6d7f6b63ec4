/*
 * How a smart collect field mapping gets its value (the valtype field of the mapping entry): copy
 * a source field, evaluate an expression over the source fields, or use a fixed value.
 */
package kd.tmc.fpm.common.enums;

public enum GetValueTypeEnum {

    /** 字段 */
    FIELD("1"),
    /** 表达式 */
    EXPRESSION("2"),
    /** 固定值 */
    FIXED_VALUE("3");

    private final String value;

    GetValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The constant with the given value, or null. */
    public static GetValueTypeEnum getValueTypeEnum(String value) {
        for (GetValueTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
