/*
 * Formula calculator: works out the value of a formula from its operands and operator symbols,
 * taking each named operand's current value from a getter.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.function.Function;

/**
 * 公式计算器：按公式的操作数与运算符号计算左值
 */
public interface IFormulaCalculator {

    /**
     * @param formula   公式
     * @param valGetter 按操作数名称取当前值（单元格坐标 -> 值），取不到时返回null
     * @return 计算结果
     */
    BigDecimal calculate(Formula formula, Function<String, Object> valGetter);
}
