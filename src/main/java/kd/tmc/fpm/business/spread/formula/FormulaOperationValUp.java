/*
 * Generic operand of a formula, whose name is any object rather than a cell position. The formulas
 * of a report's index tree use it with tree nodes, as the left value and as the operands.
 */
package kd.tmc.fpm.business.spread.formula;

/**
 * 泛型公式操作数：name为任意对象（如指标树节点）
 * @param <T>
 */
public class FormulaOperationValUp<T> implements IFormulaOperator {

    private T name;

    public FormulaOperationValUp() {
    }

    public FormulaOperationValUp(T name) {
        this.name = name;
    }

    public T getName() {
        return name;
    }

    public void setName(T name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
