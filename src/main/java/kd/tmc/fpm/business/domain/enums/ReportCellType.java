/*
 * Value kind of a report cell.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportCellType implements ITypeEnum {
    /** 文本 */
    TEXT("text"),
    /** 金额 */
    AMOUNT("amount"),
    /** 百分比 */
    PERCENT("percent"),
    /** 日期 */
    DATE("date"),
    /** 基础资料 */
    BASE_DATA("basedata"),
    /** 多选基础资料 */
    MUTI_BASE_DATA("mutibasedata"),
    /** 枚举 */
    ENUM("enum");

    private final String number;

    ReportCellType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isPercent() {
        return this == PERCENT;
    }
}
