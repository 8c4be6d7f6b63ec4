package kd.tmc.fpm.business.spread.formula;

import java.io.Serializable;

/**
 * 公式中的一个元素：操作数或运算符号
 */
public interface IFormulaOperator extends Serializable {
}
