/*
 * Domain service of plan reports: generates reports (and template previews) from an org, a period
 * and a template, fills in the empty data cells a template lays out, calculates the formulas, sums
 * detail periods up to their parents and sums a sub-report's data into its main report.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 报表领域服务：生成报表、生成空数据、计算与汇总
 */
public interface IReportService {

    /**
     * 按生成信息（组织、期间、模板）生成报表
     */
    FpmOperateResult<List<Report>> generateReport(FundPlanSystem system, List<ReportGenerateInfo> reportGenerateInfoList);

    /**
     * 生成模板预览报表
     *
     * @param periodTypeId 编报类型id
     * @param sumOrgId     汇总模板的汇总组织id，非汇总模板传0
     */
    FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate template, Long periodTypeId, Long sumOrgId);

    /**
     * 按模板补齐报表的空数据，并重建索引树
     */
    void genEmptyReportData(Report report, FundPlanSystem system);

    /**
     * 按模板补齐报表的空数据
     *
     * @param rebuildTree 是否重建索引树
     */
    void genEmptyReportData(Report report, FundPlanSystem system, boolean rebuildTree);

    /**
     * 计算报表公式（汇总科目、公式科目、期初期末）
     */
    void calculateReport(Report report, FundPlanSystem system);

    /**
     * 计算后重建报表数据：汇总上级期间并标记变更数据
     */
    void reBuildReportData(Report report, FundPlanSystem system);

    /**
     * 计算后重建报表数据
     *
     * @param finalState 发布（生效）状态为true
     */
    void reBuildReportData(Report report, FundPlanSystem system, boolean finalState);

    /**
     * 子表数据汇总到主表（计划金额指标）
     */
    void sumToParent(Report parentReport, Report subReport, FundPlanSystem system);

    /**
     * 子表数据按指定基础指标汇总到主表
     */
    void sumToParent(Report parentReport, Report subReport, FundPlanSystem system, List<MetricMember> metricMemberList);
}
