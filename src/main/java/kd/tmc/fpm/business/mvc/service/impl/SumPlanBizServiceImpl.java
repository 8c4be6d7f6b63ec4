/*
 * Application service of summary plan records (fpm_reportplansum). A record belongs to one
 * summary org and period; its summary reports (plan type SUMPLAN) hold the sums of the reports
 * below it. The sub reports of a record are the main-table reports, plan reports and lower summary
 * reports, that were audited up ("reporting") and whose nearest summary org in the system's
 * summary config is the record's org. Summing goes through ISumPlanService, which skips reports
 * already summed, and is saved through SumPlanDataService, whose end batch (the last of a summary
 * pass, and the audit's) writes the statuses of the summary report and the record; bill statuses
 * alone are written with SQL on the report and record tables.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.interior.offset.InnerCancelInfo;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQResult;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateSumPlanAmtParamDTO;
import kd.tmc.fpm.business.mvc.service.interior.offset.IInternalOffsetService;
import kd.tmc.fpm.business.mvc.service.interior.offset.impl.InternalOffsetServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * 类功能描述 汇总方案领域服务实现
 */
public class SumPlanBizServiceImpl implements ISumPlanBizService {

    private static final Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);

    /**
     * Takes the bill status value and the report id, in that order.
     */
    private static final String REPORT_BILL_STATUS_UPDATE = "update t_fpm_report set fbillstatus = ? where fid = ?";
    private static final String RECORD_BILL_STATUS_UPDATE = "update t_fpm_reportplansum set fbillstatus = ? where fid = ?";
    /**
     * Copies the plan amount into the org plan amount and the report plan amount of every data row
     * of a report, and sets the effect flag; parameters are the flag and the report id.
     */
    private static final String REPORT_DATA_AUDIT_UPDATE = "update t_fpm_reportdatamain set forgplanamt=fplanamt,freportplanamt=fplanamt, feffectflag =? where fid=?";
    /**
     * Copies the precalculated real amount into the real amount for a report's data rows; its only
     * parameter is the report id.
     */
    private static final String REPORT_DATA_REAL_AMT_UPDATE = "update t_fpm_reportdatamain set frealamt=fprecalcrealamt where fid=?";

    private final ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private final IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
    private final IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private final ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);
    private final SumPlanDataService sumPlanDataService = FpmServiceFactory.getBizService(SumPlanDataService.class);
    private final IReportDataSaveService reportDataSaveService = FpmServiceFactory.getBizService(IReportDataSaveService.class);
    /**
     * Unlike the other services, the offset service is created directly instead of being taken
     * from the service factory.
     */
    private final IInternalOffsetService internalOffsetService = new InternalOffsetServiceImpl();

    @Override
    public SumPlanRecord load(Long id) {
        // A null id fails the assertion. A missing record comes back as null, and callers turn
        // that into an error message.
        FpmAssertUtil.isNotNull(id, "sum plan record id is null");
        return sumPlanRepository.loadSumPlanRecord(id);
    }

    @Override
    public FpmOperateResult<SumPlanRecord> load(Long id, FundPlanSystem planSystem, SumPlanHeader sumPlanHeader) {
        // Loads with reference-period data added.
        return loadRecord(id, sumPlanHeader, true);
    }

    @Override
    public FpmOperateResult<SumPlanRecord> loadWithOutReference(Long id, FundPlanSystem planSystem, SumPlanHeader sumPlanHeader) {
        return loadRecord(id, sumPlanHeader, false);
    }

    @Override
    public FpmOperateResult<SumPlanRecord> loadWithReport(Long id) {
        // Loads with reference-period data and no header.
        return loadRecord(id, null, true);
    }

    /**
     * Loads a record with its sum reports. It fails when the record is missing or has no sum
     * report, so a successful result always carries at least one sum report.
     */
    private FpmOperateResult<SumPlanRecord> loadRecord(Long id, SumPlanHeader sumPlanHeader, boolean withReference) {
        SumPlanRecord record = load(id);
        if (record == null) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总记录不存在或已删除。", "SumPlanBizServiceImpl_0", "tmc-fpm-business"));
        }
        getSumPlanReports(id, record, sumPlanHeader);
        if (EmptyUtil.isEmpty(record.getSumPlanReportList())) {
            return FpmOperateResult.error(ResManager.loadKDString("未查询到汇总记录的汇总编制表。", "SumPlanBizServiceImpl_1", "tmc-fpm-business"));
        }
        if (withReference) {
            addReferenceData(record);
        }
        return FpmOperateResult.success(record);
    }

    @Override
    public void getSumPlanReports(Long id, SumPlanRecord sumPlanRecord, SumPlanHeader analysisHeader) {
        // The record's sum report list is replaced by a fresh load each time this is called.
        sumPlanRecord.setSumPlanReportList(loadSumReports(sumPlanRecord));
    }

    /**
     * 参考期间数据：汇总表有参考期间时，加入同一汇总组织参考期间汇总表的数据
     */
    private void addReferenceData(SumPlanRecord record) {
        // For example, a sum report with reference period R gets, appended to its own data rows,
        // the rows of the first report of the same org's record for R whose template copy id
        // equals its own; two null copy ids also count as equal.
        for (SumPlanReport sumReport : record.getSumPlanReportList()) {
            PeriodMember referencePeriod = sumReport.getReferencePeriodMember();
            if (referencePeriod == null) {
                continue;
            }
            // A missing reference record, or no report with an equal template copy id, leaves the
            // report's data unchanged.
            SumPlanRecord referenceRecord = sumPlanRepository.loadSumPlanRecord(record.getOrgId(), referencePeriod.getId());
            if (referenceRecord == null) {
                continue;
            }
            List<SumPlanReport> referenceReports = loadSumReports(referenceRecord);
            Long templateId = sumReport.getTemplate() == null ? null : sumReport.getTemplate().getCopyId();
            referenceReports.stream()
                    .filter(r -> Objects.equals(templateId, r.getTemplate() == null ? null : r.getTemplate().getCopyId()))
                    .findFirst().ifPresent(r -> sumReport.getReportDataList().addAll(r.getReportDataList()));
        }
    }

    @Override
    public FpmOperateResult<Void> save(SumPlanRecord sumPlanRecord) {
        FpmAssertUtil.isNotNull(sumPlanRecord, "sum plan record is null");
        // The record and all report data are saved in one transaction. The first failing report
        // marks it for rollback and returns that report's messages, so no partial save is kept.
        try (TXHandle tx = TX.required()) {
            try {
                sumPlanRepository.saveSumPlanRecord(Collections.singletonList(sumPlanRecord));
                for (SumPlanReport sumReport : sumPlanRecord.getSumPlanReportList()) {
                    FpmOperateResult<Boolean> result = reportDataSaveService.saveReportData(sumReport);
                    if (!result.isSuccess()) {
                        tx.markRollback();
                        return FpmOperateResult.error(result.getMessageList());
                    }
                }
                return FpmOperateResult.success();
            } catch (Exception e) {
                logger.error("汇总记录保存失败", e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * 审核：汇总表生效（无上级汇总组织）或上报到上级汇总组织的汇总表
     */
    @Override
    public FpmOperateResult<Void> audit(Long id, FundPlanSystem planSystem) {
        // Loads without reference data so reference rows are not written back with the sum
        // reports.
        FpmOperateResult<SumPlanRecord> loadResult = loadRecord(id, null, false);
        if (!loadResult.isSuccess()) {
            return FpmOperateResult.error(loadResult.getMessageList());
        }
        SumPlanRecord record = loadResult.getData();
        FundPlanSystem system = planSystem != null ? planSystem : dimensionRepository.loadSystem(record.getSystemId());
        SumPlanParamConfig config = sumPlanRepository.loadSumConfigBySystem(record.getSystemId(), record.getReportPeriodTypeId());
        // The nearest summary org above this record's org in the system's summary config decides
        // the outcome. Without one the sum reports take effect (ENABLE); with one they are
        // reported upward (REPORTING).
        Long parentSumOrgId = SumPlanRelationHelper.getParentSumOrgId(record.getOrgId(), config);
        ReportStatus status = parentSumOrgId == null ? ReportStatus.ENABLE : ReportStatus.REPORTING;
        List<Long> sumReportIds = record.getSumPlanReportList().stream().map(Report::getId).collect(Collectors.toList());
        try (TXHandle tx = TX.required()) {
            try {
                // The plan amounts are copied in both cases, and the effect flag is "1" only when
                // the reports take effect, or "0" when they are reported upward.
                execute(REPORT_DATA_AUDIT_UPDATE, sumReportIds, rid -> new Object[]{status == ReportStatus.ENABLE ? "1" : "0", rid});
                if (status == ReportStatus.ENABLE) {
                    // Real amounts are copied only for reports that take effect.
                    execute(REPORT_DATA_REAL_AMT_UPDATE, sumReportIds, rid -> new Object[]{rid});
                } else {
                    // With no parent record for the same period, nothing is summed upward, but
                    // statuses are still written below.
                    SumPlanRecord parentRecord = sumPlanRepository.loadSumPlanRecord(parentSumOrgId, record.getReportPeriodId());
                    List<SumPlanReport> parentReports = parentRecord == null ? new ArrayList<>(0) : loadSumReports(parentRecord);
                    for (SumPlanReport parentReport : parentReports) {
                        // The record's sum reports are reloaded for each parent report and passed
                        // in a new list. Each parent report's result is saved under the parent
                        // record before the next one is summed.
                        FpmOperateResult<SumPlanUpdateInfo> sumResult = sumPlanService.sumPlanReportUpper(
                                new ArrayList<>(loadSumReports(record)), parentReport, system);
                        if (!sumResult.isSuccess()) {
                            tx.markRollback();
                            return FpmOperateResult.error(sumResult.getMessageList());
                        }
                        sumResult.getData().setSumPlanRecord(parentRecord);
                        sumPlanDataService.batchSaveSumPlanUpdateInfo(sumResult.getData());
                    }
                }
                // 汇总表及汇总记录的状态由各汇总表的结束批次写入
                record.setReportStatus(status);
                // Each sum report gets its own end batch carrying the record, so the statuses of
                // report and record are written by the data service and not by SQL here.
                for (SumPlanReport sumReport : record.getSumPlanReportList()) {
                    sumReport.setReportStatus(status);
                    sumReport.setProcessStatus(ReportProcessStatus.AUDIT);
                    SumPlanUpdateInfo statusInfo = new SumPlanUpdateInfo(sumReport);
                    statusInfo.setSumPlanRecord(record);
                    statusInfo.setEnd(true);
                    sumPlanDataService.batchSaveSumPlanUpdateInfo(statusInfo);
                }
                // Only the record's bill status is set here; the sum reports' bill status goes
                // through their end batches above.
                execute(RECORD_BILL_STATUS_UPDATE, Collections.singletonList(id), rid -> new Object[]{ReportProcessStatus.AUDIT.getValue(), rid});
                return FpmOperateResult.success();
            } catch (Exception e) {
                logger.error("汇总记录审核失败", e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    @Override
    public FpmOperateResult<Void> unSubmit(Long id) {
        // Only the bill status goes back to SAVE, and plan statuses are not changed.
        return changeBillStatus(id, ReportProcessStatus.SAVE);
    }

    @Override
    public FpmOperateResult<Void> unAudit(Long id, FundPlanSystem planSystem) {
        // Uses the same path as unSubmit, so bill statuses go back to SAVE while plan statuses and
        // amounts stay as they are.
        return changeBillStatus(id, ReportProcessStatus.SAVE);
    }

    /** 只改汇总记录及其汇总表的单据状态，计划状态不变 */
    private FpmOperateResult<Void> changeBillStatus(Long id, ReportProcessStatus billStatus) {
        SumPlanRecord record = load(id);
        if (record == null) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总记录不存在或已删除。", "SumPlanBizServiceImpl_0", "tmc-fpm-business"));
        }
        // Report ids come from the record's id lists, or from a table query when both lists are
        // empty.
        List<Long> sumReportIds = loadSumReportIds(record);
        // Report bill statuses are written before the record's, each as one batch; an empty id
        // list runs no SQL.
        execute(REPORT_BILL_STATUS_UPDATE, sumReportIds, rid -> new Object[]{billStatus.getValue(), rid});
        execute(RECORD_BILL_STATUS_UPDATE, Collections.singletonList(id), rid -> new Object[]{billStatus.getValue(), rid});
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult<SumPlanRecord> innerCancelAmt(SumPlanRecord sumPlanRecord, FundPlanSystem planSystem) {
        // When no system is passed in, the record's system is loaded.
        FpmAssertUtil.isNotNull(sumPlanRecord, "sum plan record is null");
        FundPlanSystem system = planSystem != null ? planSystem : dimensionRepository.loadSystem(sumPlanRecord.getSystemId());
        // Offset calculation, writing of offset amounts and the record save share one transaction,
        // so a failure in any of them rolls back the amounts already written.
        try (TXHandle tx = TX.required()) {
            try {
                FpmOperateResult<List<InternalOffsetQResult>> offsetResult = internalOffsetService.calculateInternalOffset(sumPlanRecord, system);
                if (!offsetResult.isSuccess()) {
                    tx.markRollback();
                    return FpmOperateResult.error(offsetResult.getMessageList());
                }
                FpmOperateResult<Void> genResult = writeOffsetAmt(sumPlanRecord, system, offsetResult.getData());
                if (!genResult.isSuccess()) {
                    tx.markRollback();
                    return FpmOperateResult.error(genResult.getMessageList());
                }
                // The record is saved with its inner-cancel flag only after every sum report's
                // offsets were written.
                sumPlanRecord.setInnerCancel(true);
                sumPlanRepository.saveSumPlanRecord(Collections.singletonList(sumPlanRecord));
                return FpmOperateResult.success(sumPlanRecord);
            } catch (Exception e) {
                logger.error("汇总记录内部抵消失败", e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    @Override
    @Deprecated
    public FpmOperateResult<SumPlanRecord> innerCancelAmt(Long id) {
        SumPlanRecord record = load(id);
        if (record == null) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总记录不存在或已删除。", "SumPlanBizServiceImpl_0", "tmc-fpm-business"));
        }
        // Loads the record and its system, then takes the same path as the two-argument form.
        return innerCancelAmt(record, dimensionRepository.loadSystem(record.getSystemId()));
    }

    @Override
    public FpmOperateResult<Void> sumReportSumAllData(Long id) {
        // Loads without reference data so only this record's own rows are summed.
        FpmOperateResult<SumPlanRecord> loadResult = loadRecord(id, null, false);
        if (!loadResult.isSuccess()) {
            return FpmOperateResult.error(loadResult.getMessageList());
        }
        SumPlanRecord record = loadResult.getData();
        FundPlanSystem system = dimensionRepository.loadSystem(record.getSystemId());
        // The record's own sum reports are excluded so a record is never summed into itself.
        List<Report> subReports = loadSubReports(record, record.getSumPlanReportList().stream().map(Report::getId).collect(Collectors.toSet()));
        if (subReports.isEmpty()) {
            // With no sub reports it succeeds without writing anything.
            return FpmOperateResult.success();
        }
        return sumUpper(record, subReports, system, false);
    }

    /**
     * 下级报表汇总到汇总记录的各汇总表并保存；重算时各汇总表的汇总行按其已汇总的报表重建。
     * 最后一张汇总表的保存结束本次汇总
     */
    private FpmOperateResult<Void> sumUpper(SumPlanRecord record, List<Report> subReports, FundPlanSystem system, boolean recalculate) {
        try (TXHandle tx = TX.required()) {
            try {
                // loadRecord guarantees this list is not empty for every caller in this class.
                List<SumPlanReport> sumReports = record.getSumPlanReportList();
                for (SumPlanReport sumReport : sumReports) {
                    // When recalculating, each sum report is rebuilt only from the sub reports
                    // already summed into it. Otherwise all sub reports are passed, and the sum
                    // service skips reports already summed.
                    FpmOperateResult<SumPlanUpdateInfo> result = recalculate
                            ? sumPlanService.reSumPlanReportUpper(summedReports(sumReport, subReports), sumReport, system)
                            : sumPlanService.sumPlanReportUpper(subReports, sumReport, system);
                    if (!result.isSuccess()) {
                        tx.markRollback();
                        return FpmOperateResult.error(result.getMessageList());
                    }
                    result.getData().setSumPlanRecord(record);
                    result.getData().setRecalculate(recalculate);
                    // The end flag is set by reference on the last sum report only. For example,
                    // with three sum reports only the third save ends the pass.
                    result.getData().setEnd(sumReport == sumReports.get(sumReports.size() - 1));
                    sumPlanDataService.batchSaveSumPlanUpdateInfo(result.getData());
                }
                return FpmOperateResult.success();
            } catch (Exception e) {
                logger.error("汇总记录汇总失败", e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /** 已汇总到该汇总表的报表 */
    private static List<Report> summedReports(SumPlanReport sumReport, List<Report> reports) {
        // Keeps only the sub reports whose sum record on this sum report has SUMMED status,
        // matched by report id.
        Set<Long> ids = sumReport.getSunReportSumRecordList().stream().filter(r -> r.getSumStatus() == SumPlanReport.SumStatus.SUMMED)
                .map(SumPlanReport.SunReportSumRecord::getSunReportId).collect(Collectors.toSet());
        return reports.stream().filter(r -> ids.contains(r.getId())).collect(Collectors.toList());
    }

    /**
     * 统计：下级组织（非汇总审核节点）的主表计划编制表数量，已提交或已审核的为已填报
     */
    @Override
    public SumPlanRecordCount countSumPlan(Long id) {
        // A missing record fails the assertion instead of returning an error result.
        SumPlanRecord record = load(id);
        FpmAssertUtil.isNotNull(record, "sum plan record is null");
        SumPlanRecordCount count = new SumPlanRecordCount();
        count.setSumPlanRecordId(id);
        SumPlanParamConfig config = sumPlanRepository.loadSumConfigBySystem(record.getSystemId(), record.getReportPeriodTypeId());
        // Takes the config entries for the record's org, flattens all their children, drops
        // summary audit nodes and removes duplicate org ids. With no config or no such children,
        // the count returns with only the record id set.
        List<Long> subOrgIds = config == null ? new ArrayList<>(0) : config.getConfigInfoList().stream()
                .filter(info -> Objects.equals(record.getOrgId(), info.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getAllChildren).filter(Objects::nonNull).flatMap(List::stream)
                .filter(info -> !info.isSumAuditNode())
                .map(SumPlanParamConfigInfo::getOrgMemberId).distinct().collect(Collectors.toList());
        if (subOrgIds.isEmpty()) {
            return count;
        }
        ReportQDTO qdto = new ReportQDTO();
        qdto.setBodySysId(record.getSystemId());
        qdto.setReportPeriodId(record.getReportPeriodId());
        qdto.setReportOrgIdList(subOrgIds);
        qdto.setReportPlanType(ReportPlanType.REPORTPLAN);
        List<Report> reports = reportRepository.loadSimpleReport(qdto, t -> {
            t.setNeedTemplate(true);
            t.setNeedReportStatus(true);
        }).stream().filter(r -> r.getTemplate() == null || r.getTemplate().isMainTable()).collect(Collectors.toList());
        // For example, five main-table reports of which three are submitted or audited give 5 sub
        // plans, 3 reported and 2 not reported.
        int reported = (int) reports.stream().filter(r -> r.getProcessStatus() == ReportProcessStatus.SUBMIT
                || r.getProcessStatus() == ReportProcessStatus.AUDIT).count();
        count.setSubPlanNum(reports.size());
        count.setReportedPlanNum(reported);
        count.setUnReportedPlanNum(reports.size() - reported);
        return count;
    }

    @Override
    public FpmOperateResult<Void> genSumOrgOffsetAmt(Long id) {
        SumPlanRecord record = load(id);
        if (record == null) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总记录不存在或已删除。", "SumPlanBizServiceImpl_0", "tmc-fpm-business"));
        }
        FundPlanSystem system = dimensionRepository.loadSystem(record.getSystemId());
        // Uses the stored offset data for the record instead of calculating it again, and runs in
        // no transaction of its own.
        return writeOffsetAmt(record, system, internalOffsetService.loadInternalOffsetData(id, system));
    }

    /**
     * 抵消金额写到汇总表分录：各分录的抵消金额先清零，每条抵消数据（组织换为汇总组织）加到维度值一致的第一条分录上
     */
    private FpmOperateResult<Void> writeOffsetAmt(SumPlanRecord record, FundPlanSystem system, List<InternalOffsetQResult> offsetDataList) {
        // Sum reports are loaded when the record arrives without them, as it does from load(id).
        if (EmptyUtil.isEmpty(record.getSumPlanReportList())) {
            getSumPlanReports(record.getId(), record, null);
        }
        for (SumPlanReport sumReport : record.getSumPlanReportList()) {
            // Auxiliary-info rows take no part in matching and are never reset.
            List<ReportData> rows = sumReport.getReportDataList().stream().filter(rd -> !rd.isAuxiliaryInfo()).collect(Collectors.toList());
            // Sums are keyed by row identity, so two distinct rows that compare equal still get
            // separate totals.
            Map<ReportData, BigDecimal> offsetMap = new IdentityHashMap<>(16);
            // A null offset list counts as empty, which resets every row's offset amount to zero.
            for (InternalOffsetQResult offsetData : CommonUtils.getOrDefault(offsetDataList, new ArrayList<InternalOffsetQResult>(0))) {
                // The offset's org value is replaced by the record's org so it can match the
                // summary report's rows, which carry the summary org.
                Map<Long, Object> offsetDims = dimValMap(offsetData.getDimList(), offsetData.getDimValList(), record.getOrgId());
                // Only the first matching row receives the amount; later rows that also match get
                // none from this offset record.
                ReportData target = rows.stream().filter(rd -> matches(dimValMap(rd.getDimList(), rd.getDimValList(), null), offsetDims))
                        .findFirst().orElse(null);
                if (target == null) {
                    continue;
                }
                for (InnerCancelInfo info : offsetData.getInnerCancelInfoList()) {
                    // Only cancel entries booked to this record's summary org are added.
                    if (!Objects.equals(info.getSumOrgMemberId(), record.getOrgId())) {
                        continue;
                    }
                    // The amount is converted from the entry's amount unit to the target row's
                    // unit before it is added up.
                    BigDecimal amt = AmountCurrencyRateHelper.convertAmt(CommonUtils.getValueIfNull(info.getOffsetAmt()),
                            AmountUnit.convert(info.getAmountUnit()), AmountUnit.convert(target.getAmountUnit()));
                    offsetMap.merge(target, amt, BigDecimal::add);
                }
            }
            List<ReportData> changed = new ArrayList<>(16);
            for (ReportData row : rows) {
                BigDecimal newAmt = offsetMap.getOrDefault(row, BigDecimal.ZERO);
                // compareTo is used so that values differing only in scale, such as 1.0 and 1.00,
                // are not counted as a change. A row with a null offset amount is always
                // rewritten.
                if (row.getOffsetAmt() == null || row.getOffsetAmt().compareTo(newAmt) != 0) {
                    row.setOffsetAmt(newAmt);
                    row.setDirty(Boolean.TRUE);
                    changed.add(row);
                }
            }
            if (!changed.isEmpty()) {
                // Only changed rows are saved. A failure returns at once, leaving later sum
                // reports untouched; the transaction is rolled back only when the caller holds
                // one.
                FpmOperateResult<Boolean> saveResult = reportDataSaveService.saveReportData(changed, system.getId());
                if (!saveResult.isSuccess()) {
                    return FpmOperateResult.error(saveResult.getMessageList());
                }
            }
            logger.info("汇总表{}抵消金额更新{}条", sumReport.getId(), changed.size());
        }
        return FpmOperateResult.success();
    }

    /** 汇总表的每个维度在抵消数据中都有且相等，或抵消数据没有该维度 */
    private static boolean matches(Map<Long, Object> rowDims, Map<Long, Object> offsetDims) {
        // A row without dimension values never matches.
        if (rowDims.isEmpty()) {
            return false;
        }
        // Dimensions the offset data lacks are not compared. For example, a row on {org A, subject
        // S, project X} matches offset data {org A, subject S}; only a differing value on a shared
        // dimension rejects the row.
        for (Map.Entry<Long, Object> entry : rowDims.entrySet()) {
            if (offsetDims.containsKey(entry.getKey()) && !Objects.equals(offsetDims.get(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** 维度id -> 维度值（数值统一为Long），replaceOrgId不为空时组织维度取该值 */
    private static Map<Long, Object> dimValMap(List<TemplateDim> dims, List<Object> vals, Long replaceOrgId) {
        Map<Long, Object> map = new HashMap<>(16);
        if (dims == null || vals == null) {
            return map;
        }
        // Pairs dimensions with values by index up to the shorter list. Null dimensions and metric
        // dimensions are skipped.
        for (int i = 0; i < dims.size() && i < vals.size(); i++) {
            TemplateDim dim = dims.get(i);
            if (dim == null || dim.getDimType() == DimensionType.METRIC) {
                continue;
            }
            Object val = replaceOrgId != null && dim.getDimType() == DimensionType.ORG ? replaceOrgId : vals.get(i);
            // Numbers are turned into Long so that an Integer 5 and a Long 5 compare as equal in
            // matches.
            map.put(dim.getDimensionId(), val instanceof Number ? (Object) ((Number) val).longValue() : val);
        }
        return map;
    }

    @Override
    public FpmOperateResult<Report> loadSumPlanAnalysisReport(FundPlanSystem planSystem, ReportTemplate template, AnalysisHeader analysisHeader) {
        return loadAnalysisReport(planSystem, template, analysisHeader, false);
    }

    @Override
    public FpmOperateResult<Report> loadSumPlanDetailAnalysisReport(FundPlanSystem planSystem, ReportTemplate template, AnalysisHeader analysisHeader) {
        return loadAnalysisReport(planSystem, template, analysisHeader, true);
    }

    private FpmOperateResult<Report> loadAnalysisReport(FundPlanSystem planSystem, ReportTemplate template, AnalysisHeader analysisHeader, boolean detail) {
        // The passed header is changed in place: it gets the template id, and the detail flag when
        // a detail report is asked for.
        FpmAssertUtil.isNotNull(analysisHeader, "analysis header is null");
        if (template != null) {
            analysisHeader.setAnalysisTemplateId(template.getId());
        }
        if (detail) {
            analysisHeader.setContainDetailReportType(true);
        }
        // The analysis report is returned as a Report. On failure only its messages are passed on.
        FpmOperateResult<AnalysisReport> result = FpmServiceFactory.getBizService(IAnalysisReportBizService.class)
                .loadAnalysisReport(analysisHeader, planSystem);
        if (!result.isSuccess()) {
            return FpmOperateResult.error(result.getMessageList());
        }
        return FpmOperateResult.success(result.getData());
    }

    /**
     * 按汇总记录重算：已汇总的下级报表重算其计划金额后，各汇总表的汇总行按其已汇总的报表重建
     */
    @Override
    public FpmOperateResult<Void> recalculateSumPlanAmt(RecalculateSumPlanAmtParamDTO recalculateSumPlanAmtParamDTO) {
        FpmAssertUtil.isNotNull(recalculateSumPlanAmtParamDTO, "param is null");
        IReportBizService reportBizService = FpmServiceFactory.getBizService(IReportBizService.class);
        List<String> errors = new ArrayList<>(0);
        // Records are handled one by one; a failing record adds its messages and the loop goes on
        // with the next, so the result lists every error.
        for (Long recordId : CommonUtils.getOrDefault(recalculateSumPlanAmtParamDTO.getSumPlanRecordIds(), new ArrayList<Long>(0))) {
            FpmOperateResult<SumPlanRecord> loadResult = loadRecord(recordId, null, false);
            if (!loadResult.isSuccess()) {
                errors.addAll(loadResult.getMessageList());
                continue;
            }
            SumPlanRecord record = loadResult.getData();
            Long systemId = recalculateSumPlanAmtParamDTO.getSystemId() != null ? recalculateSumPlanAmtParamDTO.getSystemId() : record.getSystemId();
            FundPlanSystem system = dimensionRepository.loadSystem(systemId);
            // Sub report ids summed into any of the record's sum reports, with duplicates removed
            // in first-seen order.
            Set<Long> summedIds = record.getSumPlanReportList().stream().flatMap(r -> r.getSunReportSumRecordList().stream())
                    .filter(r -> r.getSumStatus() == SumPlanReport.SumStatus.SUMMED)
                    .map(SumPlanReport.SunReportSumRecord::getSunReportId).collect(Collectors.toCollection(LinkedHashSet::new));
            if (summedIds.isEmpty()) {
                continue;
            }
            List<Report> summed = reportRepository.loadReportWithAllDimension(summedIds);
            RecalculateReportPlanAmtParamDTO reportParam = new RecalculateReportPlanAmtParamDTO();
            reportParam.setSystemId(systemId);
            // Only non-summary sub reports have their plan amounts recalculated here; lower
            // summary reports are passed on as they are.
            reportParam.setReportIds(summed.stream().filter(r -> r.getReportPlanType() != ReportPlanType.SUMPLAN)
                    .map(Report::getId).collect(Collectors.toList()));
            if (!reportParam.getReportIds().isEmpty()) {
                reportBizService.recalculateReportPlanAmt(reportParam);
            }
            // The sub reports are loaded again after recalculation so the rebuild sums the new
            // plan amounts and not the copies loaded before it.
            FpmOperateResult<Void> sum = sumUpper(record, reportRepository.loadReportWithAllDimension(summedIds), system, true);
            if (!sum.isSuccess()) {
                errors.addAll(sum.getMessageList());
            }
        }
        return errors.isEmpty() ? FpmOperateResult.success() : FpmOperateResult.error(errors);
    }

    /** 汇总记录的汇总编制表（含数据） */
    private List<SumPlanReport> loadSumReports(SumPlanRecord record) {
        // Original and sum report ids are merged with duplicates removed; only when both lists are
        // empty are the reports found by system, org, period and SUMPLAN type.
        Set<Long> ids = new LinkedHashSet<>(CommonUtils.getOrDefault(record.getOriginalReportIdList(), new ArrayList<Long>(0)));
        ids.addAll(CommonUtils.getOrDefault(record.getSumPlanReportIdList(), new ArrayList<Long>(0)));
        List<Report> reports = ids.isEmpty() ? reportRepository.loadReportWithAllDimensionByParam(sumReportQuery(record))
                : reportRepository.loadReportWithAllDimension(ids);
        // Loaded reports that are not summary reports are dropped.
        return reports.stream().filter(r -> r instanceof SumPlanReport).map(r -> (SumPlanReport) r).collect(Collectors.toList());
    }

    private List<Long> loadSumReportIds(SumPlanRecord record) {
        Set<Long> ids = new LinkedHashSet<>(CommonUtils.getOrDefault(record.getOriginalReportIdList(), new ArrayList<Long>(0)));
        ids.addAll(CommonUtils.getOrDefault(record.getSumPlanReportIdList(), new ArrayList<Long>(0)));
        if (ids.isEmpty()) {
            // Same fallback as in loadSumReports, but reading only the ids straight from the
            // report table.
            QueryServiceHelper.query("fpm_report", "id", new QFilter[]{new QFilter("bodysys", "=", record.getSystemId()),
                    new QFilter("reportorg", "=", record.getOrgId()), new QFilter("reportperiod", "=", record.getReportPeriodId()),
                    new QFilter("reportplantype", "=", ReportPlanType.SUMPLAN.getNumber())})
                    .stream().map((DynamicObject dy) -> dy.getLong("id")).forEach(ids::add);
        }
        return new ArrayList<>(ids);
    }

    private ReportQDTO sumReportQuery(SumPlanRecord record) {
        ReportQDTO qdto = new ReportQDTO();
        qdto.setBodySysId(record.getSystemId());
        qdto.setReportOrgId(record.getOrgId());
        qdto.setReportPeriodId(record.getReportPeriodId());
        qdto.setReportPlanType(ReportPlanType.SUMPLAN);
        return qdto;
    }

    /**
     * 汇总记录的下级报表：本期已上报的主表（计划编制表及下级汇总表），其最近的上级汇总组织为汇总记录的组织
     */
    private List<Report> loadSubReports(SumPlanRecord record, Set<Long> excludeIds) {
        // Without a summary config there are no sub reports.
        SumPlanParamConfig config = sumPlanRepository.loadSumConfigBySystem(record.getSystemId(), record.getReportPeriodTypeId());
        if (config == null) {
            return new ArrayList<>(0);
        }
        ReportQDTO qdto = new ReportQDTO();
        qdto.setBodySysId(record.getSystemId());
        qdto.setReportPeriodId(record.getReportPeriodId());
        // For example, a REPORTING main-table report of company C is a sub report when C's nearest
        // summary org in the config is the record's org. Reports with no company member, or in
        // another status, are dropped, and only the first company member is looked at.
        Set<Long> subIds = reportRepository.loadSimpleReport(qdto, t -> {
            t.setNeedTemplate(true);
            t.setNeedCompanyMember(true);
            t.setNeedReportStatus(true);
        }).stream()
                .filter(r -> !excludeIds.contains(r.getId()))
                .filter(r -> r.getReportStatus() == ReportStatus.REPORTING)
                .filter(r -> r.getTemplate() == null || r.getTemplate().isMainTable())
                .filter(r -> EmptyUtil.isNoEmpty(r.getCompanyMemberList())
                        && Objects.equals(record.getOrgId(), SumPlanRelationHelper.getParentSumOrgId(r.getCompanyMemberList().get(0).getId(), config)))
                .map(Report::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        // Only the ids that pass are loaded again with all dimensions.
        return subIds.isEmpty() ? new ArrayList<>(0) : reportRepository.loadReportWithAllDimension(subIds);
    }

    /**
     * Builds one SQL parameter array for an id, in the order of the statement's placeholders.
     */
    private interface ParamBuilder {
        Object[] build(Long id);
    }

    private static void execute(String sql, List<Long> ids, ParamBuilder builder) {
        // An empty or null id list runs no SQL.
        if (EmptyUtil.isEmpty(ids)) {
            return;
        }
        List<Object[]> params = new LinkedList<>();
        ids.forEach(id -> params.add(builder.build(id)));
        // All ids go in one batch on the TMC route.
        DB.executeBatch(DBRouteConst.TMC, sql, params);
    }
}
