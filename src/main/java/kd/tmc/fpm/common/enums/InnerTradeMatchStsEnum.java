/*
 * Match status of an inner trade record (the matchsts field of fpm_innertrade): both sides agree,
 * both sides reported but the amounts differ, or one side is missing or the amounts cannot match.
 */
package kd.tmc.fpm.common.enums;

public enum InnerTradeMatchStsEnum {

    /** 已匹配 */
    MATCHED("1"),
    /** 部分匹配 */
    PARTIAL_MATCH("2"),
    /** 未匹配 */
    NOT_MATCH("3");

    private final String number;

    InnerTradeMatchStsEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The constant with the given number, or null. */
    public static InnerTradeMatchStsEnum getByNumber(String number) {
        for (InnerTradeMatchStsEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
