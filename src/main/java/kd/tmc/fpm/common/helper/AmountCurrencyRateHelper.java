/*
 * Brings amounts of plan data kept in different amount units onto one unit.
 */
package kd.tmc.fpm.common.helper;

import java.math.BigDecimal;

import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

public class AmountCurrencyRateHelper {

    private AmountCurrencyRateHelper() {
    }

    /** The amount, given in the source unit, expressed in the target unit; null stays null. */
    public static BigDecimal convertAmt(BigDecimal amount, AmountUnitEnum sourceUnit, AmountUnitEnum targetUnit) {
        return AmountUtil.convert(sourceUnit, targetUnit, amount);
    }
}
