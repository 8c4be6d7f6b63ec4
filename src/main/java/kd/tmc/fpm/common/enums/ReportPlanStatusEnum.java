/*
 * Plan status of a report (the planstatus field): 0 not effective, 1 effective, 2 reported upward
 * and waiting for the summary plan.
 */
package kd.tmc.fpm.common.enums;

public enum ReportPlanStatusEnum {

    /** 未生效 */
    INEFFECTIVE("0"),
    /** 已生效 */
    EFFECTIVE("1"),
    /** 上报中 */
    REPORTING("2");

    private final String value;

    ReportPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
