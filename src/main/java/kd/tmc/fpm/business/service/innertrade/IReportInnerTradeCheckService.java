package kd.tmc.fpm.business.service.innertrade;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeGenerateDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryResultDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckResultDTO;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 内部交易校验服务
 *
 */
public interface IReportInnerTradeCheckService {

    /**
     * 初始化内部交易规则校验
     *
     * @param paramDTO
     * @return java.util.List<kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO>
     */
    List<ReportInnerTradeRuleCheckDTO> initRuleCheck(ReportInnerTradeRuleCheckParamDTO paramDTO);

    /**
     * 校验来自内部交易车间单据的数据
     * @param ruleCheckDTO 内部交易单据规则校验数据传输对象
     * @return java.util.List<kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO>
     */
    List<ReportInnerTradePoolMatchDataDTO> matchInnerAuditPoolData(ReportInnerTradeRuleCheckDTO ruleCheckDTO);

    /**
     * 生成单据内部交易单元格数据
     * @param paramDTO 生成预算方案指标数据参数数据传输对象
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.util.List<kd.tmc.fpm.spread.widget.core.Cell>>
     */
    FpmOperateResult<List<Cell>> generateReportDataCell(ReportInnerTradeGenerateDataParamDTO paramDTO);

    /**
     * 内部交易规则校验
     * @param ruleCheckDTOList 内部交易单据规则校验数据传输对象列表
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckResultDTO>
     */
    FpmOperateResult<ReportInnerTradeRuleCheckResultDTO> ruleCheck(List<ReportInnerTradeRuleCheckDTO> ruleCheckDTOList);

    /**
     * 生成内部交易车间数据
     *
     * @param reportIdList 单据ID列表
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> generateInnerTradePoolData(List<Long> reportIdList);

    /**
     * 调整版本变更生成内部交易车间数据
     *
     * @param fundPlanSystem 预算体系
     * @param ourReportIdList      报表ID列表
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> generateInnerTradePoolDataByPlanChange(FundPlanSystem fundPlanSystem, List<Long> ourReportIdList);

    /**
     * 删除内部交易车间数据
     *
     * @param tradeIdList 内部交易车间数据ID列表
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> deleteInnerTradePoolData(List<Long> tradeIdList);

    /**
     * 查询内部交易车间数据
     *
     * @param queryDTO 内部交易车间数据查询DTO
     * @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.util.List < kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryResultDTO>>
     */
    FpmOperateResult<List<ReportInnerTradeQueryResultDTO>> queryInnerTradePool(ReportInnerTradeQueryDTO queryDTO);

    /**
     * 更新审批通过的我方交易数据
     *   @return kd.tmc.fpm.business.domain.service.FpmOperateResult<java.lang.Void>
     */
    FpmOperateResult<Void> updateApprovedInnerTradeData(Long batchId, Long ourReportId);
}
