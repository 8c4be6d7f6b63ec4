/*
 * Type of a formula operand: a variable, whose value is read by its name (a cell reference), or a
 * constant, whose value is held by the operand itself.
 */
package kd.tmc.fpm.business.spread.formula.enums;

/**
 * 公式操作数类型：单元格引用（变量）或常量
 */
public enum FormulaOperationValType {
    VARIABLE,
    CONSTANT
}
