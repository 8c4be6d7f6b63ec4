/*
 * Loads the summary (roll-up) configurations of a fund plan system (fpm_summaryconfig): the config
 * that applies to a report, the config entries of saved config snapshots, and the enabled configs
 * of systems for report types.
 */
package kd.tmc.fpm.business.service.sumreport.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;

public interface ISummaryConfigService {

    /**
     * 获取报表使用的汇总配置：报表有配置快照时取快照，否则取体系下适用于该编报类型的启用配置；没有时返回 null
     */
    SumPlanParamConfig getSummaryParamConfig(Report report);

    /**
     * 同上，按报表 id
     */
    SumPlanParamConfig getSummaryParamConfig(Long reportId);

    /**
     * 加载配置快照的全部节点，节点 id 为其所属快照的 id
     */
    List<SumPlanParamConfigInfo> loadConfigInfoByIdList(List<Long> snapshotIds);

    /**
     * 加载体系下适用于任一编报类型的启用汇总配置
     */
    List<SumPlanParamConfig> loadEnableSumConfigBySystems(Set<Long> systemIds, Set<Long> reportTypeIds);
}
