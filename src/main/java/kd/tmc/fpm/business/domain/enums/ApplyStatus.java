/*
 * Whether an in/out collection line has been applied to a plan report; the number is the stored
 * applystatus.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ApplyStatus implements ITypeEnum {
    /** 未申请 */
    NOT_APPLY("not_apply"),
    /** 申请中 */
    APPLYING("applying"),
    /** 已申请 */
    APPLIED("applied");

    private final String number;

    ApplyStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
