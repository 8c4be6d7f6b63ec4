/*
 * Operand of a formula: a variable named by a cell position or data id, or a constant that holds
 * its value.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;

/**
 * 公式操作数：name为单元格坐标或数据ID，value为生成公式时的值
 */
public class FormulaOperationVal implements IFormulaOperator {

    /**
     * Cell position or data id, which the calculator passes to its value getter; it is not read
     * for constants.
     */
    private String name;

    /**
     * Text of a constant, which the calculator reads only when valType is CONSTANT.
     */
    private String value;

    /**
     * Defaults to VARIABLE, so an operand built from a name alone is a cell reference.
     */
    private FormulaOperationValType valType = FormulaOperationValType.VARIABLE;

    public FormulaOperationVal() {
    }

    public FormulaOperationVal(String name) {
        this.name = name;
    }

    public boolean isConstant() {
        return valType == FormulaOperationValType.CONSTANT;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FormulaOperationValType getValType() {
        return valType;
    }

    public void setValType(FormulaOperationValType valType) {
        this.valType = valType;
    }

    @Override
    public String toString() {
        // A constant prints its value and a variable prints its name, so the joined right side
        // reads as a sheet formula such as C4*1.
        return isConstant() ? value : name;
    }
}
