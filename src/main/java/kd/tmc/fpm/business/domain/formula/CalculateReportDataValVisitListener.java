/*
 * Recomputes formula-driven amounts on ReportData objects as a DAG visitor reaches each node,
 * where a node's value is a ReportData id. visit looks up the node's row and formula in maps
 * shared with the caller. It picks which metrics to recompute from FpmContext values read once at
 * construction, and writes the new amounts back onto the same ReportData instances. calculate
 * turns the formula's operator sequence into an expression over placeholder variables, fills them
 * with operand amounts converted to the result row's unit, and evaluates it with FormulaEngine.
 * Every visited row that has a formula is collected into a set that callers read afterwards.
 */
package kd.tmc.fpm.business.domain.formula;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

/**
 * 重新计算DAG树中所有节点的值，并返回脏子模型
 */
public class CalculateReportDataValVisitListener implements DAGNodeVisitListener<Long> {
    private static final Log logger = LogFactory.getLog(CalculateReportDataValVisitListener.class);

    /**
     * 重新计算过的报表数据集合
     */
    private Set<ReportData> reCalcValSet = new ConcurrentHashSet<>(16);

    /**
     * Rows keyed by id: both the row being recomputed and its formula operands are read from here,
     * so an operand row updated by an earlier visit supplies its new value.
     */
    private Map<Long, ReportData> reportDataMap;

    /**
     * Formula per result row id; a row without an entry here is skipped by visit.
     */
    private Map<Long, Formula> formulaMap;

    /**报表模型指标类型集合*/
    private EnumSet<TemplateMetricType> metricSet;

    /**
     * 预计算添入指标Key
     */
    private String otherMetricStr;

    private CalculateReportDataValVisitListener() {
    }

    public CalculateReportDataValVisitListener(Map<Long, ReportData> reportDataMap, Map<Long, Formula> formulaMap) {
        this();
        this.reportDataMap = reportDataMap;
        // The context keys are read only here, so later changes to FpmContext do not affect this
        // listener. A missing dimMetric leaves metricSet null, and a missing or empty
        // dimMetricOther leaves otherMetricStr as an empty string.
        this.formulaMap = formulaMap;
        // 若上下文里存在所需计算的指标，则存入set集合中
        metricSet = Objects.isNull(FpmContext.get().get("dimMetric")) ? null : (EnumSet<TemplateMetricType>) FpmContext.get().get("dimMetric");
        otherMetricStr = EmptyUtil.isEmpty(FpmContext.get().get("dimMetricOther")) ? "" : (String) FpmContext.get().get("dimMetricOther");
    }

