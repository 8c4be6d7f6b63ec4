/*
 * A formula: its left value (a named cell or any object, such as a tree node) and the right side
 * as an ordered list of operands and operator symbols. A summary formula only links dependencies.
 */
package kd.tmc.fpm.business.spread.formula;

import java.io.Serializable;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 公式：左值 = 右侧按顺序排列的操作数与运算符号
 */
public class Formula implements Serializable {

    /**
     * Left value when the formula targets a named cell; toString prefers it over leftValUp.
     */
    private FormulaOperationVal leftVal;

    /**
     * Left value when the formula targets any other object, such as an index tree node.
     */
    private FormulaOperationValUp<?> leftValUp;

    /**
     * Right side in written order, with operands and symbols interleaved, e.g. C4 * 1 + D4 * 1.
     * The calculator and toExcelFormula read it front to back, so the order carries the meaning.
     */
    private Deque<IFormulaOperator> operator = new LinkedList<>();

    /**
     * 汇总公式：只建立依赖关系，不作为节点公式
     */
    private boolean summary;

    public FormulaOperationVal getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(FormulaOperationVal leftVal) {
        this.leftVal = leftVal;
    }

    /**
     * Unchecked cast: the caller picks T and must match what setLeftValUp stored, or a
     * ClassCastException appears later where the name is used.
     */
    @SuppressWarnings("unchecked")
    public <T> FormulaOperationValUp<T> getLeftValUp() {
        return (FormulaOperationValUp<T>) leftValUp;
    }

    public void setLeftValUp(FormulaOperationValUp<?> leftValUp) {
        this.leftValUp = leftValUp;
    }

    public Deque<IFormulaOperator> getOperator() {
        return operator;
    }

    public void setOperator(Deque<IFormulaOperator> operator) {
        this.operator = operator;
    }

    /**
     * 右侧引用的操作数（不含常量）
     */
    public List<FormulaOperationVal> getRightValList() {
        // Keeps only named operands, so constants such as the 1 in C4*1 are left out; what remains
        // are the cells this formula depends on. A null operator list gives a new empty list.
        return operator == null ? new LinkedList<>() : operator.stream()
                .filter(FormulaOperationVal.class::isInstance)
                .map(FormulaOperationVal.class::cast)
                .filter(val -> !val.isConstant())
                .collect(Collectors.toList());
    }

    /**
     * 右侧的泛型操作数
     */
    public List<IFormulaOperator> getRightValListS() {
        // Collects the generic operands in their written order; cell operands, constants and
        // symbols are left out.
        return operator == null ? new LinkedList<>() : operator.stream()
                .filter(FormulaOperationValUp.class::isInstance)
                .collect(Collectors.toList());
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Writes e.g. C4=C5+D5. If both left values are null it writes "null=".
        sb.append(leftVal != null ? leftVal.getName() : leftValUp).append('=');
        if (operator != null) {
            operator.forEach(sb::append);
        }
        return sb.toString();
    }
}
