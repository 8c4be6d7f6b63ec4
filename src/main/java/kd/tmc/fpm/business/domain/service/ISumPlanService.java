/*
 * Domain service of summary plans: when a lower-level plan report is audited or unaudited, it adds
 * its data to the upper summary plan report or withdraws it, and after an adjustment re-sums the
 * summary from the lower reports already summed. Each call returns what the summary must save.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;

/**
 * 汇总编制服务：下级编制表审核/反审核时更新上级汇总编制表
 */
public interface ISumPlanService {

    /**
     * 将下级编制表数据汇总到上级汇总编制表
     *
     * @param reportList    下级编制表（主表及子表）
     * @param sumPlanReport 上级汇总编制表
     * @param system        体系
     * @return 汇总编制表待保存的更新信息
     */
    FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> reportList, SumPlanReport sumPlanReport, FundPlanSystem system);

    /**
     * 从上级汇总编制表中撤回下级编制表的汇总数据
     *
     * @param reportList    下级编制表（主表及子表）
     * @param sumPlanReport 上级汇总编制表
     * @param system        体系
     * @return 汇总编制表待保存的更新信息
     */
    FpmOperateResult<SumPlanUpdateInfo> cancelSumPlanReportUpper(List<Report> reportList, SumPlanReport sumPlanReport, FundPlanSystem system);

    /**
     * 下级编制表调整后重新汇总：撤回已汇总编制表的原汇总额，按其现有数据重新累加
     *
     * @param summedReportList 已汇总到该汇总编制表的全部下级编制表
     * @param sumPlanReport    上级汇总编制表
     * @param system           体系
     * @return 汇总编制表待保存的更新信息
     */
    FpmOperateResult<SumPlanUpdateInfo> reSumPlanReportUpper(List<Report> summedReportList, SumPlanReport sumPlanReport, FundPlanSystem system);
}
