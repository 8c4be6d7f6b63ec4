/*
 * Which periods a control strategy checks an execution against. The constant names are those of
 * the common PeriodControlStrategyEnum, which BalanceResultMainInfo maps by name.
 */
package kd.tmc.fpm.business.domain.enums;

public enum PeriodControlStrategyType implements ITypeEnum {
    /** 当期控制 */
    CURRENT_CONTROL("current_control"),
    /** 累计控制 */
    ACCUMULATE_CONTROL("accumulate_control");

    private final String number;

    PeriodControlStrategyType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
