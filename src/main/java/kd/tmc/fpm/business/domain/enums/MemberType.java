/*
 * Value kind of a detail dimension (detail field). DetailDataType shares these numbers, so a
 * detail field's member type number resolves to its detail data type.
 */
package kd.tmc.fpm.business.domain.enums;

public enum MemberType implements ITypeEnum {
    /** 文本 */
    TEXT("text"),
    /** 金额 */
    AMOUNT("amount"),
    /** 日期 */
    DATE("date"),
    /** 基础资料 */
    BASE_DATA("basedata"),
    /** 多选基础资料 */
    MUTI_BASE_DATA("mutibasedata"),
    /** 枚举 */
    ENUM("enum");

    private final String number;

    MemberType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
