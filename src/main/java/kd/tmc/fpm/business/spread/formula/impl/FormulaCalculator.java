/*
 * Formula calculator: writes the formula as an expression with placeholders x0, x1, ... for the
 * operands and evaluates it with the formula engine. A missing value counts as zero, and a
 * division by zero or a formula error gives zero.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;

/**
 * 按公式元素顺序拼出表达式（操作数以x0、x1...占位），用公式引擎求值；
 * 常量取其值，引用取valGetter给出的当前值，取不到按0计；除零等计算错误结果为0
 */
public class FormulaCalculator implements IFormulaCalculator, Serializable {

    /**
     * The class holds no state, so one shared instance serves every listener.
     */
    public static final FormulaCalculator INSTANCE = new FormulaCalculator();

    @Override
    public BigDecimal calculate(Formula formula, Function<String, Object> valGetter) {
        StringBuilder sb = new StringBuilder();
        // Maps each placeholder name to its operand value; the formula engine receives it as its
        // variables.
        Map<String, Object> variableMap = new HashMap<>(8);
        int idx = 0;
        if (formula.getOperator() != null) {
            for (IFormulaOperator op : formula.getOperator()) {
                if (op instanceof FormulaOperationVal) {
                    FormulaOperationVal val = (FormulaOperationVal) op;
                    // Every operand, constant or not, takes the next placeholder. For example,
                    // C4*1+D4 becomes x0*x1+x2, with x0 bound to C4's value, x1 to 1 and x2 to
                    // D4's value.
                    String symbol = "x" + idx++;
                    sb.append(symbol);
                    Object value = val.isConstant() ? val.getValue() : valGetter.apply(val.getName());
                    // Values pass through toBigDecimal, so null or unparsable values become 0
                    // before evaluation.
                    variableMap.put(symbol, toBigDecimal(value));
                } else if (op instanceof FormulaOperatorSymbol && ((FormulaOperatorSymbol) op).getOpSymbol() != null) {
                    // A symbol element with no symbol is left out. Other element types, such as
                    // FormulaOperationValUp, add nothing to the script.
                    sb.append(((FormulaOperatorSymbol) op).getOpSymbol().getSymbol());
                }
            }
        }
        String script = sb.toString();
        // A formula with no right side gives zero without calling the engine.
        if (script.isEmpty()) {
            return BigDecimal.ZERO;
        }
        Expr expr = FormulaEngine.parseFormula(script);
        Object result;
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (ArithmeticException | FormulaException e) {
            return BigDecimal.ZERO;
        } catch (RuntimeException e) {
            // Any other runtime error is rethrown as a business exception that carries its
            // message.
            throw new KDBizException(e.getMessage());
        }
        return toBigDecimal(result);
    }

    /**
     * Null, empty text and unparsable text all give zero. Other numbers go through their string
     * form, so a double 0.1 becomes 0.1 rather than its binary expansion. Text loses its thousands
     * separators and surrounding spaces, so " 1,234.5 " becomes 1234.5.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String str = value.toString().replace(",", "").trim();
        if (str.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
