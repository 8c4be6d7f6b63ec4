/*
 * Summary plan service: adds the data of audited lower-level plan reports into the upper summary
 * plan report at the summary's coordinates, withdraws it on unaudit, or re-sums it after an
 * adjustment. A sum record per lower report keeps it from being added twice or withdrawn when not
 * added; the changes come back as a SumPlanUpdateInfo for saving.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 汇总编制服务：下级编制表审核时其数据按汇总编制表的维度累加到汇总编制表，反审核时扣回；
 * 每张下级编制表的汇总状态记在汇总记录中，已汇总的不重复累加，未汇总的不扣回
 */
public class SumPlanService implements ISumPlanService {

    /**
     * Both public entry points and the re-sum path run through process. It indexes the summary
     * report's non-auxiliary rows by their key-dimension coordinates, maps each lower row onto
     * those coordinates with mapMembers, and adds or subtracts its amounts through
     * ReportService.addAmount. The summary report's rows and its sum record list are changed in
     * memory. The returned SumPlanUpdateInfo lists which rows, records and source entries are new
     * and which changed, so the caller must save it for the changes to persist.
     */
    private static final Log logger = LogFactory.getLog(SumPlanService.class);

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> reportList, SumPlanReport sumPlanReport, FundPlanSystem system) {
        // Passing true makes process add only the reports whose record is not SUMMED, and record
        // source entries for every row it places.
        return process(reportList, sumPlanReport, system, true);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> cancelSumPlanReportUpper(List<Report> reportList, SumPlanReport sumPlanReport, FundPlanSystem system) {
        // Passing false makes process subtract only the reports whose record is SUMMED; a lower
        // row with no matching summary row is skipped, not created.
        return process(reportList, sumPlanReport, system, false);
    }

    /**
     * 原汇总额为各已汇总编制表汇总时的数据之和：汇总行先清零，再按已汇总编制表的现有数据累加
     */
    @Override
    public FpmOperateResult<SumPlanUpdateInfo> reSumPlanReportUpper(List<Report> summedReportList, SumPlanReport sumPlanReport, FundPlanSystem system) {
        // Each non-auxiliary row is zeroed by adding its own negated copy, so a planAmt of 500
        // gets -500 added before the summed reports are added back.
        List<ReportData> cleared = new ArrayList<>(sumPlanReport.getReportDataList().size());
        for (ReportData rd : sumPlanReport.getReportDataList()) {
            if (!rd.isAuxiliaryInfo()) {
                ReportService.addAmount(rd, negate(rd));
                cleared.add(rd);
            }
        }
        Set<Long> summedIds = new HashSet<>(summedReportList.size());
        summedReportList.forEach(r -> summedIds.add(r.getId()));
        // Setting these records to CANCELED makes summed differ from upper inside process, so
        // these reports are not skipped and their current data is added again; records of reports
        // not in the list keep their status.
        sumPlanReport.getSunReportSumRecordList().stream().filter(r -> summedIds.contains(r.getSunReportId()))
                .forEach(r -> r.setSumStatus(SumPlanReport.SumStatus.CANCELED));
        FpmOperateResult<SumPlanUpdateInfo> result = process(summedReportList, sumPlanReport, system, true);
        if (result.isSuccess()) {
            SumPlanUpdateInfo updateInfo = result.getData();
            // Cleared rows that no summed report touched again are still saved as updates so their
            // zeroed amounts persist; isExists keeps a row that process already listed from being
            // listed twice.
            cleared.stream().filter(rd -> !updateInfo.isExists(rd.getId())).forEach(rd -> {
                rd.setDirty(Boolean.TRUE);
                updateInfo.addUpdateReportData(rd);
            });
            // 已汇总行的来源记录已存在
            updateInfo.getSaveSourceIdEntryDataSet().removeIf(e -> cleared.stream().anyMatch(rd -> Objects.equals(rd.getId(), e.getReportDataId())
                    && rd.getSourceIdList() != null && rd.getSourceIdList().contains(e.getSourceDocId())));
        }
        return result;
    }

    /**
     * upper chooses the direction: true adds and records source entries, false subtracts. It
     * returns an error only when the summary report or its template is missing; otherwise it
     * succeeds even if every report was skipped, in which case the update info holds no changes.
     */
    private FpmOperateResult<SumPlanUpdateInfo> process(List<Report> reportList, SumPlanReport sumPlanReport, FundPlanSystem system, boolean upper) {
        if (sumPlanReport == null || sumPlanReport.getTemplate() == null) {
            return FpmOperateResult.error(ResManager.loadKDString("未查询到上级汇总编制表。", "SumPlanService_0", "tmc-fpm-business"));
        }
        ReportTemplate sumTpl = sumPlanReport.getTemplate();
        List<TemplateDim> dims = ReportService.listKeyDims(sumTpl);
        List<Long> dimIds = new ArrayList<>(dims.size());
        dims.forEach(d -> dimIds.add(d.getDimensionId()));
        Long planMetricId = ReportService.getPlanMetricId(system);
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        // putIfAbsent keeps the first row when two rows share the same coordinates, so later
        // duplicates are never targeted.
        Map<DimensionInfoBean, ReportData> sumIndex = new HashMap<>(sumPlanReport.getReportDataList().size());
        for (ReportData rd : sumPlanReport.getReportDataList()) {
            if (!rd.isAuxiliaryInfo()) {
                sumIndex.putIfAbsent(DimensionInfoHelper.getDimensionInfoBean(rd, sumTpl), rd);
            }
        }
        SumPlanUpdateInfo updateInfo = new SumPlanUpdateInfo(sumPlanReport);
        int changed = 0;
        for (Report report : reportList) {
            // Only the first record for a lower report id counts, and having no record counts as
            // not summed.
            SumPlanReport.SunReportSumRecord record = sumPlanReport.getSunReportSumRecordList().stream()
                    .filter(r -> Objects.equals(r.getSunReportId(), report.getId())).findFirst().orElse(null);
            // Example: on withdrawal (upper false), a report with no record gives summed false,
            // which equals upper, so it is skipped.
            boolean summed = record != null && record.getSumStatus() == SumPlanReport.SumStatus.SUMMED;
            // 已汇总的不重复汇总，未汇总的无需撤回
            if (summed == upper) {
                logger.info("sumPlan: report {} skipped, summed={}, upper={}", report.getId(), summed, upper);
                continue;
            }
            for (ReportData subRd : report.getReportDataList()) {
                if (subRd.isAuxiliaryInfo()) {
                    continue;
                }
                // A null result means some key dimension has no usable member, so this row stays
                // out of the summary.
                List<Object> members = mapMembers(subRd, dims, orgDim, planMetricId);
                if (members == null) {
                    continue;
                }
                DimensionInfoBean key = new DimensionInfoBean(dimIds, members);
                ReportData target = sumIndex.get(key);
                // On withdrawal a missing target means nothing was ever added there. On summing, a
                // new row is created, given a global id and indexed, so later lower rows with the
                // same key add onto it instead of creating another.
                if (target == null) {
                    if (!upper) {
                        continue;
                    }
                    target = ReportService.newReportData(sumPlanReport, new ArrayList<>(dims), members);
                    target.setId(DB.genGlobalLongId());
                    sumIndex.put(key, target);
                    ReportService.addAmount(target, subRd);
                    updateInfo.addSaveReportData(target);
                } else {
                    // Subtraction goes through a negated copy, so the lower row itself keeps its
                    // amounts.
                    ReportService.addAmount(target, upper ? subRd : negate(subRd));
                    target.setDirty(Boolean.TRUE);
                    if (!updateInfo.isExists(target.getId())) {
                        updateInfo.addUpdateReportData(target);
                    }
                }
                if (upper) {
                    // Source entries link the summary row to the lower report. They are added only
                    // when summing, and a withdrawal here removes none.
                    updateInfo.addSaveSourceIdEntryData(new SourceIdEntryData(target.getId(), report.getId()));
                }
                changed++;
            }
            // The status is set after all the report's rows, so a report whose rows were all
            // skipped is still marked with the new status.
            SumPlanReport.SumStatus status = upper ? SumPlanReport.SumStatus.SUMMED : SumPlanReport.SumStatus.CANCELED;
            // A new record gets a global id and joins the in-memory list, so a later lookup
            // against this summary report finds it.
            if (record == null) {
                record = new SumPlanReport.SunReportSumRecord(report.getId(), status);
                record.setId(DB.genGlobalLongId());
                sumPlanReport.getSunReportSumRecordList().add(record);
                updateInfo.addSaveReportSumRecord(record);
            } else {
                record.setSumStatus(status);
                updateInfo.addUpdateReportSumRecord(record);
            }
        }
        logger.info("sumPlan: {} rows {} sum plan report {}", changed, upper ? "summed into" : "withdrawn from", sumPlanReport.getId());
        return FpmOperateResult.success(updateInfo);
    }

    /**
     * 下级数据在汇总编制表中的坐标：组织不在汇总范围时取范围内最近的上级，缺失的维度取单一成员范围，否则不汇总
     */
    private List<Object> mapMembers(ReportData subRd, List<TemplateDim> dims, Dimension orgDim, Long planMetricId) {
        // Members are collected in the order of dims, which matches dimIds in the lookup key built
        // from them.
        List<Object> members = new ArrayList<>(dims.size());
        for (TemplateDim dim : dims) {
            // The metric dimension takes ReportService.metricOf with the plan metric id; every
            // other dimension reads the lower row's own value for that dimension id.
            Object val = dim.getDimType() == DimensionType.METRIC ? ReportService.metricOf(subRd, planMetricId)
                    : subRd.getDimValByDimensionId(dim.getDimensionId());
            List<Long> scope = dim.getMemberScope();
            // Example: if the lower org is outside a non-empty org scope, parents are walked until
            // one is in scope; if none is found, val becomes null and the fallback below decides.
            if (dim.getDimType() == DimensionType.ORG && val instanceof Long && EmptyUtil.isNoEmpty(scope) && !scope.contains(val)) {
                DimMember org = orgDim == null ? null : orgDim.getDimMemberById((Long) val);
                while (org != null && !scope.contains(org.getId())) {
                    org = org.getParent();
                }
                val = org == null ? null : org.getId();
            }
            // A value that is still empty takes the scope's only member: a scope of [x] gives x.
            // With zero or several members the row cannot be placed and null is returned.
            if (EmptyUtil.isEmpty(val) && scope.size() == 1) {
                val = scope.get(0);
            }
            if (EmptyUtil.isEmpty(val)) {
                return null;
            }
            members.add(val);
        }
        return members;
    }

    /**
     * Copies the row and flips the sign of each amount. A null amount becomes zero through neg
     * instead of staying null, while the value field is negated directly.
     */
    private ReportData negate(ReportData rd) {
        ReportData copy = new ReportData(rd);
        copy.setPlanAmt(neg(rd.getPlanAmt()));
        copy.setReportPlanAmt(neg(rd.getReportPlanAmt()));
        copy.setOriginalPlanAmt(neg(rd.getOriginalPlanAmt()));
        copy.setPlanReferenceAmt(neg(rd.getPlanReferenceAmt()));
        copy.setActAmt(neg(rd.getActAmt()));
        copy.setLockAmt(neg(rd.getLockAmt()));
        copy.setPreCalcActAmt(neg(rd.getPreCalcActAmt()));
        copy.setValue(rd.getBigDecimalValue().negate());
        return copy;
    }

    private static BigDecimal neg(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt.negate();
    }
}
