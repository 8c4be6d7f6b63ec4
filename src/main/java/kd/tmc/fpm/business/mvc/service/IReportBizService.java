/*
 * Application service of fund plan reports: generation from a prepare, loading, saving, smart
 * value fetching, submit, audit and their reversals, and plan amount recalculation.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;

/**
 * Every method returns an FpmOperateResult except queryRefAuxData, which returns a plain list, and
 * batchSubmitReport, which returns nothing.
 */
public interface IReportBizService {

    /** 根据编制生成报表，返回新报表id */
    FpmOperateResult<List<Long>> generateReportByPrepareId(Long prepareId);

    /**
     * Takes only the report id. The next overload also takes the fund plan system and a flag named
     * isQueryRefData.
     */
    FpmOperateResult<Report> loadReport(Long reportId);

    FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem system, boolean isQueryRefData);

    /**
     * Takes all of its query options as one ReportQueryParamDTO.
     */
    FpmOperateResult<Report> loadReportContainRefData(ReportQueryParamDTO param);

    /** 报表选定页面的表格，executorType见ReportDataProcessExecutorFactory（导出：TYPE_EXPORT） */
    FpmOperateResult<IReportDataManager> loadReportDataManager(Long reportId, Long systemId, List<Long> pageDimMemberIds, String pageId, int executorType);

    /**
     * Needs a template, a system and a reference period member, and returns plain ReportData rows
     * rather than a wrapped result.
     */
    List<ReportData> queryRefAuxData(ReportTemplate template, FundPlanSystem system, PeriodMember referencePeriodMember);

    FpmOperateResult<Report> loadReportNotContRefData(Long reportId, MetricHeader metricHeader);

    /**
     * The same as the overload above, with an added isSplit flag.
     */
    FpmOperateResult<Report> loadReportNotContRefData(Long reportId, boolean isSplit, MetricHeader metricHeader);

    FpmOperateResult<Report> loadReportByParam(ReportQueryParamDTO queryParamDTO);

    FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system);

    /**
     * Adds an isSplit flag to the roll data load above.
     */
    FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system, boolean isSplit);

    /**
     * The ids come as a Set, so repeated ids collapse before submission.
     */
    void batchSubmitReport(Set<Long> reportIds);

    /**
     * The outcome is carried as a Boolean inside the result.
     */
    FpmOperateResult<Boolean> saveReport(Report report, FundPlanSystem system);

    FpmOperateResult<Void> smartGetVal(BillMatchRule matchRule, Report report, FundPlanSystem system, List<TemplateDim> tplDimList, boolean isSyncPlanAmt);

    /**
     * Takes ids rather than a Report: the report, its sub reports and a summary org, plus a
     * mainTable flag.
     */
    FpmOperateResult<Void> auditReport(Long reportId, List<Long> subReportIdList, Long sumOrgId, boolean mainTable);

    /**
     * Takes a loaded Report and an op type, and returns a raw FpmOperateResult.
     */
    FpmOperateResult unAuditReport(Report report, ReportOpType opType);

    /**
     * Has the same shape as unAuditReport: a Report and an op type in, a raw FpmOperateResult out.
     */
    FpmOperateResult unSubmitReport(Report report, ReportOpType opType);

    /** 重算报表计划金额 */
    FpmOperateResult<Void> recalculateReportPlanAmt(RecalculateReportPlanAmtParamDTO qParam);
}
