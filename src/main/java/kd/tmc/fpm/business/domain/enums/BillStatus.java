/*
 * Bill status of the in/out collection and other fund plan bills. Like BillState, each constant
 * copies its code from the matching common BillStatusEnum entry, so the number is the stored
 * billstatus.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.BillStatusEnum;

public enum BillStatus implements ITypeEnum {
    /** 暂存 */
    STAGE(BillStatusEnum.STAGE),
    /** 已提交 */
    COMMITTED(BillStatusEnum.COMMITTED),
    /** 已审核 */
    AUDITED(BillStatusEnum.AUDITED);

    private final String number;

    BillStatus(BillStatusEnum billStatusEnum) {
        this.number = billStatusEnum.getCode();
    }

    @Override
    public String getNumber() {
        return number;
    }
}
