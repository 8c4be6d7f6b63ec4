/*
 * What a summary plan adds up.
 */
package kd.tmc.fpm.business.domain.enums;

public enum SumPlanSumType implements ITypeEnum {
    /** 汇总编制计划 */
    REPORTPLAN("reportplan"),
    /** 汇总下级汇总计划 */
    SUMPLAN("sumplan");

    private final String number;

    SumPlanSumType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
