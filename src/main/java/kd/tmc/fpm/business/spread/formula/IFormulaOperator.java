/*
 * An element of a formula's right side: an operand (FormulaOperationVal or FormulaOperationValUp)
 * or an operator symbol. It is serializable, so formulas go along with the models and graphs
 * holding them.
 */
package kd.tmc.fpm.business.spread.formula;

import java.io.Serializable;

/**
 * 公式中的一个元素：操作数或运算符号
 */
public interface IFormulaOperator extends Serializable {
}
