/*
 * Kind of a plan report (the reportplantype field): a report plan filled in by an organization, or
 * a summary plan that rolls reports up.
 */
package kd.tmc.fpm.common.enums;

public enum ReportPlanTypeEnum {

    /** 计划编制 */
    REPORTPLAN("reportplan"),
    /** 汇总计划 */
    SUMPLAN("sumplan");

    private final String value;

    ReportPlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
