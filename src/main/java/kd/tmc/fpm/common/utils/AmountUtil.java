/*
 * Converts an amount between amount units.
 */
package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

public class AmountUtil {

    private AmountUtil() {
    }

    /**
     * The amount expressed in the target unit; exact, since units differ by powers of ten. For
     * example 12345 in ONE is 1.2345 in TEN_THOUSAND. A null amount stays null.
     */
    public static BigDecimal convert(AmountUnitEnum source, AmountUnitEnum target, BigDecimal amount) {
        if (amount == null || source == null || target == null || source == target) {
            return amount;
        }
        return amount.movePointRight(source.getExponent() - target.getExponent());
    }
}
