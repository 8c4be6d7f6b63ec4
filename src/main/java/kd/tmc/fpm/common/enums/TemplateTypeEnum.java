/*
 * Layout kind of a plan template (the templatetype field): a fixed grid of row and column members,
 * or a detail list of plan lines.
 */
package kd.tmc.fpm.common.enums;

public enum TemplateTypeEnum {

    /** 固定表 */
    FIXED("fixed"),
    /** 明细表 */
    DETAIL("detail");

    private final String value;

    TemplateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isFixed(String value) {
        return FIXED.value.equals(value);
    }

    public static boolean isDetail(String value) {
        return DETAIL.value.equals(value);
    }
}
