/*
 * Listener of the first calculation over a formula graph: visiting dependencies first, it
 * calculates the cell of each formula node and writes the value back into the calculation model
 * (optionally only for cells that have no value yet).
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.extension.ConcurrentHashSet;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.spread.formula.impl.FormulaCalculator;
import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * 首次计算：按后序遍历（先依赖后自身）计算每个带公式节点对应单元格的值，写回计算模型
 */
public class ReCalculateNodeVisitListenerV2 implements DAGNodeVisitListener<String> {

    /**
     * 单元格坐标(如C4) -> 数据单元格
     */
    private final Map<String, ReportCalcVal> calcValMap;

    /**
     * 为true时只计算尚无值的单元格，已有值的单元格保留原值
     */
    private final boolean onlyCalcEmptyVal;

    /**
     * The shared FormulaCalculator instance, which holds no state.
     */
    private final IFormulaCalculator calculator;

    /**
     * Holds the cells written in this walk. It is concurrent, so visits may come from several
     * threads.
     */
    private final Set<ReportCalcVal> reCalcValSet = new ConcurrentHashSet<>();

    public ReCalculateNodeVisitListenerV2(ReportCalcModel reportCalcModel, boolean onlyCalcEmptyVal) {
        this.onlyCalcEmptyVal = onlyCalcEmptyVal;
        this.calculator = FormulaCalculator.INSTANCE;
        // Keys each data cell by the sheet position built from its column and row. This is the
        // same text used by node values and operand names. If two cells share a position, the
        // first one wins.
        this.calcValMap = reportCalcModel.getDataValList().stream()
                .collect(Collectors.toMap(v -> ExcelUtils.xy2Pos(v.getCol(), v.getRow()), Function.identity(), (a, b) -> a, ConcurrentHashMap::new));
    }

    @Override
    public void visit(DAGNode<String> node) {
        Formula formula = node.getFormula();
        // Nodes with no data cell in the model are skipped, just as formula-less nodes are.
        ReportCalcVal calcVal = calcValMap.get(node.getVal());
        if (formula == null || calcVal == null) {
            return;
        }
        // With onlyCalcEmptyVal, a cell that holds any non-null value keeps it, even if its
        // operands have changed.
        if (onlyCalcEmptyVal && Objects.nonNull(calcVal.getValue())) {
            return;
        }
        // Operand values are read from the same map, so in a dependencies-first walk an operand
        // calculated earlier already holds its new value. A missing cell gives null, which counts
        // as zero.
        BigDecimal result = calculator.calculate(formula, name -> {
            ReportCalcVal operand = calcValMap.get(name);
            return operand == null ? null : operand.getValue();
        });
        // Unlike the change listener, this writes and collects every calculated cell, even when
        // the value is the same as before.
        calcVal.setValue(result);
        // toPlainString keeps the display text free of exponents, so a result of 1E+3 shows as
        // 1000.
        calcVal.setDisplayVal(result.toPlainString());
        reCalcValSet.add(calcVal);
    }

    public Set<ReportCalcVal> getReCalcValSet() {
        return reCalcValSet;
    }
}
