/*
 * Amount units, each a power of ten of the plain unit; the constants carry the names of the
 * domain AmountUnit constants.
 */
package kd.tmc.fpm.common.enums;

public enum AmountUnitEnum {

    /** 元 */
    ONE(0),
    /** 千元 */
    THOUSAND(3),
    /** 万元 */
    TEN_THOUSAND(4),
    /** 百万元 */
    MILLION(6),
    /** 亿元 */
    HUNDRED_MILLION(8);

    private final int exponent;

    AmountUnitEnum(int exponent) {
        this.exponent = exponent;
    }

    /** The power of ten that one of this unit stands for. */
    public int getExponent() {
        return exponent;
    }
}
