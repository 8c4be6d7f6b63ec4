/*
 * Mirrors the common BillStatusEnum as a domain enum. Each constant copies its code and
 * multi-language name from the matching BillStatusEnum entry when the enum is loaded.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;
import kd.tmc.fpm.common.enums.BillStatusEnum;

public enum BillState implements ITypeEnum {

    STAGE(BillStatusEnum.STAGE),
    /**
     * 提交
     */
    COMMITTED(BillStatusEnum.COMMITTED),

    /**
     * 审核通过
     */
    AUDITED(BillStatusEnum.AUDITED),

    ;

    private String number;

    private MultiLangEnumBridge name;

    /**
     * The code becomes the number returned by getNumber, and the bridge is kept so the name can be
     * localized later.
     */
    private BillState(BillStatusEnum billStatusEnum) {
        this.number = billStatusEnum.getCode();
        this.name = billStatusEnum.getName();
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getName() {
        // Resolves the localized text on every call instead of caching a string.
        return this.name.loadKDString();
    }

}
