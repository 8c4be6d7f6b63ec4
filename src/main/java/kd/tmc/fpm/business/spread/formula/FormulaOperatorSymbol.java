/*
 * Operator symbol in a formula's right side (+, -, *, / or a bracket). Its text is the symbol
 * itself, from which the calculator's expression and the sheet formula are written.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

/**
 * 公式运算符号
 */
public class FormulaOperatorSymbol implements IFormulaOperator {

    private FormulaSymbolEnum opSymbol;

    public FormulaOperatorSymbol() {
    }

    public FormulaOperatorSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }

    public FormulaSymbolEnum getOpSymbol() {
        return opSymbol;
    }

    public void setOpSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }

    @Override
    public String toString() {
        return opSymbol == null ? "" : opSymbol.getSymbol();
    }
}
