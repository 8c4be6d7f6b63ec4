/*
 * The preset dimensions of a fund plan system. The number is the dimension type code kept in a
 * dimension's basedata and number fields and in each member's dimtype field; the name is the
 * preset dimension's display name.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DimsionEnums {

    ORG("Org", new MultiLangEnumBridge("编报主体", "DimsionEnums_0", "tmc-fpm-common")),
    PERIOD("Period", new MultiLangEnumBridge("期间", "DimsionEnums_1", "tmc-fpm-common")),
    CURRENCY("Currency", new MultiLangEnumBridge("币种", "DimsionEnums_2", "tmc-fpm-common")),
    SUBJECT("Subjects", new MultiLangEnumBridge("计划科目", "DimsionEnums_3", "tmc-fpm-common")),
    METRIC("Metric", new MultiLangEnumBridge("指标", "DimsionEnums_4", "tmc-fpm-common"));

    private final String number;

    private final MultiLangEnumBridge name;

    DimsionEnums(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }
}
