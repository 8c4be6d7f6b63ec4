/*
 * Kind of a period member, and the reporting cycle of a report type. The number is the stored
 * period type (and orgreportcycle). MIX and MIX_DETAIL only mark the virtual mixed report type of
 * an analysis.
 */
package kd.tmc.fpm.business.domain.enums;

public enum PeriodType implements ITypeEnum {
    /** 年 */
    YEAR("year"),
    /** 半年 */
    HALF_YEAR("half_year"),
    /** 季 */
    QUARTER("quarter"),
    /** 月 */
    MONTH("month"),
    /** 旬 */
    TEN_DAYS("ten_days"),
    /** 年周 */
    YEAR_WEEK("year_week"),
    /** 月周 */
    MONTH_WEEK("month_week"),
    /** 日 */
    DAY("day"),
    /** 混合期间 */
    MIX("mix"),
    /** 混合明细期间 */
    MIX_DETAIL("mix_detail");

    private final String number;

    PeriodType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Returns null for a null or unknown number.
     */
    public static PeriodType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, PeriodType.class);
    }
}
