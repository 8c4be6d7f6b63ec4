/*
 * Outcome of one plan execution record.
 */
package kd.tmc.fpm.business.domain.enums;

public enum PlanExecuteStatus implements ITypeEnum {
    /** 成功 */
    SUCCESS("success"),
    /** 失败 */
    FAILURE("failure");

    private final String number;

    PlanExecuteStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
