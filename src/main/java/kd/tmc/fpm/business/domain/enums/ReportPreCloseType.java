/*
 * How the close date of a report preparation is worked out.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPreCloseType implements ITypeEnum {
    /** 期间开始日期前N天 */
    PERIOD_START_BEFORE("period_start_before"),
    /** 期间结束日期前N天 */
    PERIOD_END_BEFORE("period_end_before");

    private final String number;

    ReportPreCloseType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
