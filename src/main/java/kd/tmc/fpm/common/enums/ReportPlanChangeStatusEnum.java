/*
 * Adjustment status of a report (the changestatus field); the constants carry the names of the
 * domain ReportPlanChangeStatus constants.
 */
package kd.tmc.fpm.common.enums;

public enum ReportPlanChangeStatusEnum {

    /** 未调整 */
    NONE("0"),
    /** 调整中 */
    CHANGING("1"),
    /** 已调整 */
    CHANGED("2");

    private final String value;

    ReportPlanChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
