/*
 * Display names of the control intensities of a control strategy; the constants carry the names
 * of the domain ControlIntensityType constants.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ControlIntensityEnum {

    RIGID(new MultiLangEnumBridge("刚性控制", "ControlIntensityEnum_0", "tmc-fpm-common")),
    FLEXIBLE(new MultiLangEnumBridge("柔性控制", "ControlIntensityEnum_1", "tmc-fpm-common")),
    NONE(new MultiLangEnumBridge("不控制", "ControlIntensityEnum_2", "tmc-fpm-common"));

    private final MultiLangEnumBridge name;

    ControlIntensityEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
