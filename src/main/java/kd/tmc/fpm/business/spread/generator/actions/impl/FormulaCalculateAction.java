/*
 * Formula calculation step, run after the formulas are broken down: for each page it builds the
 * formula dependency graph and calculates the formula cells in dependency order, then writes each
 * cell's spreadsheet formula.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManagerV2;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * <h1>公式计算</h1>
 * 在公式拆解之后执行：每页按单元格公式建立依赖图（存在循环引用时抛出DAGCircleException），
 * 按依赖顺序计算公式单元格的值，并写出单元格的表格公式
 */
public class FormulaCalculateAction implements IReportDataProcessAction {

    /**
     * Supplies the template type that is passed to each page's formula manager.
     */
    private final ReportDataSource report;

    public FormulaCalculateAction(ReportDataSource report) {
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        TemplateType templateType = report.getTemplate().getTemplateType();
        for (ReportCalcModel calcModel : reportModel.getReportCalcModelList()) {
            // Nothing else is called on the manager before destroy, so building the graph and
            // calculating happen during construction. The results already sit in calcModel's
            // cells, which is why the manager can be released right away.
            DAGFormulaManagerV2 manager = new DAGFormulaManagerV2(calcModel, Boolean.TRUE, templateType);
            manager.destroy();
            // Runs over every cell, so a cell without a formula gets a null sheet formula.
            for (ReportCalcVal calcVal : calcModel.getDataValList()) {
                calcVal.setExcelFormula(toExcelFormula(calcVal.getFormula()));
            }
        }
    }

    /**
     * 公式右侧的表格写法，如 C4*1+D4*1
     */
    public static String toExcelFormula(Formula formula) {
        // Returns null when there is no formula or the right side is empty, so such cells carry no
        // sheet formula.
        if (formula == null || formula.getOperator() == null || formula.getOperator().isEmpty()) {
            return null;
        }
        // Joins each element's text with no separator: operands by name or constant value, symbols
        // by sign. For example, C4, *, constant 1, +, D4 gives C4*1+D4.
        return formula.getOperator().stream().map(IFormulaOperator::toString).collect(Collectors.joining());
    }
}
