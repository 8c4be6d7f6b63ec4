/* Stand-in for the treasury layer's BaseEnableEnum: the enable codes of a basedata ("1" enabled, "0" disabled). */
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {

    ENABLE("1"),
    DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
