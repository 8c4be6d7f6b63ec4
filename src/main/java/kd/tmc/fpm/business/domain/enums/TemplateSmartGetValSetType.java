/*
 * What a template's smart value fetch writes.
 */
package kd.tmc.fpm.business.domain.enums;

public enum TemplateSmartGetValSetType implements ITypeEnum {
    /** 填充计划金额 */
    FILLPLANAMT("fillplanamt"),
    /** 仅填充参考金额 */
    FILLREFERENCEAMT("fillreferenceamt");

    private final String number;

    TemplateSmartGetValSetType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
