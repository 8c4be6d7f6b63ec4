/*
 * Kind of bill an execution deviation analysis was made from; the number is the stored
 * sourcebilltype.
 */
package kd.tmc.fpm.business.domain.enums;

public enum SourceBillType implements ITypeEnum {
    /** 编制计划 */
    REPORT("report"),
    /** 汇总计划 */
    SUMPLAN("sumplan");

    private final String number;

    SourceBillType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getValue() {
        return number;
    }
}
