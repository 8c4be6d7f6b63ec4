/*
 * Display names of the areas of a template layout, keyed by the layout location number.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum RowColType {

    ROW("ROW", new MultiLangEnumBridge("行维", "RowColType_0", "tmc-fpm-common")),
    COL("COL", new MultiLangEnumBridge("列维", "RowColType_1", "tmc-fpm-common")),
    PAGE("PAGE", new MultiLangEnumBridge("页面维", "RowColType_2", "tmc-fpm-common"));

    private final String number;

    private final MultiLangEnumBridge name;

    RowColType(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    /** The display name of the location with the given number, or null. */
    public static String getName(String number) {
        for (RowColType type : values()) {
            if (type.number.equalsIgnoreCase(number)) {
                return type.name.loadKDString();
            }
        }
        return null;
    }
}
