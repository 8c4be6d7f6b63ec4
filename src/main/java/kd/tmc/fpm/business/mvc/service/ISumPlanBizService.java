package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateSumPlanAmtParamDTO;

/**
 * 类功能描述 汇总方案领域服务
 */
public interface ISumPlanBizService {

    /**
     * 方法功能描述 加载汇总方案报表聚合根
     *
     * @param id
     * @return kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord
     */
    SumPlanRecord load(Long id);

    /**
     * 方法功能描述 加载汇总方案聚合根，分析维度
     *
     * @param id
     * @param planSystem 预算体系
     * @param sumPlanHeader
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord>
     */
    FpmOperateResult<SumPlanRecord> load(Long id, FundPlanSystem planSystem, SumPlanHeader sumPlanHeader);

    /**
     * 方法功能描述 加载汇总方案聚合根，分析维度
     *
     * @param id
     * @param planSystem 预算体系
     * @param sumPlanHeader
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord>
     */
    FpmOperateResult<SumPlanRecord> loadWithOutReference(Long id, FundPlanSystem planSystem, SumPlanHeader sumPlanHeader);

    /**
     * 方法功能描述 加载数据并关联数据源报表
     *
     * @param id
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord>
     */
    FpmOperateResult<SumPlanRecord> loadWithReport(Long id);

    /**
     * 方法功能描述 保存汇总方案聚合根数据
     *
     * @param sumPlanRecord
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> save(SumPlanRecord sumPlanRecord);


    /**
     * 方法功能描述 汇总方案报表审核
     *
     * @param id
     * @param planSystem 预算体系
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> audit(Long id, FundPlanSystem planSystem);

    /**
     * 方法功能描述 汇总方案报表撤回提交
     *
     * @param id
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> unSubmit(Long id);

    /**
     * 方法功能描述 反审核只改状态，对整个模板状态有意义，方案状态可不变
     *
     * @param id
     * @param planSystem 预算体系
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> unAudit(Long id, FundPlanSystem planSystem);

    /**
     * 计算内部交易
     *
     * @param sumPlanRecord
     * @param planSystem
     */
    FpmOperateResult<SumPlanRecord> innerCancelAmt(SumPlanRecord sumPlanRecord, FundPlanSystem planSystem);

    /**
     * 计算当前报表内部交易金额
     *
     * @param id
     */
    @Deprecated
    FpmOperateResult<SumPlanRecord> innerCancelAmt(Long id);


    /**
     * 方法功能描述 加载当前汇总方案下的报表列表并设置到汇总方案实体
     *
     * @param id
     * @param sumPlanRecord
     * @param analysisHeader
     */
    void getSumPlanReports(Long id, SumPlanRecord sumPlanRecord, SumPlanHeader analysisHeader);

    /**
     * 方法功能描述 汇总所有子报表数据到当前汇总方案报表上
     *
     * @param id
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> sumReportSumAllData(Long id);

    /**
     * 方法功能描述 统计当前汇总方案分录数量
     *
     * @param id
     * @return kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount
     */
    SumPlanRecordCount countSumPlan(Long id);

    /**
     * 方法功能描述 汇总方案抵消生成调整数据到分录上
     *
     * @param id
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> genSumOrgOffsetAmt(Long id);

    /**
     * 加载报表数据
     *
     * @param planSystem
     * @param template
     * @param analysisHeader
     */
    FpmOperateResult<Report> loadSumPlanAnalysisReport(FundPlanSystem planSystem, ReportTemplate template, AnalysisHeader analysisHeader);

    /**
     * 加载汇总方案明细数据
     * @param planSystem
     * @param template
     * @param analysisHeader
     */
    FpmOperateResult<Report> loadSumPlanDetailAnalysisReport(FundPlanSystem planSystem, ReportTemplate template, AnalysisHeader analysisHeader);


    /**
     * 批量通过汇总方案 完成重新计算金额功能
     *
     * @param recalculateSumPlanAmtParamDTO 输入参数dto 见定义
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> recalculateSumPlanAmt(RecalculateSumPlanAmtParamDTO recalculateSumPlanAmtParamDTO);

}
