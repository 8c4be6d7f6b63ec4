/*
 * The business service that builds an analysis report from an analysis query header, on a given
 * fund plan system or on the header's own system when none is given.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;

/**
 * 分析表业务服务
 */
public interface IAnalysisReportBizService {

    /**
     * 按查询表头构建综合查询分析表
     *
     * @param header 分析表头
     * @param system 体系
     * @return 分析表
     */
    FpmOperateResult<AnalysisReport> loadAnalysisReport(AnalysisHeader header, FundPlanSystem system);
}
