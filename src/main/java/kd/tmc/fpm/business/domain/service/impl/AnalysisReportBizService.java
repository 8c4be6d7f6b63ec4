/*
 * Business service that builds an analysis report from a synthesis query header. It checks that a
 * template and a period are chosen, loads the header's fund plan system when none is given, and
 * returns the built report, or the message of a business error raised by the build.
 */
package kd.tmc.fpm.business.domain.service.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 分析表业务服务：按综合查询表头构建分析表；未传入体系时按表头的体系载入
 */
public class AnalysisReportBizService implements IAnalysisReportBizService {

    private static final Log logger = LogFactory.getLog(AnalysisReportBizService.class);

    @Override
    public FpmOperateResult<AnalysisReport> loadAnalysisReport(AnalysisHeader header, FundPlanSystem system) {
        if (header == null || header.getAnalysisTemplateId() == null) {
            return FpmOperateResult.error(ResManager.loadKDString("请选择分析模板。", "AnalysisReportBizService_0", "tmc-fpm-business"));
        }
        if (header.getPeriodId() == null || header.getPeriodId().isEmpty()) {
            return FpmOperateResult.error(ResManager.loadKDString("请选择期间。", "AnalysisReportBizService_1", "tmc-fpm-business"));
        }
        try {
            FundPlanSystem planSystem = system != null ? system
                    : FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(header.getBodySystemId());
            AnalysisReport analysisReport = new SynthesisReportDataBuildServiceImpl(header, planSystem).build();
            logger.info("analysis report built: {} rows", analysisReport.getReportDataList().size());
            return FpmOperateResult.success(analysisReport);
        } catch (KDBizException e) {
            logger.error("analysis report build failed", e);
            return FpmOperateResult.error(e.getMessage());
        }
    }
}
