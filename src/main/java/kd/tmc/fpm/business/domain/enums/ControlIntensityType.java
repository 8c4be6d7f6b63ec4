/*
 * How hard a control strategy stops an over-plan execution. The constant names are those of the
 * common ControlIntensityEnum, which BalanceResultMainInfo maps by name.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ControlIntensityType implements ITypeEnum {
    /** 刚性控制 */
    RIGID("rigid"),
    /** 柔性控制 */
    FLEXIBLE("flexible"),
    /** 不控制 */
    NONE("none");

    private final String number;

    ControlIntensityType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
