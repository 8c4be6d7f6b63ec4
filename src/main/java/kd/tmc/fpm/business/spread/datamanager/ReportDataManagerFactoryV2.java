/*
 * Factory of cacheable report data managers: builds the manager of a report or summary plan report
 * for a selected page and, when a page cache service is given, stores it there.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;

/**
 * 可序列化报表数据管理器工厂：生成后存入页面缓存
 */
public class ReportDataManagerFactoryV2 {

    private ReportDataManagerFactoryV2() {
    }

    public static IReportDataManagerV2 getSumReportDataManager(FundPlanSystem system, SumPlanReport sumPlanReport,
                                                             List<Long> pageDimMemberIds, IFpmPageCacheService pageCacheService) {
        return getReportDataManager(system, sumPlanReport, pageDimMemberIds, pageCacheService);
    }

    public static IReportDataManagerV2 getReportDataManager(FundPlanSystem system, ReportDataSource report,
                                                          List<Long> pageDimMemberIds, IFpmPageCacheService pageCacheService) {
        ReportDataManagerV2 manager = new ReportDataManagerV2(system, report, pageDimMemberIds, ReportDataProcessExecutorFactory.TYPE_REPORT);
        if (pageCacheService != null) {
            manager.cache(pageCacheService);
        }
        return manager;
    }
}
