/*
 * Use of a report template. The number is the stored templateuses, the value of the common
 * TemplateUsesEnum.
 */
package kd.tmc.fpm.business.domain.enums;

public enum TemplateUseType implements ITypeEnum {
    /** 编制 */
    PLANING("planing"),
    /** 汇总 */
    SUMMARY("summary"),
    /** 综合统计 */
    STATISTIC("statistic"),
    /** 分析 */
    ANALYSIS("analysis");

    private final String number;

    TemplateUseType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isPlaning() {
        return this == PLANING;
    }

    public boolean isSummary() {
        return this == SUMMARY;
    }
}
