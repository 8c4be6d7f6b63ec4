/*
 * Layout kind of a report template. The number is the stored templatetype, the value of the common
 * TemplateTypeEnum.
 */
package kd.tmc.fpm.business.domain.enums;

public enum TemplateType implements ITypeEnum {
    /** 固定表 */
    FIXED("fixed"),
    /** 明细表 */
    DETAIL("detail");

    private final String number;

    TemplateType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Returns null for a null or unknown number.
     */
    public static TemplateType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, TemplateType.class);
    }

    public boolean isFixed() {
        return this == FIXED;
    }

    public boolean isDetail() {
        return this == DETAIL;
    }
}
