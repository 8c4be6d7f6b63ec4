/*
 * Application that hosts a fund plan system (the apptype and apptypevalue fields); looked up by
 * the application's code.
 */
package kd.tmc.fpm.common.enums;

public enum AppTypeEnum {

    /** 资金计划 */
    FPM("fpm", "1");

    private final String code;

    private final String value;

    AppTypeEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /** The constant with the given application code, or null. */
    public static AppTypeEnum getByCode(String code) {
        for (AppTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
