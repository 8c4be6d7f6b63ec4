/*
 * Status of a fund plan bill (the billstatus field): A staged, B committed, C audited.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum BillStatusEnum {

    STAGE("A", new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "tmc-fpm-common")),
    COMMITTED("B", new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "tmc-fpm-common")),
    AUDITED("C", new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "tmc-fpm-common"));

    private final String code;

    private final MultiLangEnumBridge name;

    BillStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
