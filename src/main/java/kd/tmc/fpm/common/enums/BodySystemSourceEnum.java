/*
 * How a fund plan system came about (the source field of fpm_bodysysmanage).
 */
package kd.tmc.fpm.common.enums;

public enum BodySystemSourceEnum {

    /** 手工新增 */
    MANUAL("1");

    private final String value;

    BodySystemSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
