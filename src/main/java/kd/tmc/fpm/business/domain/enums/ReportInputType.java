/*
 * How the amount of a template account is entered.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * Stores each of the four entry ways under its number, and isFormula and isManualInput test a raw
 * stored number against one constant without resolving it first, so a null or unknown number gives
 * false instead of throwing.
 */
public enum ReportInputType implements ITypeEnum {
    /** 手工录入 */
    MANUAL_INPUT("manual_input"),
    /** 公式计算 */
    FORMULA("formula"),
    /** 下级汇总 */
    SUMMARY("summary"),
    /** 明细录入 */
    DETAIL_INPUT("detail_input");

    private final String number;

    ReportInputType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public static boolean isFormula(String number) {
        return FORMULA.number.equals(number);
    }

    public static boolean isManualInput(String number) {
        return MANUAL_INPUT.number.equals(number);
    }
}
