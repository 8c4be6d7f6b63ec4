/*
 * Value kind of a detail template dimension. The numbers are those of MemberType.
 */
package kd.tmc.fpm.business.domain.enums;

public enum DetailDataType implements ITypeEnum {
    /** 文本 */
    TEXT("text"),
    /** 金额 */
    AMOUNT("amount"),
    /** 日期 */
    DATE("date"),
    /** 基础资料 */
    BASEDATA("basedata"),
    /** 多选基础资料 */
    MUTI_BASE_DATA("mutibasedata"),
    /** 枚举 */
    ENUM("enum");

    private final String number;

    DetailDataType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
