/*
 * How the start date of a report preparation is worked out.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPreStartType implements ITypeEnum {
    /** 期间开始日期前N天 */
    PERIOD_START_BEFORE("period_start_before"),
    /** 期间开始日期前N个工作日 */
    PERIOD_START_BEFORE_WORKDAY("period_start_before_workday");

    private final String number;

    ReportPreStartType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
