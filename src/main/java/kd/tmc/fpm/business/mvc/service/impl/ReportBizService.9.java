/*
 * Recalculates and re-saves plan amounts for a batch of fund-plan reports, one reporting
 * organization at a time. The entry method sorts the requested reports into a main report, detail
 * sub-reports and fixed sub-reports per organization. It recomputes and saves each sub-report
 * first, and after each successful save it resets and re-sums that sub-report's subjects into the
 * organization's main report. Sub-reports that were not re-summed are then folded in, and the main
 * report is saved last. Every save goes through one transactional helper. The remaining private
 * helpers change report data in place: row reassignment, member scopes, source ids, unit
 * conversion and global ids.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.property.ReportProp;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    /**
     * The collaborators come from FpmServiceFactory when the object is built, and every method
     * below shares them.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
    /**
     * Persists the report data; it is called as the last step of the save helper.
     */
    private IReportDataSaveService reportDataSaveService;

    @Override
    public FpmOperateResult<Void> recalculateReportPlanAmt(RecalculateReportPlanAmtParamDTO qParam) {
        // 1. 将需要重算的报表先按照业务组织进行分组，然后再按照: 主表, 细节表, 固定表进行分组
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query(
                "fpm_report",
                String.join(",", ReportProp.loadRecalculateAmtProps()),
                new QFilter[]{new QFilter("id", "in", qParam.getReportIds())});
        // Maps each queried row to its id so the rows can be looked up in request order; if a row
        // repeats, the first one is kept.
        Map<Long, DynamicObject> reportDyMap = reportDyColl
                .stream()
                .collect(Collectors.toMap(key -> key.getLong("id"), Function.identity(), (a, b) -> a));
        Set<Long> reportOrgIdSet = new HashSet<>(16);
        Map<Long , List<Long>> detailSubReportMap = new HashMap<>(16);
        Map<Long , List<Long>> fixSubReportMap = new HashMap<>(16);
        Map<Long , Long> mainReportMap = new HashMap<>(16);
        // Ids that the query did not return are skipped. The organization is recorded before the
        // type check, so an organization is still iterated when its report is none of main, detail
        // or fixed.
        qParam.getReportIds().stream().filter(reportDyMap::containsKey).forEach(reportId -> {
            DynamicObject reportDy = reportDyMap.get(reportId);
            Long reportOrgId = reportDy.getLong("reportorg.id");
            reportOrgIdSet.add(reportOrgId);
            boolean isMainTable = reportDy.getBoolean("templatebak.ismaintable");
            if (isMainTable) {
                // Only one main report is kept per organization; a later main report id for the
                // same organization overwrites an earlier one.
                mainReportMap.put(reportOrgId, reportId);
                return;
            }

            String templateType = reportDy.getString("templatebak.templatetype");
            if (TemplateType.DETAIL == TemplateType.getByNumber(templateType)) {
                List<Long> detailSubReportIds = detailSubReportMap.computeIfAbsent(reportOrgId, (val) -> new LinkedList<>());
                detailSubReportIds.add(reportId);
                return;
            }

            if (TemplateType.FIXED == TemplateType.getByNumber(templateType)) {
                List<Long> fixSubReportIds = fixSubReportMap.computeIfAbsent(reportOrgId, (val) -> new LinkedList<>());
                fixSubReportIds.add(reportId);
            }
        });
        // The plan system is loaded once and shared by every organization and every save below.
        FundPlanSystem fundPlanSystem = dimRepo.loadSystem(qParam.getSystemId());
        for (Long reportOrgId : reportOrgIdSet) {
            // mainReport stays null when the request holds no main report for this organization;
            // its sub-reports are then recalculated and saved but summed into nothing.
            Report mainReport = null;
            // 用于跟踪当前机构下有哪些细节表数据正常,用于验证主表的汇总细节表数据的重算依据
            // 这里仅放明细,固定的成功与否，不放入统计
            Set<Long> successSubReportIdSet = new HashSet<>(4);
            // 2. 先处理细节表，汇总到主表上
            if (mainReportMap.containsKey(reportOrgId)) {
                // The main report is loaded with all dimensions because sub-report amounts are
                // summed into it.
                mainReport = reportRepo.loadReportWithAllDimension(mainReportMap.get(reportOrgId));

            }
            // 2.1 细节表
            if (detailSubReportMap.containsKey(reportOrgId)) {
                 List<Long> detailSubReportIds = detailSubReportMap.get(reportOrgId);
                // Detail sub-reports run before fixed ones, and both run before the main report,
                // so the main report has received their sums before its own save.
                Set<Long> successDetailSubReportIdSet = recalculateDetailSubReportAmt(detailSubReportIds, fundPlanSystem, mainReport);
                 successSubReportIdSet.addAll(successDetailSubReportIdSet);
            }
            // 2.2 固定表
            if (fixSubReportMap.containsKey(reportOrgId)) {
                List<Long> fixSubReportIds = fixSubReportMap.get(reportOrgId);
                Set<Long> successFixSubReportIdSet = recalculateFixSubReportAmt(fixSubReportIds, fundPlanSystem, mainReport);
                successSubReportIdSet.addAll(successFixSubReportIdSet);
            }
            // 3. 最后在汇总主表
            if (mainReport != null) {
                // The ids that were already summed are passed on so that the main report step sums
                // only the other sub-reports, including ones that failed.
                recalculateMainReportAmt(mainReport, fundPlanSystem, successSubReportIdSet);
            }
        }
        // Success is returned even when a single report's save failed; those failures are only
        // logged.
        return FpmOperateResult.success();
    }

    ///////////////////////////////////////  work methods ///////////////////////////////////////////////////////

    private FpmOperateResult saveReportWithoutSumToParent(Report report, FundPlanSystem system) {
        // Computes, rebuilds, marks effective, checks and persists one report inside a
        // TX.required() scope. Any exception marks the transaction for rollback and is returned as
        // an error result rather than thrown, so callers must check isSuccess.
        logger.info(String.format("报表保存，%s", report.getId()));
        try (TXHandle tx = TX.required()) {
            try {
                //计算MC数据
                reportService.calculateReport(report, system);
                //创建ReportData
                reportService.reBuildReportData(report, system, true);
                // 标识生效
                report.getReportDataList().stream().filter(rd -> !rd.isEffectFlag()).forEach(rd -> {
                    // Each row is flagged dirty so that the saver persists the changed effect
                    // flag.
                    rd.setEffectFlag(true);
                    rd.setDirty(Boolean.TRUE);
                });
                //计算之后,校验金额是否正确
                ReportHelper.checkReportDataAmt(report);
                return reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error("报表[{}]保存异常, {}", report.getId(), e.getMessage(), e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * Loads the detail sub-reports two ids at a time and saves each one. After a successful save
     * it clears the main report's matching subjects and then sums the sub-report into it. For
     * example, ids [1,2,3] become groups [1,2] and [3]; if report 2 fails, the result is {1,3}.
     */
    private Set<Long> recalculateDetailSubReportAmt(List<Long> detailSubReportIds, FundPlanSystem fundPlanSystem, Report mainReport) {
        List<List<Long>> detailSubReportIdGroup = ListUtils.splitList(detailSubReportIds, 2L);
        // The set starts with every requested id and only loses the ids whose save failed, so an
        // id that loadReport does not return stays in the set.
        Set<Long> successReportIdSet = new HashSet<>(detailSubReportIds);
        for (List<Long> subReportIds : detailSubReportIdGroup) {
            List<Report> detailSubReports = reportRepo.loadReport(new HashSet<>(subReportIds));
            for (Report detailReport : detailSubReports) {
                FpmOperateResult<Void> saveResult = saveReportWithoutSumToParent(detailReport, fundPlanSystem);
                if (!saveResult.isSuccess()) {
                    successReportIdSet.remove(detailReport.getId());
                    continue;
                }

                // The clear step runs before the sum for each sub-report, so the main report's
                // rows for that sub-report's subjects are reset before its values are applied.
                if (mainReport != null) {
                    // 删除主表中明细录入科目的数据
                    clearMainReportDetailInputSubjectAmt(mainReport, detailReport, fundPlanSystem);
                    // 保存成功之后，直接将数据汇总到主表
                    reportService.sumToParent(mainReport, detailReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
                }
            }
        }
        return successReportIdSet;
    }

    /**
     * Same flow as the detail path, except that empty report data is generated for each fixed
     * report before it is saved.
     */
    private Set<Long> recalculateFixSubReportAmt(List<Long> fixSubReportIds, FundPlanSystem fundPlanSystem, Report mainReport) {
        List<List<Long>> fixSubReportIdGroup = ListUtils.splitList(fixSubReportIds, 2L);
        Set<Long> successFixSubReportIdSet = new HashSet<>(fixSubReportIds);
        for (List<Long> subReportIds : fixSubReportIdGroup) {
            List<Report> fixSubReports = reportRepo.loadReport(new HashSet<>(subReportIds));
            for (Report fixReport : fixSubReports) {
                reportService.genEmptyReportData(fixReport, fundPlanSystem, false);
                FpmOperateResult<Void> saveResult = saveReportWithoutSumToParent(fixReport, fundPlanSystem);
                if (!saveResult.isSuccess()) {
                    successFixSubReportIdSet.remove(fixReport.getId());
                    continue;
                }

                if (mainReport != null) {
                    clearMainReportDetailInputSubjectAmt(mainReport, fixReport, fundPlanSystem);
                    reportService.sumToParent(mainReport, fixReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
                }
            }
        }
        return successFixSubReportIdSet;
    }

    /**
     * Sums into the main report every sub-report not found in upperSumSubReportIdSet, then
     * generates empty data and saves. For example, sub-reports [10,11,12] with a set of {10} sum
     * only 11 and 12.
     */
    private void recalculateMainReportAmt(Report mainReport, FundPlanSystem fundPlanSystem, Set<Long> upperSumSubReportIdSet){
        List<Long> allSubReportIds = reportRepo.querySubReportId(mainReport.getId());

        // distinct() makes sure a sub-report id that the query repeats is summed only once.
        List<Long> noneUpperSumSubReportIds = allSubReportIds.stream().filter(reportId -> !upperSumSubReportIdSet.contains(reportId)).distinct().collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(noneUpperSumSubReportIds)) {
            List<List<Long>> subReportGroup = ListUtils.splitList(noneUpperSumSubReportIds, 2L);
           for (List<Long> subReportIds : subReportGroup) {
                List<Report> subReports = reportRepo.loadReport(new HashSet<>(subReportIds));
                for (Report subReport : subReports) {
                    clearMainReportDetailInputSubjectAmt(mainReport, subReport, fundPlanSystem);
                    reportService.sumToParent(mainReport, subReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
                }
           }
        }
        // Empty data is generated after all sums and before the save.
        reportService.genEmptyReportData(mainReport, fundPlanSystem, false);
        saveReportWithoutSumToParent(mainReport, fundPlanSystem);
    }

    /**
     * 清空卡片录入的科目数据，此处按照科目来清0，没有维度粒度来清0,这样的话，相关的报表都需要重新计算
     * @param mainReport
     * @param subReport
     */
    private void clearMainReportDetailInputSubjectAmt(Report mainReport, Report subReport, FundPlanSystem fundPlanSystem) {
        // The subject ids come from comparing the parent and sub templates, and an empty result
        // leaves the main report untouched.
        ReportTemplate parentTemplate = mainReport.getTemplate();
        ReportTemplate subTemplate = subReport.getTemplate();
        Set<Long> detailInputSubjectIdSet = TemplateInfoHelper.loadNeedSummaryToMainReportAllSubjectIds(parentTemplate, subTemplate);
        if (detailInputSubjectIdSet.isEmpty()) {
            return;
        }
        // 清空各个细节表录入的科目
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Auxiliary-info rows are never cleared. The match relies on Set.contains and equals, so a
        // row's subject value must be a Long equal to the id to match.
        mainReport.getReportDataList().stream().filter(rd -> !rd.isAuxiliaryInfo()).filter(rd -> {
            Object subjectId = rd.getDimValByDimensionId(subjectDim.getId());
            return detailInputSubjectIdSet.contains(subjectId);
        }).forEach(ReportData::clearAmt);
    }


    /**
     * 如果细节表智能取值相关维度没改过，则无须改变,直接返回reportData
     * 如果改过，则需要改变。
     *
     * @param template
     * @return
     */
    private ReportData getNewDimensionInfoDataIfDetailReportSmartGetValNeed(
            ReportTemplate template,
            Map<Long, Integer> dimIdxMap,
            Map<String, Integer> maxRowMap,
            int totalRow,
            List<Long> pageDimList,
            ReportData reportData,
            List<TemplateDim> newDimList,
            List<Object> newDimValList
    ) {
        // Non-detail templates always get null, so the caller receives no reassigned data for
        // them.
        if (!template.getTemplateType().isDetail()) {
            return null;
        }

        // 当有重算细节表存在智能取值，如果细节表不存在主维度展开的情况下，其他的都可以记住上次重算的覆盖值
        boolean existExpandTplDim = template.getAllTemplateDim().stream()
                .filter(TemplateDim::isVisible)
                .filter(tpl -> tpl.getDimType().isMainDimensionType())
                .anyMatch(TemplateDim::isExpand);

        // When no visible main dimension is expanded, the dimensions are replaced and the existing
        // row number is kept unchanged.
        if (!existExpandTplDim) {
            reportData.setDimList(newDimList);
            reportData.setDimValList(newDimValList);
            return reportData;
        }

        // 对比维度是否发生变换
        boolean dimChanged = false;
        // Compares the lists position by position, up to the shorter of the two, and looks up each
        // old value by dimension id.
        for (int i = 0; i < newDimList.size() && i < newDimValList.size(); i++) {
            Long dimId = newDimList.get(i).getDimensionId();
            Object newDimVal = newDimValList.get(i);
            Object oldDimVal = reportData.getDimValByDimensionId(dimId);
            if (!Objects.equals(newDimVal, oldDimVal)) {
                dimChanged = true;
                break;
            }
        }

        // 维度发生变换, 需要处理下新维度对应的行号
        if (dimChanged) {
            // A changed dimension combination moves the data to a freshly allocated row under its
            // page-dimension key.
            int newRow = getNewRowIfDetailReportSmartGetValNeed(template, pageDimList, dimIdxMap, maxRowMap, totalRow, newDimValList);
            // 已经不存在行号
            if (newRow < 0) {
                return null;
            }
            // The row is set before the dimension lists are replaced, so the data lands on the new
            // row with its new values.
            reportData.setRow(newRow);
        }

        reportData.setDimList(newDimList);
        reportData.setDimValList(newDimValList);
        return reportData;
    }

    /**
     * 获取新维度值所在页面维度组合下的新行号
     * @param template
     * @param pageDimList
     * @param dimIdxMap
     * @param maxRowMap
     * @param totalRow
     * @param newDimValList
     * @return
     */
    private int getNewRowIfDetailReportSmartGetValNeed(
            ReportTemplate template,
            List<Long> pageDimList,
            Map<Long, Integer> dimIdxMap,
            Map<String, Integer> maxRowMap,
            int totalRow,
            List<Object> newDimValList
    ) {
        // Builds a key from the new values of the page dimensions, in pageDimList order. Every
        // page dimension id must be in dimIdxMap. For example, values 100 and 200 give the key
        // "100#200".
        List<String> dimMemIdStrList = new ArrayList<>(pageDimList.size());
        for (Long pageDimId : pageDimList) {
            dimMemIdStrList.add(newDimValList.get(dimIdxMap.get(pageDimId)).toString());
        }

        // The result starts above both the recorded maximum for the key and totalRow. For example,
        // a recorded 5 with totalRow 8 gives 9, and the next call with the same key gives 10.
        int currMaxRow = Math.max(maxRowMap.getOrDefault(String.join("#", dimMemIdStrList), 0), totalRow);
        // 在当前最大行号基础上加1
        currMaxRow++;

        int newRow = currMaxRow;
        // The new maximum is stored so that later calls with the same page combination get
        // consecutive rows.
        maxRowMap.put(String.join("#", dimMemIdStrList), currMaxRow);
        return newRow;
    }

    /**
     * 填充主维度的成员范围：期间维度取当前期间的成员集合，
     * 科目维度取模板中手工录入的科目成员，
     * 其他维度使用模板维度指定的成员范围
     *
     * @param finalTplDimList
     */
    private void fillMainDimTplMemberScopeMap(Map<Long, List<DimMember>> mainDimTplMemberMap, Map<Long, Set<Long>> mainDimTplMemberIdMap,
                                              List<TemplateDim> finalTplDimList, Report report, Map<Long, Dimension> dimMap) {
        // The current-period member ids are computed once and reused for every period dimension.
        Set<Long> currPeriodMemberIdSet = report.getCurrentAllPeriodMembers().stream().map(DimMember::getId).collect(Collectors.toSet());
        for (TemplateDim tpl : finalTplDimList) {
            // Detail dimensions and non-main dimensions get no entry in either map.
            if (tpl.getDimType() == DimensionType.DETAILDIM || !tpl.getDimType().isMainDimensionType()) {
                continue;
            }

            // 各种维度的成员范围设置
            Dimension dimension = dimMap.get(tpl.getDimensionId());

            List<DimMember> tplDimMemberList;
            Set<Long> tplDimMemberIdSet;
            // For a period dimension, the member list and the id set both come from the current
            // periods, and the id set is that same shared set object.
            if (dimension.getDimType().isPeriodDim()) {
                tplDimMemberList = dimension.getAllDimMemberList().stream()
                        .filter(member -> currPeriodMemberIdSet.contains(member.getId()))
                        .collect(Collectors.toList());
                tplDimMemberIdSet = currPeriodMemberIdSet;
            } else if (dimension.getDimType().isSubjectDim()) {
                // For a subject dimension, only the manually entered subjects of the report's
                // template are kept, filtered in dimension member order.
                tplDimMemberIdSet = new HashSet<>(TemplateInfoHelper.getManualInputSubjectMemberIds(report.getTemplate()));
                // 按照录入方案过滤科目
                tplDimMemberList = dimension.getAllDimMemberList().stream()
                        .filter(member -> tplDimMemberIdSet.contains(member.getId()))
                        .collect(Collectors.toList());
            } else {
                // For any other dimension, the template dimension's own member scope decides which
                // members are kept.
                tplDimMemberIdSet = new HashSet<>(tpl.getMemberScope());
                tplDimMemberList = dimension.getAllDimMemberList().stream()
                        .filter(member -> tplDimMemberIdSet.contains(member.getId()))
                        .collect(Collectors.toList());
            }

            // Both maps are keyed by dimension id and filled together, so they always hold the
            // same keys.
            mainDimTplMemberMap.put(dimension.getId(), tplDimMemberList);
            mainDimTplMemberIdMap.put(dimension.getId(), tplDimMemberIdSet);
        }
    }


    // 重置固定表重算的reportData的源单来源Id

    private void resetFixReportDataSourceId(ReportTemplate template, Report report, Map<Long, Set<Long>> reportDataId2SourceIdMap) {
        // Only fixed templates are affected; any other template type leaves the report unchanged.
        if (!template.getTemplateType().isFixed()) {
            return;
        }
        report.getReportDataList()
                .stream()
                .filter(rd -> reportDataId2SourceIdMap.containsKey(rd.getId()))
                .forEach(rd -> {
                    Set<Long> sourceIdSet = reportDataId2SourceIdMap.get(rd.getId());
                    // An empty source set becomes an empty list, and any other set is copied into
                    // a new list in the set's iteration order.
                    if (sourceIdSet.isEmpty()) {
                        rd.setSourceIdList(new ArrayList<>(0));
                    } else {
                        rd.setSourceIdList(new ArrayList<>(sourceIdSet));
                    }
                    // Marked dirty so that the replaced source ids are persisted.
                    rd.setDirty(Boolean.TRUE);
                });
    }

    // 根据模板金额单位转换智能取值出来的金额
    private BigDecimal transferAmtUnitForReportSmartGetVal(BigDecimal amt, AmountUnit targetAmtUnit) {
        // The input amount is treated as being in unit ONE and converted to the target unit.
        // AmountUnitEnum must have a constant with the same name as targetAmtUnit, otherwise
        // valueOf throws IllegalArgumentException.
        return AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, targetAmtUnit.name()), amt);
    }

    // 为临时新增的报表数据分配全局ID
    private void setGlobalReportDataIdIfNeed(Report report, Set<Long> temporaryNewDataIdSet) {
        // A null or empty set means no data needs an id, so nothing is generated.
        if (EmptyUtil.isEmpty(temporaryNewDataIdSet)) {
            return;
        }
        // One global id is generated for each temporary id.
        long[] idArr = GlobalIdUtil.genGlobalLongIds(temporaryNewDataIdSet.size());
        // The matched data keeps report list order, so ids are assigned in that order.
        List<ReportData> nullIdList = report.getReportDataList().stream().filter(rd -> temporaryNewDataIdSet.contains(rd.getId())).collect(Collectors.toList());
        // The loop stops at the shorter list. For example, temporary ids {-1,-2} on data rows -1,
        // -2, -1 yield two ids, and the third row keeps -1.
        for (int i = 0; i < idArr.length && i < nullIdList.size(); i++) {
            ReportData reportData = nullIdList.get(i);
            reportData.setId(idArr[i]);
            reportData.setDirty(Boolean.TRUE);
        }
    }

}
