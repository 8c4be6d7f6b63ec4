/*
 * Application service of summary plans as the summary form uses them: loading the summary report
 * into a data manager, saving edited cells, inner offsetting and counting a summary record.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;

public interface ISumPlanManageService {

    FpmOperateResult<IReportDataManagerV2> load(Long sumRecordId, Long systemId, SumPlanHeader sumPlanHeader, IFpmPageCacheService fpmPageCacheService);

    FpmOperateResult<IReportDataManager> load(Long sumRecordId, Long systemId, List<Long> pageDimMemberIds, String pageId, SumPlanHeader sumPlanHeader);

    FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 manager, CellDataSource cellDataSource);

    /** 内部抵消 */
    FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumId);

    /** 统计汇总方案 */
    FpmOperateResult<SumPlanRecordCount> countSumPlan(Long sumRecordId);
}
