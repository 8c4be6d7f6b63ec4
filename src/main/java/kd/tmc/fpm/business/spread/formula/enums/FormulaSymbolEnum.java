/*
 * Operator symbols of a formula: plus, minus, multiply, divide and the two brackets, each with its
 * text, which getBySymbol looks up.
 */
package kd.tmc.fpm.business.spread.formula.enums;

/**
 * 公式运算符号
 */
public enum FormulaSymbolEnum {
    PLUS("+"),
    MINUS("-"),
    MULTI("*"),
    DIVI("/"),
    BRACKET_LEFT("("),
    BRACKET_RIGHT(")");

    private final String symbol;

    FormulaSymbolEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    public static FormulaSymbolEnum getBySymbol(String symbol) {
        for (FormulaSymbolEnum value : values()) {
            if (value.symbol.equals(symbol)) {
                return value;
            }
        }
        return null;
    }
}
