/*
 * Which date a report preparation takes exchange rates from.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPreRateDateType implements ITypeEnum {
    /** 编报开始日当天 */
    REPORT_START_CUR("report_start_cur"),
    /** 期间上月末 */
    PERIOD_LASTMONTH_END("period_lastmonth_end"),
    /** 期间开始日当天 */
    PERIOD_STARTDAY_CUR("period_startday_cur"),
    /** 期间月初第一天 */
    PERIOD_MONTHFIRST_FIRST("period_monthfirst_first");

    private final String number;

    ReportPreRateDateType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
