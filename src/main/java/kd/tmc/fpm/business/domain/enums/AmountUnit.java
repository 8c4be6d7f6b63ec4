/*
 * Amount unit of a template and of its report rows. Each constant mirrors the common
 * AmountUnitEnum entry of the same name (convert maps a unit onto it by name), and its number is
 * that entry's power of ten: "0" for yuan, "4" for ten thousand.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;
import kd.tmc.fpm.common.enums.AmountUnitEnum;

public enum AmountUnit implements ITypeEnum {
    /** 元 */
    ONE(AmountUnitEnum.ONE, new MultiLangEnumBridge("元", "AmountUnit_0", "tmc-fpm-business")),
    /** 千元 */
    THOUSAND(AmountUnitEnum.THOUSAND, new MultiLangEnumBridge("千元", "AmountUnit_1", "tmc-fpm-business")),
    /** 万元 */
    TEN_THOUSAND(AmountUnitEnum.TEN_THOUSAND, new MultiLangEnumBridge("万元", "AmountUnit_2", "tmc-fpm-business")),
    /** 百万元 */
    MILLION(AmountUnitEnum.MILLION, new MultiLangEnumBridge("百万元", "AmountUnit_3", "tmc-fpm-business")),
    /** 亿元 */
    HUNDRED_MILLION(AmountUnitEnum.HUNDRED_MILLION, new MultiLangEnumBridge("亿元", "AmountUnit_4", "tmc-fpm-business"));

    private final String number;

    private final MultiLangEnumBridge name;

    AmountUnit(AmountUnitEnum amountUnitEnum, MultiLangEnumBridge name) {
        this.number = String.valueOf(amountUnitEnum.getExponent());
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }

    @Override
    public String getNumber() {
        return number;
    }

    public static AmountUnit getByNumber(String number) {
        return ITypeEnum.getByNumber(number, AmountUnit.class);
    }

    /**
     * A null unit counts as ONE, the unit a row without a unit is kept in.
     */
    public static AmountUnitEnum convert(AmountUnit amountUnit) {
        return AmountUnitEnum.valueOf((amountUnit == null ? ONE : amountUnit).name());
    }

    /**
     * The numbers of every unit, in declaration order.
     */
    public static List<String> getAmountUnitList() {
        return Arrays.stream(values()).map(AmountUnit::getNumber).collect(Collectors.toList());
    }
}
