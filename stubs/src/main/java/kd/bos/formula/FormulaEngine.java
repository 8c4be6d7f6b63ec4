/* Stand-in for the platform's FormulaEngine: parses and evaluates Excel-style arithmetic (see Expr for the syntax). */
package kd.bos.formula;

import java.util.Map;

import kd.bos.formula.excel.Expr;

public class FormulaEngine {

    /** Throws FormulaException when the text is not a valid expression. */
    public static Expr parseFormula(String formula) {
        return Expr.parse(formula);
    }

    /** The BigDecimal value of expr with the given variable values (numbers or numeric text). */
    public static Object execExcelFormula(Expr expr, Map<String, ?> variables) {
        return expr.evaluate(variables);
    }
}
