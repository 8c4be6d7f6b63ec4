/*
 * Purpose of an internal cancel rule (the purpose field): offsetting inner trade amounts in
 * summary plans, or checking that both sides of an inner trade agree before audit.
 */
package kd.tmc.fpm.common.enums;

public enum InternalCancelRulePurposeEnum {

    /** 内部抵消 */
    INNER_CANCEL("1"),
    /** 内部核对 */
    INNER_AUDIT("2");

    private final String number;

    InternalCancelRulePurposeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The constant with the given number, or null. */
    public static InternalCancelRulePurposeEnum getByNumber(String number) {
        for (InternalCancelRulePurposeEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
