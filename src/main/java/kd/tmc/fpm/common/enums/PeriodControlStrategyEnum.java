/*
 * Display names of the period control strategies; the constants carry the names of the domain
 * PeriodControlStrategyType constants.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum PeriodControlStrategyEnum {

    CURRENT_CONTROL(new MultiLangEnumBridge("本期控制", "PeriodControlStrategyEnum_0", "tmc-fpm-common")),
    ACCUMULATE_CONTROL(new MultiLangEnumBridge("累计控制", "PeriodControlStrategyEnum_1", "tmc-fpm-common"));

    private final MultiLangEnumBridge name;

    PeriodControlStrategyEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
