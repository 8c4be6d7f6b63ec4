/*
 * Approval state of an in/out collection bill; the number is the stored approvalstatus.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ApprovalStatus implements ITypeEnum {
    /** 未审批 */
    UNAPPROVED("unapproved"),
    /** 审批中 */
    APPROVING("approving"),
    /** 审批通过 */
    APPROVED("approved"),
    /** 审批不通过 */
    REJECTED("rejected");

    private final String number;

    ApprovalStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
