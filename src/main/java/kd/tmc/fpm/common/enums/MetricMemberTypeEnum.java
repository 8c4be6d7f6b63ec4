/*
 * Kind of a metric member: a base metric holds entered or collected amounts, an analysis metric is
 * computed from the base metrics.
 */
package kd.tmc.fpm.common.enums;

public enum MetricMemberTypeEnum {

    /** 基础指标 */
    BASE("base"),
    /** 分析指标 */
    ANALYSE("analyse");

    private final String number;

    MetricMemberTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The constant with the given number, or null. */
    public static MetricMemberTypeEnum getByNumber(String number) {
        for (MetricMemberTypeEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
