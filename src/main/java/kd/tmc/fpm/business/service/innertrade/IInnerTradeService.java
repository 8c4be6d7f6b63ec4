package kd.tmc.fpm.business.service.innertrade;

import java.util.List;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeQueryDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;

/**
 * 内部交易车间数据服务
 *
 */
public interface IInnerTradeService {

    /**
     * 查询内部交易车间数据
     *
     * @param queryDTO 内部交易车间数据查询DTO
     * @return java.util.List<kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO>
     */
    List<InnerTradeDTO> queryInternalTradeData(InnerTradeQueryDTO queryDTO);

    /**
     * 查询对手方单据的内部交易车间数据
     *
     * @return java.util.List<kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO>
     */
    List<InnerTradeDTO> queryCounterpartyReportData(ReportInnerTradeRuleCheckDTO ruleCheckDTO, ReportDataQueryObject queryObject);
    /**
     * 查询同一个批次 我方+对手方的交易
     */
    List<InnerTradeDTO> querySameBatchAllInnerTradeData(Long batchId, Long ourReportId,List<Long> otherReportIdList);

    /**
     * 装载或创建内部交易车间数据
     *
     * @param report 预算方案指标数据
     * @return java.util.List<kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO>
     */
    List<InnerTradeDTO> loadOrCreateInternalTradeData(Report report);

    /**
     * 保存内部交易车间数据
     *
     */
    void saveInnerTradeData(Report report, List<ReportInnerTradePoolMatchDataDTO> matchDataList);

    /**
     * 更新内部交易匹配状态
     *
     * @param tradeList     内部交易车间数据列表
     * @param matchDataList 已匹配交易数据列表
     */
    void updateInnerTradeMatchSts(List<InnerTradeDTO> tradeList, List<ReportInnerTradePoolMatchDataDTO> matchDataList);

    /**
     * 删除内部交易车间数据
     *
     * @param tradeList 内部交易车间数据列表
     */
    void deleteInnerTradeData(List<InnerTradeDTO> tradeList);

    /**
     * 加载在我方单据的内部交易车间数据批次id
     *
     * @param ourSideReportList 可用报表列表
     * @return java.util.List<kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO>
     */
    List<InnerTradeDTO> loadInnerTradeDataBatchIdsByOurSideReport(List<Report> ourSideReportList);
}
