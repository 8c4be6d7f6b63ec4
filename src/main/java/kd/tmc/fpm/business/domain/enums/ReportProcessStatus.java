/*
 * Bill status of a plan report. The values are the stored billstatus codes of the common
 * BillStatusEnum (SAVE, SUBMIT, AUDIT).
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportProcessStatus implements ITypeEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C");

    private final String number;

    ReportProcessStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getValue() {
        return number;
    }
}