    /**
     * 每访问一个节点会调用
     * 就是计算出新值
     * @param node
     */
    @Override
    public void visit(DAGNode<Long> node) {
        // 1. 获取节点的ReportData, 无公式的节点会跳过
        Long reportDataId = node.getVal();
        ReportData reportData = reportDataMap.get(reportDataId);
        // 2. 获取公式
        Formula formula = formulaMap.get(reportDataId);
        // Rows absent from reportDataMap or without a formula are neither recomputed nor added to
        // reCalcValSet.
        if (formula == null || reportData == null) {
            // 公式或者报表模型为空，直接退出
            return;
        }

        // When specific metrics are requested, each listed one is recomputed and marked dirty
        // whether or not its value changed, and enum values outside the six cases are ignored. The
        // precomputed-metric branch runs only when metricSet is null or empty.
        if (!EmptyUtil.isEmpty(metricSet)) {
            AmountUnit amountUnit = reportData.getAmountUnit();
            for (TemplateMetricType templateMetricType : metricSet) {
                switch (templateMetricType) {
                    case PLANAMT:
                        reportData.setPlanAmt(calculate(formula, ReportData::getPlanAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case ACTMAT:
                        reportData.setActAmt(calculate(formula, ReportData::getActAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case LOCKAMT:
                        reportData.setLockAmt(calculate(formula, ReportData::getLockAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case REPORTPLANAMT:
                        reportData.setReportPlanAmt(calculate(formula, ReportData::getReportPlanAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case ORIGINALPLANAMT:
                        reportData.setOriginalPlanAmt(calculate(formula, ReportData::getOriginalPlanAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case PLANREFERENCEAMT:
                        reportData.setPlanReferenceAmt(calculate(formula, ReportData::getPlanReferenceAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                }
            }
        } else if (!EmptyUtil.isEmpty(otherMetricStr)) {
            // 预计算的指标
            AmountUnit amountUnit = reportData.getAmountUnit();
            // Only the key preCalcActAmt has a case; any other non-empty key recomputes nothing,
            // yet the row is still collected below.
            switch (otherMetricStr) {
                case "preCalcActAmt":
                    reportData.setPreCalcActAmt(calculate(formula, ReportData::getPreCalcActAmt, amountUnit));
                    reportData.setDirty(Boolean.TRUE);
                    break;
            }
        } else {
            // 指标为空，重新计算所有指标
            calculateAllMetricAmount(formula, reportData);
        }
        // Added in every branch once a formula exists, so the set can hold rows whose values did
        // not change when a metric subset or an unknown key was given.
        reCalcValSet.add(reportData);
    }

    /**
     * Recomputes all six metrics in turn and sets dirty to true if the row was already dirty or
     * any metric changed; a null dirty flag counts as false.
     */
    private void calculateAllMetricAmount(Formula formula, ReportData reportData) {
        boolean isDirty = reportData.isDirty() != null ? reportData.isDirty() : false;
        AmountUnit amountUnit = reportData.getAmountUnit();
        BigDecimal planAmt = calculate(formula, ReportData::getPlanAmt, amountUnit);
        // isDifferent uses compareTo, so an old 100 and a new 100.00 count as equal and leave the
        // flag unchanged, while a null old value always counts as changed.
        isDirty = isDirty || isDifferent(reportData.getPlanAmt(), planAmt);
        reportData.setPlanAmt(planAmt);
        BigDecimal actAmt = calculate(formula, ReportData::getActAmt, amountUnit);
        isDirty = isDirty || isDifferent(reportData.getActAmt(), actAmt);
        reportData.setActAmt(actAmt);
        BigDecimal lockAmt = calculate(formula, ReportData::getLockAmt, amountUnit);
        isDirty = isDirty || isDifferent(reportData.getLockAmt(), lockAmt);
        reportData.setLockAmt(lockAmt);
        BigDecimal reportPlanAmt = calculate(formula, ReportData::getReportPlanAmt, amountUnit);
        isDirty = isDirty || isDifferent(reportData.getReportPlanAmt(), reportPlanAmt);
        reportData.setReportPlanAmt(reportPlanAmt);
        BigDecimal originalPlanAmt = calculate(formula, ReportData::getOriginalPlanAmt, amountUnit);
        isDirty = isDirty || isDifferent(reportData.getOriginalPlanAmt(), originalPlanAmt);
        reportData.setOriginalPlanAmt(originalPlanAmt);
        BigDecimal planReferenceAmt = calculate(formula, ReportData::getPlanReferenceAmt, amountUnit);
        isDirty = isDirty || isDifferent(reportData.getPlanReferenceAmt(), planReferenceAmt);
        reportData.setPlanReferenceAmt(planReferenceAmt);
        reportData.setDirty(isDirty);
    }

    private boolean isDifferent(BigDecimal amt1, BigDecimal amt2) {
        return amt1 == null || amt1.compareTo(amt2) != 0;
    }

    /**
     * Returns the live set, so rows added by later visits on this listener also appear in it.
     */
    public Set<ReportData> getReCalcValSet() {
        return reCalcValSet;
    }

    /**
     * 根据计算表达式和节点值计算当前节点的新值
     *
     * @param amtFunction 获取节点的某个值(金额)
     * @return 新值
     */
    private BigDecimal calculate(Formula formula, Function<ReportData, BigDecimal> amtFunction, AmountUnit targetUnit){
        // Walks the operator deque in order: each operand becomes a placeholder x0, x1 and so on,
        // and each operator symbol is appended as is. For operators [row 101, +, row 102] the
        // script is x0+x1, with x0 and x1 mapped to the chosen amount of rows 101 and 102.
        StringBuilder sb = new StringBuilder();
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        int idx = 0;
        Map<String, Object> variableMap = new HashMap<>(rightOperators.size());
        for (IFormulaOperator rightOperator : rightOperators) {
            if(rightOperator instanceof FormulaOperationVal){
                String symbol = "x" + idx++;
                sb.append(symbol);
                FormulaOperationVal formulaOp = (FormulaOperationVal) rightOperator;
                String id = formulaOp.getName();
                // An operand with an empty name, or with an id not in reportDataMap, contributes
                // zero rather than failing the formula.
                if (EmptyUtil.isEmpty(id)) {
                    variableMap.put(symbol, BigDecimal.ZERO);
                    continue;
                }
                ReportData reportData = reportDataMap.get(Long.valueOf(id));
                if (Objects.isNull(reportData)) {
                    variableMap.put(symbol, BigDecimal.ZERO);
                    continue;
                }
                // 获取该模型主体的指定指标的值
                BigDecimal amt = amtFunction.apply(reportData);
                // 将当前模型中的数据统一成目标单位
                BigDecimal convertUnitAmt = AmountCurrencyRateHelper.convertAmt(amt, AmountUnit.convert(reportData.getAmountUnit()), AmountUnit.convert(targetUnit));
                variableMap.put(symbol, convertUnitAmt);
            } else if (rightOperator instanceof FormulaOperatorSymbol){
                FormulaOperatorSymbol formulaOperatorSymbol = (FormulaOperatorSymbol) rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                sb.append(opSymbol);
            }
        }
        // Spaces are stripped; an expression with no operands and no symbols yields zero without
        // calling the engine.
        String amtExpressScript = sb.toString().trim().replace(" ", "");
        if(EmptyUtil.isEmpty(amtExpressScript)){
            return BigDecimal.ZERO;
        }
        //处理带逗号问题
        String script = MetricValueUtils.handleNum(amtExpressScript);
        Expr expr = FormulaEngine.parseFormula(script);
        Object result;
        // Arithmetic and formula-engine errors give zero; any other Throwable is rethrown as
        // KDBizException carrying only its message.
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Throwable ignore) {
            if(ignore instanceof ArithmeticException){
                result = BigDecimal.ZERO;
            }else if(ignore instanceof FormulaException){
                result = BigDecimal.ZERO;
            }else{
                throw new KDBizException(ignore.getMessage());
            }
        }
        // The engine result is converted through its string form, so it must print as a plain
        // decimal number or the BigDecimal constructor throws.
        return new BigDecimal(result.toString());
    }

}
