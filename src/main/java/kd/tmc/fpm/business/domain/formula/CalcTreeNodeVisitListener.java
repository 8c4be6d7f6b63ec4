/*
 * Recomputes the amounts of formula-driven tree nodes while a DAG of nodes is walked. For each
 * visited node that has a formula, every amount kind is evaluated by turning the formula's
 * operator sequence into a script with variables x0, x1 and so on. Each variable is the sum of the
 * referenced node's report rows, converted to the target node's amount unit. The results are
 * written into the node's first report row. The node is then added to a set that callers can read
 * after the traversal.
 */
package kd.tmc.fpm.business.domain.formula;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

import org.apache.commons.collections.CollectionUtils;

public class CalcTreeNodeVisitListener implements DAGNodeVisitListener<TreeNode> {

    /**
     * A concurrent set, so visits that run at the same time can add nodes without extra locking.
     */
    private Set<TreeNode> reCalcValSet = new ConcurrentHashSet<>();

    /**
     * Maps a node to the formula that defines it. visit reads it without a null check, so it must
     * be supplied through the second constructor.
     */
    private Map<TreeNode, Formula> formulaMap;

    public CalcTreeNodeVisitListener() {
    }

    public CalcTreeNodeVisitListener(Map<TreeNode, Formula> formulaMap) {
        this.formulaMap = formulaMap;
    }

    @Override
    public void visit(DAGNode<TreeNode> node) {
        // Nodes without a formula, or without report data, are left untouched and are not recorded
        // as recalculated.
        TreeNode treeNode = node.getVal();
        Formula formula = this.formulaMap.get(treeNode);
        List<Object> dataList = treeNode.getDataList();
        // 只取节点的第一条报表数据写回计算结果
        if (formula != null && CollectionUtils.isNotEmpty(dataList)) {
            ReportData reportData = (ReportData) dataList.get(0);
            AmountUnit amountUnit = reportData.getAmountUnit();
            if (Objects.isNull(amountUnit)) {
                // A row with no unit is treated as unit ONE, so operand amounts are converted into
                // ONE.
                amountUnit = AmountUnit.ONE;
            }
            // Each amount kind is evaluated separately through the same formula. Values written
            // here are read by later calculations that reference this node, so a dependent node
            // only sees them if it is visited after its operands.
            reportData.setPlanAmt(this.calculate(formula, ReportData::getPlanAmt, amountUnit));
            reportData.setLockAmt(this.calculate(formula, ReportData::getLockAmt, amountUnit));
            reportData.setActAmt(this.calculate(formula, ReportData::getActAmt, amountUnit));
            reportData.setOriginalPlanAmt(this.calculate(formula, ReportData::getOriginalPlanAmt, amountUnit));
            reportData.setReportPlanAmt(this.calculate(formula, ReportData::getReportPlanAmt, amountUnit));
            reportData.setOffsetAmt(this.calculate(formula, ReportData::getOffsetAmt, amountUnit));
            reportData.setHoldLockAmt(this.calculate(formula, ReportData::getHoldLockAmt, amountUnit));
            reportData.setHoldActAmt(this.calculate(formula, ReportData::getHoldActAmt, amountUnit));
            reportData.setPlanReferenceAmt(this.calculate(formula, ReportData::getPlanReferenceAmt, amountUnit));
            reCalcValSet.add(treeNode);
        }
    }

    /**
     * 计算
     *
     * @param formula     公式
     * @param amtFunction 获取某种金额维的值函数
     * @param targetUnit  目标金额单位
     * @return 计算后的值
     */
    private BigDecimal calculate(Formula formula, Function<ReportData, BigDecimal> amtFunction, AmountUnit targetUnit) {
        // Operators are consumed in deque order. Value operands and operator symbols are
        // concatenated, so the order of the deque determines the expression.
        StringBuilder sb = new StringBuilder();
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        int idx = 0;
        HashMap<String, Object> variableMap = new HashMap<>(rightOperators.size());
        for (IFormulaOperator rightOperator : rightOperators) {
            if (rightOperator instanceof FormulaOperationValUp) {
                // For an operand sequence A + B, A becomes x0 and B becomes x1, giving the script
                // "x0+x1".
                String symbol = "x" + idx++;
                sb.append(symbol);
                FormulaOperationValUp<TreeNode> formulaOp = (FormulaOperationValUp<TreeNode>) rightOperator;
                TreeNode treeNode = formulaOp.getName();
                List<Object> dataList = treeNode.getDataList();
                if (CollectionUtils.isEmpty(dataList)) {
                    // An operand node with no rows contributes zero instead of leaving the
                    // variable unbound.
                    variableMap.put(symbol, BigDecimal.ZERO);
                    continue;
                }
                // Sums every row of the operand node, not just the first. For example, rows of 100
                // and 50 already in the target unit give 150. A row in a different unit is
                // converted first through AmountCurrencyRateHelper.
                BigDecimal amt = dataList.stream()
                        .map(ReportData.class::cast)
                        .map(
                                item -> {
                                    BigDecimal currentAmt = CommonUtils.getValueIfNull(amtFunction.apply(item));
                                    AmountUnitEnum sourceUnitEnum = AmountUnit.convert(item.getAmountUnit());
                                    AmountUnitEnum targetUnitEnum = AmountUnit.convert(targetUnit);
                                    if (sourceUnitEnum == targetUnitEnum) {
                                        return currentAmt;
                                    } else {
                                        return AmountCurrencyRateHelper.convertAmt(currentAmt, sourceUnitEnum, targetUnitEnum);
                                    }
                                }
                        ).map(CommonUtils::getValueIfNull)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                variableMap.put(symbol, amt);
            } else if (rightOperator instanceof FormulaOperatorSymbol) {
                FormulaOperatorSymbol formulaOperatorSymbol = (FormulaOperatorSymbol) rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                sb.append(opSymbol);
            }
        }
        // All spaces are removed. If nothing remains, as with a formula that has no operators, the
        // result is zero without calling the engine.
        String amtExpressScript = sb.toString().trim().replace(" ", "");
        if (EmptyUtil.isEmpty(amtExpressScript)) {
            return BigDecimal.ZERO;
        }
        String script = MetricValueUtils.handleNum(amtExpressScript);
        // Parsing happens outside the try block, so a parse failure propagates to the caller.
        Expr expr = FormulaEngine.parseFormula(script);
        Object result;
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Throwable ex) {
            // Arithmetic errors, such as division by zero, and formula evaluation errors both
            // yield zero instead of failing the whole visit.
            if (ex instanceof ArithmeticException) {
                result = BigDecimal.ZERO;
            } else if (ex instanceof FormulaException) {
                result = BigDecimal.ZERO;
            } else {
                // Any other failure is rethrown as a business exception that carries only the
                // original message.
                throw new KDBizException(ex.getMessage());
            }
        }
        // Converts the engine result through its string form, so the result must print as a valid
        // decimal.
        return new BigDecimal(result.toString());
    }

    /**
     * Gives the nodes recalculated so far. The live set is returned, so later visits keep adding
     * to it.
     */
    public Set<TreeNode> getReCalcValSet() {
        return reCalcValSet;
    }

    public void setReCalcValSet(Set<TreeNode> reCalcValSet) {
        this.reCalcValSet = reCalcValSet;
    }
}
