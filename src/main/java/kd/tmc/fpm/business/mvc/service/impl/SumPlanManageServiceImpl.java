/*
 * Loads a summary plan into a spreadsheet data manager and writes edited cells back. Both load
 * variants resolve the fund plan system, load the summary plan record through ISumPlanBizService
 * and build a manager over the record's first summary report. The V2 variant uses the page cache
 * service; the other uses explicit page dimension ids and a page id. On save, the cells are
 * reversed into ReportDataWrapper lists, both for the current report and for a reference plan
 * found through the report's reference period. Each non-empty list is written through
 * MutexAuxiliarySaveHelper. Cancelling amounts and counting are passed straight to the business
 * service.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanManageService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadAuxiliaryDataReceiver;
import kd.tmc.fpm.business.utils.MutexAuxiliarySaveHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class SumPlanManageServiceImpl implements ISumPlanManageService {
    private static Log logger = LogFactory.getLog(SumPlanManageServiceImpl.class);

    /**
     * Used only to load the FundPlanSystem at the start of both load methods.
     */
    private IDimensionRepository dimRepo;
    private ISumPlanBizService bizService;

    private IDimensionRepository dimensionRepository;

    private IAnalysisReportBizService analysisReportBizService;

    private IReportRepository reportRepository;

    private ISumPlanRepository sumPlanRepository;

    public SumPlanManageServiceImpl() {
        this.dimRepo = new DimensionRepository();
        this.bizService = new SumPlanBizServiceImpl();
        this.dimensionRepository = new DimensionRepository();
        this.analysisReportBizService = new AnalysisReportBizService();
        // The report repository comes from FpmServiceFactory, while the other collaborators are
        // constructed directly.
        this.reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        this.sumPlanRepository = new SumPlanRepository();

    }

    /***
     * 支持客户化页签加载
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long sumRecordId, Long systemId, SumPlanHeader sumPlanHeader, IFpmPageCacheService fpmPageCacheService) {
        // The try-with-resources closes the trace span on every return path, including the early
        // error return.
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanManageServiceImpl.class.getSimpleName())) {
            span.addTag("load sumPlanReport step1: load system");
            final FundPlanSystem system = dimRepo.loadSystem(systemId);

            span.addTag("load sumPlanReport step2: load SumPlanRecord");
            final FpmOperateResult<SumPlanRecord> load = bizService.load(sumRecordId, system, sumPlanHeader);
            // When the record load fails, its messages are returned as an error and no manager is
            // created.
            if (!load.isSuccess()) {
                return FpmOperateResult.error(load.getMessageList());
            }
            // Only the first summary report of the loaded record is used to build the manager.
            final SumPlanReport sumPlanReport = load.getData().getSumPlanReportList().get(0);
            span.addTag("load sumPlanReport step3: create manager");
            //页面及其上级客户化概念维度
            final IReportDataManagerV2 manager = ReportDataManagerFactoryV2.getSumReportDataManager(
                    system,
                    sumPlanReport,
                    sumPlanHeader.getPageDimMemberIds(),
                    fpmPageCacheService);
            // The manager is returned as the success payload; nothing is saved during loading.
            return FpmOperateResult.success(manager);
        }
    }


    /**
     * The older manager variant is built from the page dimension member ids and page id the caller
     * passes in. The factory result is cast to the concrete ReportDataManager.
     */
    @Override
    public FpmOperateResult<IReportDataManager> load(Long sumRecordId, Long systemId, List<Long> pageDimMemberIds, String pageId, SumPlanHeader sumPlanHeader) {
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanManageServiceImpl.class.getSimpleName())) {
            span.addTag("load sumPlanReport step1: load system");
            final FundPlanSystem system = dimRepo.loadSystem(systemId);

            span.addTag("load sumPlanReport step2: load SumPlanRecord");
            final FpmOperateResult<SumPlanRecord> load = bizService.load(sumRecordId, system, sumPlanHeader);
            if (!load.isSuccess()) {
                return FpmOperateResult.error(load.getMessageList());
            }
            final SumPlanReport sumPlanReport = load.getData().getSumPlanReportList().get(0);
            span.addTag("load sumPlanReport step3: create manager");
            //目前取第一个
            final ReportDataManager manager = (ReportDataManager) ReportDataManagerFactory.createDataManagerForFirstSumPlanReportByPageDim(system,
                    sumPlanReport, pageDimMemberIds, pageId);
            return FpmOperateResult.success(manager);
        }
    }

    /**
     * Saving runs in two passes over the same cell data source. One pass collects reference-plan
     * data and the other collects the current report's data. Each non-empty list is then saved,
     * the reference first.
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 manager, CellDataSource cellDataSource) {
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanManageServiceImpl.class.getSimpleName())) {
            span.addTag("saveSumReport step2： getSumPlanReports");
            span.addTag("saveSumReport step3： updateBillHead");

            final Long reportId = manager.getReportId();
            // The company, period and report-status members are requested because
            // getReferenceSumPlanRecord reads the report's company list and reference period.
            final List<Report> reports = reportRepository.loadSimpleReport(Collections.singleton(reportId), t -> {
                t.setNeedCompanyMember(true);
                t.setNeedPeriodMember(true);
                t.setNeedReportStatus(true);
            });
            // If the manager's report id matches no report, the method returns success with no
            // data and writes nothing.
            if (EmptyUtil.isEmpty(reports)) {
                return FpmOperateResult.success();
            }
            Report report = reports.get(0);

            // 获取参考数据方案
            SumPlanRecord referenceRecord = getReferenceSumPlanRecord(report);
            // Stays null unless a reference plan exists and the reverse pass yields at least one
            // wrapper for it.
            MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo referenceReportSaveInfo = null;
            // 参考数据方案参数集合
            List<ReportDataWrapper> referenceReportDataWrapperList = new LinkedList<>();

            if (referenceRecord != null && EmptyUtil.isNoEmpty(referenceRecord.getSumPlanReportList())) {
                Report referenceReport = referenceRecord.getSumPlanReportList().get(0);
                // The extra true passed to the receiver marks this pass as collecting data for the
                // reference report rather than the current one.
                manager.reverseDataToReportDataReceiver(cellDataSource, new SpreadAuxiliaryDataReceiver(referenceReport, referenceReportDataWrapperList, true));

                // 有参考数据方案的主体数据
                if (EmptyUtil.isNoEmpty(referenceReportDataWrapperList)) {
                    referenceReportSaveInfo = new MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo(referenceRecord.getId(), referenceReport, MutexAuxiliarySaveHelper.InputType.SUM_PLAN_CONTAINS_REFERENCE);
                }
            }

            // 普通汇总表数据中的参数集合
            final MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo saveInfo = new MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo(reportId, report, MutexAuxiliarySaveHelper.InputType.SUM_PLAN);
            List<ReportDataWrapper> reportDataWrapperList = new LinkedList<>();
            // The second pass fills the wrappers for the current report from the same cells.
            manager.reverseDataToReportDataReceiver(cellDataSource, new SpreadAuxiliaryDataReceiver(report, reportDataWrapperList));

            // Saved first, and only when both the save info and its wrapper list are present.
            if (Objects.nonNull(referenceReportSaveInfo) && EmptyUtil.isNoEmpty(referenceReportDataWrapperList)) {
                // 保存参考
                final MutexAuxiliarySaveHelper mutexAuxiliarySaveHelper = MutexAuxiliarySaveHelper.getInstance(referenceReportSaveInfo);
                mutexAuxiliarySaveHelper.saveOrUpdateAuxiliaryReportDataForFix(referenceReportDataWrapperList);
            }
            // An empty list for the current report skips its save; success is still returned.
            if (EmptyUtil.isNoEmpty(reportDataWrapperList)) {
                // 保存
                final MutexAuxiliarySaveHelper mutexAuxiliarySaveHelper = MutexAuxiliarySaveHelper.getInstance(saveInfo);
                mutexAuxiliarySaveHelper.saveOrUpdateAuxiliaryReportDataForFix(reportDataWrapperList);
            }

            // The same manager instance is returned, not a reloaded one.
            return FpmOperateResult.success(manager);
        }

    }

    /**
     * 获取参考数据方案
     * @param report 当前汇总表
     * @return 参考数据方案结果
     */
    private SumPlanRecord getReferenceSumPlanRecord(Report report) {
        //参考预算期间
        final PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        // Without a reference period there is no reference plan, so the save proceeds with the
        // current report only.
        if (EmptyUtil.isEmpty(referencePeriodMember)) {
            return null;
        }

        // The lookup uses the first company member of the report together with the reference
        // period id.
        final SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(report.getCompanyMemberList().get(0).getId(),
                referencePeriodMember.getId());
        if (EmptyUtil.isEmpty(sumPlanRecord)) {
            return null;
        }
        // The reference record's original report ids are loaded as simple reports with the same
        // member options as the main report.
        final List<Report> reports = reportRepository.loadSimpleReport(new HashSet<>(sumPlanRecord.getOriginalReportIdList()), t -> {
            t.setNeedCompanyMember(true);
            t.setNeedPeriodMember(true);
            t.setNeedReportStatus(true);
        });
        if (EmptyUtil.isEmpty(reports)) {
            return null;
        }
        // Only the first loaded report is kept; it is cast to SumPlanReport and becomes the
        // record's single report list.
        final SumPlanReport referenceReport = (SumPlanReport) reports.get(0);
        sumPlanRecord.setSumPlanReportList(Collections.singletonList(referenceReport));
        return sumPlanRecord;
    }

    /**
     * 内部调用撤回金额
     */
    @Override
    public FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumId) {
        // Delegates directly to the business service and returns its result unchanged.
        return bizService.innerCancelAmt(sumId);
    }

    /**
     * 统计汇总方案
     * @param sumRecordId 汇总方案id
     * @return 该汇总方案的统计结果
     */
    @Override
    public FpmOperateResult<SumPlanRecordCount> countSumPlan(Long sumRecordId) {
        // The count is always wrapped as a success; any failure surfaces only as an exception from
        // the business service.
        SumPlanRecordCount result = bizService.countSumPlan(sumRecordId);
        return FpmOperateResult.success(result);
    }
}
