/*
 * How a template layout entry picks its members (the dimmemberscope field): every member of the
 * dimension, or the members listed in the entry.
 */
package kd.tmc.fpm.common.enums;

public enum DimensionMemberScopeEnum {

    /** 全部成员 */
    ALL_MEMBER("all"),
    /** 指定成员 */
    FIXED_MEMBER("fixed");

    private final String value;

    DimensionMemberScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
