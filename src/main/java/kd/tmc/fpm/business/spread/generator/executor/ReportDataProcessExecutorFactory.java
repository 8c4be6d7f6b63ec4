/*
 * Factory of report model executors for viewing, exporting or previewing a report: picks the steps
 * (template layout, data filling, formula breakdown, formula calculation) by the use and by
 * whether the template is a detail one; a preview stops after the data filling.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ExportDetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ExportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaCalculateAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessV3Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataFillAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;

/**
 * 报表模型生成器工厂。步骤顺序：
 * 1.按模板生成表样（行列树、表头）；2.按页面填充报表数据；
 * 3.拆解小计/合计、期初期末、汇总科目与公式科目的公式（期初期末处理器包装普通或明细表公式处理器）；
 * 4.按依赖图计算公式单元格
 */
public class ReportDataProcessExecutorFactory {

    /** 报表编制/查看 */
    public static final int TYPE_REPORT = 0;
    /** 导出 */
    public static final int TYPE_EXPORT = 1;
    /** 模板预览：只生成表样与数据，不拆解公式 */
    public static final int TYPE_TEMPLATE_PREVIEW = 2;

    /**
     * Only static factory methods are used.
     */
    private ReportDataProcessExecutorFactory() {
    }

    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem system, ReportDataSource report, int type) {
        // Passes no page selection.
        return getReportExecutor(system, report, type, null);
    }

    /**
     * @param pageDimMemberIds 选定页面的页面维成员，null取默认页面
     */
    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem system, ReportDataSource report, int type, List<Long> pageDimMemberIds) {
        return new ReportDataProcessExecutor(getActionList(system, report, type, pageDimMemberIds));
    }

    public static List<IReportDataProcessAction> getActionList(FundPlanSystem system, ReportDataSource report, int type, List<Long> pageDimMemberIds) {
        // Four is the largest number of steps built below.
        List<IReportDataProcessAction> actions = new ArrayList<>(4);
        // Any type other than TYPE_EXPORT, including an unknown value, takes the non-export
        // template and formula steps.
        boolean export = type == TYPE_EXPORT;
        // The template step always comes first, so every later step works on the layout it builds.
        actions.add(export ? new ExportTemplateBuildAction(system, report) : new ReportTemplateBuildV2Action(system, report));
        actions.add(new ReportDataFillAction(system, report, pageDimMemberIds));
        // A preview has only the two steps: template layout and data filling.
        if (type == TYPE_TEMPLATE_PREVIEW) {
            return actions;
        }
        // The report must have a template, which is called here without a check. A template type
        // of null counts as not detail.
        boolean detail = report.getTemplate().getTemplateType() != null && report.getTemplate().getTemplateType().isDetail();
        FormulaProcessV3Action formulaAction;
        if (detail) {
            // Only a detail template needs a separate export processor. Non-detail templates use
            // FormulaProcessV3Action for every type.
            formulaAction = export ? new ExportDetailReportFormulaProcessAction(system, report) : new DetailReportFormulaProcessAction(system, report);
        } else {
            formulaAction = new FormulaProcessV3Action(system, report);
        }
        // The chosen formula processor is wrapped, not added on its own, so the list holds one
        // formula step. For example, TYPE_REPORT with a detail template gives
        // ReportTemplateBuildV2Action, ReportDataFillAction, this wrapper around
        // DetailReportFormulaProcessAction, and FormulaCalculateAction.
        actions.add(new PeriodStartEndSummaryFormulaDataProcessAction(formulaAction));
        // Calculation comes last, after the formulas have been broken down.
        actions.add(new FormulaCalculateAction(report));
        return actions;
    }
}
