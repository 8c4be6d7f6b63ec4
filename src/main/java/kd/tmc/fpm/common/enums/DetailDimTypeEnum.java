/*
 * Detail fields of a detail template whose display name the template layout looks for: the plan
 * amount and the plan date columns.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DetailDimTypeEnum {

    PLAN_AMOUNT(new MultiLangEnumBridge("计划金额", "DetailDimTypeEnum_0", "tmc-fpm-common")),
    PLAN_DATE(new MultiLangEnumBridge("计划日期", "DetailDimTypeEnum_1", "tmc-fpm-common"));

    private final MultiLangEnumBridge name;

    DetailDimTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
