/*
 * State of a queued background task; the task record stores the constant name.
 */
package kd.tmc.fpm.business.domain.enums;

public enum TaskStatus implements ITypeEnum {
    /** 等待执行 */
    WAITING("waiting"),
    /** 执行中 */
    RUNNING("running"),
    /** 已完成 */
    DONE("done"),
    /** 失败 */
    FAILED("failed");

    private final String number;

    TaskStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
