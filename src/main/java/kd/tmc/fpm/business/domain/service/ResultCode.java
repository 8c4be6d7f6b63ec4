/*
 * Result code of a control call: SUCCESS ("0") or FAIL ("1"), carried by ControlResult and read by
 * the control RPC service.
 */
package kd.tmc.fpm.business.domain.service;

/**
 * 结果码
 */
public enum ResultCode {
    SUCCESS("0"),
    FAIL("1");

    private final String code;

    ResultCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

