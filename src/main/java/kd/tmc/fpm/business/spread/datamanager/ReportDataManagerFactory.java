/*
 * Factory of report data managers: builds the manager of a report or summary plan report for a
 * selected page, or only the report model of a template preview.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;

/**
 * 报表数据管理器工厂
 */
public class ReportDataManagerFactory {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ReportDataManagerFactory() {
    }

    /**
     * 模板预览：只生成表样与（空的）数据页，用于检查行列规模
     */
    public static ReportModel createReportModelForTemplatePreview(FundPlanSystem system, Report report) {
        // Preview returns the model straight from the executor without building a manager, so no
        // page dimension members or page id are involved.
        return ReportDataProcessExecutorFactory.getReportExecutor(system, report, ReportDataProcessExecutorFactory.TYPE_TEMPLATE_PREVIEW).executeAction();
    }

    /**
     * 汇总表选定页面的数据管理器
     */
    public static IReportDataManager createDataManagerForFirstSumPlanReportByPageDim(FundPlanSystem system, SumPlanReport sumPlanReport,
                                                                                   List<Long> pageDimMemberIds, String pageId) {
        // A summary plan report goes through the same path as a report, always with the report
        // executor type; passing null page members selects the default page.
        return createDataManager(system, sumPlanReport, pageDimMemberIds, pageId, ReportDataProcessExecutorFactory.TYPE_REPORT);
    }

    /**
     * @param executorType 生成器类型，见ReportDataProcessExecutorFactory（编制/查看、导出）
     */
    public static IReportDataManager createDataManager(FundPlanSystem system, ReportDataSource report, List<Long> pageDimMemberIds, String pageId,
                                                       int executorType) {
        // The manager runs its executor inside the constructor, so this call is what actually
        // loads and lays out the page.
        return new ReportDataManager(system, report, pageDimMemberIds, pageId, executorType);
    }
}
