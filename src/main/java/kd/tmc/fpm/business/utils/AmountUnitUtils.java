/*
 * Converts an amount between the amount units of report data (yuan, thousand, ten thousand, ...).
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

public class AmountUnitUtils {

    /**
     * 将 amt 从 sourceUnit 换算为 targetUnit；金额为空按 0 处理，任一单位为空或相同则不换算
     */
    public static BigDecimal convertAmt(AmountUnit sourceUnit, AmountUnit targetUnit, BigDecimal amt) {
        BigDecimal value = CommonUtils.getValueIfNull(amt);
        if (sourceUnit == null || targetUnit == null || sourceUnit == targetUnit) {
            return value;
        }
        return AmountCurrencyRateHelper.convertAmt(value, AmountUnit.convert(sourceUnit), AmountUnit.convert(targetUnit));
    }
}
