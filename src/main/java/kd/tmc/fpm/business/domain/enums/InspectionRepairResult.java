/*
 * Repair outcome of one inspection item.
 */
package kd.tmc.fpm.business.domain.enums;

public enum InspectionRepairResult implements ITypeEnum {
    /** 待修复 */
    PENDING("pending"),
    /** 已修复 */
    REPAIRED("repaired"),
    /** 修复失败 */
    FAILED("failed"),
    /** 无需修复 */
    IGNORED("ignored");

    private final String number;

    InspectionRepairResult(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
