/*
 * Side of an internal cancel rule's subject configuration: inflow or outflow subjects.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum FlowEnum {

    INFLOW(new MultiLangEnumBridge("流入", "FlowEnum_0", "tmc-fpm-common")),
    OUTFLOW(new MultiLangEnumBridge("流出", "FlowEnum_1", "tmc-fpm-common"));

    private final MultiLangEnumBridge name;

    FlowEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
