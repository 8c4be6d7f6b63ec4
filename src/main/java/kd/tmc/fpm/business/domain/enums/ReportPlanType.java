/*
 * Kind of plan report; the number is the stored reportplantype ("sumplan" is compared literally by
 * the Shrek query processor).
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPlanType implements ITypeEnum {
    /** 编制计划 */
    REPORTPLAN("reportplan"),
    /** 汇总计划 */
    SUMPLAN("sumplan");

    private final String number;

    ReportPlanType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
