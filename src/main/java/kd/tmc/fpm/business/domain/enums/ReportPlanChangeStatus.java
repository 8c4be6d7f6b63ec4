/*
 * Adjustment state of a plan report. The constant names are those of the common
 * ReportPlanChangeStatusEnum, which the report repository maps by name before it stores
 * changestatus; the numbers are that enum's stored values.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPlanChangeStatus implements ITypeEnum {
    /** 未调整 */
    NONE("0"),
    /** 调整中 */
    CHANGING("1"),
    /** 已调整 */
    CHANGED("2");

    private final String number;

    ReportPlanChangeStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
