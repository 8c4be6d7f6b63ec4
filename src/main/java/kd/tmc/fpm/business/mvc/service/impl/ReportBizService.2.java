/*
 * Builds and loads fund plan reports through the dimension and report repositories. On the load
 * path, loadReportData resolves the plan system, lets an extension plugin decide whether roll data
 * is loaded, can add reference-period data, and then merges and splits the report data. For
 * summary generation, queryEffectedDownReport and getEffectedReportBitMap index the effective
 * subordinate planning reports by parent org and period. filterReportGenerateInfoList then uses
 * that index to drop summary generation requests and set a warning. buildSumPlanRecord gives
 * summary-plan reports new ids and groups each main table with its sub tables into one record.
 * getWorkCalendar caches calendars per source org for getStartDateEnd, which counts declaration
 * start days.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.fpm.extpoint.IReportBizSDKService;
import kd.sdk.tmc.fpm.param.AfterReportGenerateParam;
import kd.sdk.tmc.fpm.param.BeforeLoadRollReportDataParam;
import kd.sdk.tmc.fpm.param.BeforeLoadRollReportDataResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.business.utils.WorkCalenderLoadUtils;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * Stateful only through the two repository fields, which are fetched from the service factory when
 * the instance is created.
 */
public class ReportBizService implements IReportBizService {
    /**
     * Shared by all instances.
     */
    private static Log logger = LogFactory.getLog(ReportBizService.class);
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);

    /**
     * Wraps the report ids in an after-generate parameter and passes it to ReportHelper so that
     * extension handlers run for those reports.
     */
    private static void handleSDKServiceByParam(List<Long> ids) {
        AfterReportGenerateParam param = new AfterReportGenerateParam();
        param.setReportIds(ids);
        ReportHelper.afterReportGenerate(param);
    }

    /**
     * Removes, in place, every generate request whose org and period match an effective
     * subordinate report in bitMap, and records one warning listing the affected periods and
     * summary orgs; an empty bitMap leaves the list and result untouched.
     */
    private void filterReportGenerateInfoList(BitMap<Long, Long> bitMap,
                                              List<ReportGenerateInfo> reportGenerateInfoList,
                                              FpmOperateResult<List<Long>> result,
                                              FundPlanSystem system) {
        if (bitMap.isEmpty()) {
            return;
        }
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        // Duplicate member ids keep the first member seen, so toMap never throws on repeats.
        Map<Long, DimMember> dimMemberMap = orgDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList().stream()
                .map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // Linked sets keep the names in request order and list each period or org only once in the
        // message.
        Set<String> periodNames = new LinkedHashSet<>(16);
        Set<String> sumOrgNames = new LinkedHashSet<>(16);
        Iterator<ReportGenerateInfo> iterator = reportGenerateInfoList.iterator();
        while (iterator.hasNext()) {
            ReportGenerateInfo reportGenerateInfo = iterator.next();
            Long reportOrgId = reportGenerateInfo.getReportOrgId();
            Long periodMemberId = reportGenerateInfo.getPeriodMemberId();
            // The bitMap is indexed by parent org ids plus the period id, so asking with the pair
            // {report org, period} finds an effective child report of that summary org in that
            // period.
            Set<Long> keys = ListHelper.asSet(new Long[]{reportOrgId, periodMemberId});
            Long one = bitMap.findOne(keys);
            if (one != null) {
                // Assumes every matching org and period id exists in the system's main dimensions;
                // a missing member would fail on getName.
                periodNames.add(periodMemberMap.get(periodMemberId).getName());
                sumOrgNames.add(dimMemberMap.get(reportOrgId).getName());
                // The iterator removal is what stops generation for this org and period; the
                // caller's list shrinks.
                iterator.remove();
            }
        }
        // Both sets are filled together inside the loop, so a warning is set whenever at least one
        // request was removed.
        if (EmptyUtil.isNoEmpty(periodNames) && EmptyUtil.isNoEmpty(sumOrgNames)) {
            String message = String.format(ResManager.loadKDString("%1$s当期存在已生效的下级编报主体资金计划单据，暂不生成汇总主体“%2$s”的汇总单据。", "ReportBizService_20", "tmc-fpm-business", new Object[0]), String.join("、", periodNames), String.join("、", sumOrgNames));
            result.setWarnMessage(message);
        }
    }

    /**
     * Returns an empty index when there is no summary-plan config, no report period, or no summary
     * template; otherwise it collects the children of orgs that are summary audit nodes and
     * queries their effective reports.
     */
    private BitMap<Long, Long> queryEffectedDownReport(List<ReportTemplate> templateList,
                                                       SumPlanParamConfig sumPlanParamConfig,
                                                       FundPlanSystem system,
                                                       List<PeriodMember> finalReportPeriodMemList) {
        BitMap<Long, Long> bitMap = new BitMap<>(16);
        if (sumPlanParamConfig == null) {
            return bitMap;
        }
        if (EmptyUtil.isEmpty(finalReportPeriodMemList)) {
            return bitMap;
        }
        List<ReportTemplate> sumPlanReportTemplateList = templateList.stream()
                .filter(reportTemplate -> reportTemplate.getTemplateUse().isSummary()).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumPlanReportTemplateList)) {
            return bitMap;
        }
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Map<Long, DimMember> dimMemberMap = orgDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // Maps each child org id to all audited parent org ids above it, because a child can sit
        // under several summary orgs.
        Map<Long, Set<Long>> childParentOrgIdMap = new HashMap<>(16);
        Set<Long> reportPeriodIds = finalReportPeriodMemList.stream()
                .map(DimMember::getId).collect(Collectors.toSet());
        // Config rows are keyed by org member id, and template user ids are looked up against
        // these keys, so a user id counts here only when it is also an org member id.
        Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap = sumPlanParamConfig
                .getConfigInfoList().stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
        for (ReportTemplate sumPlanReportTemplate : sumPlanReportTemplateList) {
            List<Long> userIdList = sumPlanReportTemplate.getUserIdList();
            if (EmptyUtil.isEmpty(userIdList)) {
                continue;
            }
            for (Long userId : userIdList) {
                SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfigInfoMap
                        .get(userId);
                // Only orgs configured as summary audit nodes block summary generation for their
                // subordinates.
                if (!EmptyUtil.isEmpty(sumPlanParamConfigInfo)
                        && sumPlanParamConfigInfo.isSumAuditNode()) {
                    DimMember orgMember = dimMemberMap.get(userId);
                    if (orgMember == null) {
                        continue;
                    }
                    // getAllChildMember is used, so every descendant is mapped and not only direct
                    // children.
                    orgMember.getAllChildMember()
                            .stream()
                            .map(DimMember::getId)
                            .forEach(cId -> childParentOrgIdMap.computeIfAbsent(cId, k -> new HashSet<>(16))
                            .add(orgMember.getId()));
                }
            }
        }
        return getEffectedReportBitMap(childParentOrgIdMap, reportPeriodIds);
    }

    /**
     * Queries fpm_report for effective main-table planning reports of the given child orgs and
     * periods, and indexes each report id under its parent org ids plus its period.
     */
    private BitMap<Long, Long> getEffectedReportBitMap(Map<Long, Set<Long>> childParentOrgIdMap,
                                                       Set<Long> reportPeriodIds) {
        String selectFields = String.join(",", "id",
                "reportperiod", "reportorg");
        Set<Long> allChildren = childParentOrgIdMap.keySet();
        String mainTableProp = String.join(".", "template", "ismaintable");
        String reportPlanUse = String.join(".", "template", "templateuses");
        // The five conditions are ANDed: child org, one of the report periods, main table,
        // planning use, and effective plan status.
        QFilter qFilter = new QFilter("reportorg", "in", allChildren)
                .and(new QFilter("reportperiod", "in", reportPeriodIds))
                .and(new QFilter(mainTableProp, "=", true))
                .and(new QFilter(reportPlanUse, "=", TemplateUseType.PLANING.getNumber()))
                .and(new QFilter("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue()));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "fpm_report",
                selectFields,
                new QFilter[]{qFilter}
        );
        BitMap<Long, Long> bitMap = new BitMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long reportId = dynamicObject.getLong("id");
            long reportPeriodId = dynamicObject.getLong("reportperiod");
            long reportOrgId = dynamicObject.getLong("reportorg");
            // The set is copied so that adding the period id does not change the shared set in
            // childParentOrgIdMap.
            Set<Long> parentOrgIds = new HashSet<>(childParentOrgIdMap
                    .getOrDefault(reportOrgId, Collections.emptySet()));
            // Example: a child report 9 in period 7 under parents 1 and 2 is stored under {1, 2,
            // 7}, so a later lookup with {1, 7} or {2, 7} can find it.
            parentOrgIds.add(reportPeriodId);
            bitMap.addValue(parentOrgIds, reportId);
        }
        return bitMap;
    }

    /**
     * Works out the declaration start deadline by moving forward from now by
     * prepare.getStartDateDay() days. Only dates in the work calendar count as days, and past
     * nextYear the remaining days are added as plain calendar days.
     */
    private Date getStartDateEnd(ReportPrepare prepare, Date nextYear, ReportWorkCalendar workCalendar) {
        Date nowDate = new Date();
        Date startDateEnd = nowDate;
        // Without a usable calendar it uses plain days: with startDateDay 3 the result is now plus
        // 3 days.
        if (workCalendar == null || workCalendar.getStartDate() == null || workCalendar.getCalendarSet() == null || workCalendar.getCalendarSet().size() <= 0) {
            startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
            return startDateEnd;
        }
        Set<Date> calendarSet = workCalendar.getCalendarSet();
        int index = 0;
        // With startDateDay 3 the loop steps one day at a time and stops on the third day found in
        // calendarSet; days not in the set are stepped over without counting.
        while (index < prepare.getStartDateDay()) {
            if (startDateEnd.compareTo(nextYear) > 0) {
                // Once past nextYear the calendar gives no more data, so it adds startDateDay
                // minus the counted days minus one as plain days; with 3 days and 1 counted that
                // adds 1 more day.
                startDateEnd = DateUtils.getNextDay(startDateEnd, prepare.getStartDateDay() - index - 1);
                return startDateEnd;
            }
            startDateEnd = DateUtils.getNextDay(startDateEnd, 1);
            // A date counts only when it equals an entry in calendarSet, so entries must match the
            // values DateUtils.getNextDay produces.
            if (calendarSet.size() > 0 && calendarSet.contains(startDateEnd)) {
                index++;
            }
        }
        return startDateEnd;
    }

    /**
     * Returns the calendar of the org's source org, loading it once for the given date range and
     * caching it in the caller's map; orgs without a calendar yield null and are not cached, so
     * existCalendar is asked again on each call.
     */
    private ReportWorkCalendar getWorkCalendar(Map<Long, ReportWorkCalendar> reportWorkCalendarMap, DimMember orgMember,
                                               Date dateFrom, Date dateTo) {
        if (orgMember == null) {
            return null;
        }
        Long sourceId = orgMember.getSourceId();
        // The cache key is the source id and not the date range, so a cached calendar is reused
        // even when a later call passes different dates.
        if (reportWorkCalendarMap.containsKey(sourceId)) {
            return reportWorkCalendarMap.get(sourceId);
        }
        if (!WorkCalenderLoadUtils.existCalendar(sourceId)) {
            return null;
        }
        ReportWorkCalendar reportWorkCalendar = WorkCalenderLoadUtils.loadWorkCalendar(orgMember, dateFrom, dateTo);
        reportWorkCalendarMap.put(orgMember.getSourceId(), reportWorkCalendar);
        return reportWorkCalendar;
    }

    /**
     * Turns the summary-plan reports in reportList into one disabled SumPlanRecord per main table,
     * grouping each main table with the sub tables of the same org and period; it returns an empty
     * list when there are none.
     */
    private List<SumPlanRecord> buildSumPlanRecord(List<Report> reportList, FundPlanSystem system, Map<Long, ReportTemplate> backTemplateMap) {
        List<Report> sumPlanReportList = reportList.stream().filter(item -> item.getReportPlanType() == ReportPlanType.SUMPLAN).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumPlanReportList)) {
            return new ArrayList<>(0);
        }
        // New ids are assigned to every summary-plan report, sub tables included, before grouping,
        // so the id lists built below hold the new ids; the reports in reportList are changed in
        // place.
        long[] newIdS = DB.genLongIds("fpm_report", sumPlanReportList.size());
        for (int i = 0; i < sumPlanReportList.size(); i++) {
            Report report = sumPlanReportList.get(i);
            report.setId(newIdS[i]);
        }
        List<Report> mainReportList = sumPlanReportList.stream().filter(item -> item.getTemplate().isMainTable()).collect(Collectors.toList());
        List<SumPlanRecord> sumPlanRecordList = new ArrayList<>(mainReportList.size());
        for (Report report : mainReportList) {
            List<Report> currSameReportList = new ArrayList<>(16);
            currSameReportList.add(report);
            ReportTemplate template = report.getTemplate();
            // Every main template must have a currency dimension; its member scope becomes the
            // record's currency list.
            TemplateDim currencyTplDim = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
            List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
            // Each analysis template id must be a key in backTemplateMap; the record stores the
            // mapped backup template ids.
            List<Long> anaBakTplIdList = statAnalysisTemplateList.stream().map(item -> backTemplateMap.get(item.getId()).getId()).collect(Collectors.toList());
            int analysisSize = anaBakTplIdList.size();
            List<OrgMember> companyMemberList = report.getCompanyMemberList();
            List<PeriodMember> periodMemberList = report.getPeriodMemberList();
            // Company and period lists must not be empty; only their first members identify the
            // report.
            Long reportPeriodId = periodMemberList.get(0).getId();
            Long reportOrgId = companyMemberList.get(0).getId();
            logger.info("当前汇总主表：id:{}，reportOrgId:{}，reportPeriodId:{}", report.getId(), reportOrgId, reportPeriodId);
            // A sub table belongs to this main table when its parent template id equals the main
            // template's copy id and its first org and first period match.
            currSameReportList.addAll(sumPlanReportList.stream().filter(item -> {
                return item.getParentTemplateId() != null
                        && item.getParentTemplateId().equals(template.getCopyId())
                        && item.getCompanyMemberList().get(0).getId().equals(reportOrgId)
                        && item.getPeriodMemberList().get(0).getId().equals(reportPeriodId);
            }).collect(Collectors.toList()));
            logger.info("当前汇总主表+子表数量：{}", currSameReportList.size());
            SumPlanRecord sumPlanRecord = new SumPlanRecord();
            sumPlanRecord.setSumPlanReportIdList(report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            sumPlanRecord.setSystemId(report.getSystemId());
            sumPlanRecord.setName(report.getName());
            sumPlanRecord.setReportStatus(ReportStatus.DISABLE);
            sumPlanRecord.setReportOrg(reportOrgId);
            sumPlanRecord.setReportType(periodMemberList.get(0).getPeriodTypeId());
            sumPlanRecord.setReportPeriod(reportPeriodId);
            sumPlanRecord.setOriginalReportIdList(currSameReportList.stream().map(Report::getId).collect(Collectors.toList()));
            sumPlanRecord.setSumPlanSumType(SumPlanSumType.REPORTPLAN);
            sumPlanRecord.setOrgId(reportOrgId);
            sumPlanRecord.setReportPeriodTypeId(report.getReportPeriodType().getReportPeriodId());
            sumPlanRecord.setReportPeriodId(reportPeriodId);
            sumPlanRecord.setCurrencyIdList(currencyTplDim.getMemberScope());
            // The count is the main table, its sub tables and the analysis templates: a main table
            // with 2 sub tables and 1 analysis template gives 4.
            sumPlanRecord.setReportCount(currSameReportList.size() + analysisSize);
            sumPlanRecord.setExchangeRateTableId(report.getExchangeRateTableId());
            sumPlanRecord.setRateDate(report.getExchangeRateDate());
            sumPlanRecord.setAmountUnit(template.getAmountUnit());
            // This later call decides the stored value, so the list holds the main table id
            // followed by its sub table ids.
            sumPlanRecord.setSumPlanReportIdList(currSameReportList.stream().map(Report::getId).collect(Collectors.toList()));
            sumPlanRecord.setAttachtplIdList(anaBakTplIdList);
            sumPlanRecord.setDeclareStartDate(report.getStartDate());
            sumPlanRecord.setDeclareEndDate(report.getCloseDate());
            sumPlanRecord.setPeriodMemberIdList(report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            sumPlanRecordList.add(sumPlanRecord);
        }
        return sumPlanRecordList;
    }

    /**
     * Loads one report with reference-period data and resolves the plan system from the report.
     */
    @Override
    public FpmOperateResult<Report> loadReport(Long reportId) {
        return this.loadReportData(new ReportQueryParamDTO(reportId), Boolean.TRUE);
    }

    /**
     * Uses the given system when it is non-null and lets the caller choose whether
     * reference-period data is loaded.
     */
    @Override
    public FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem system, boolean isQueryRefData) {
        return this.loadReportData(new ReportQueryParamDTO(reportId, system), isQueryRefData);
    }

    /**
     * Always asks for reference-period data; the DTO supplies the report id and optionally the
     * system.
     */
    @Override
    public FpmOperateResult<Report> loadReportContainRefData(ReportQueryParamDTO param) {
        return this.loadReportData(param, Boolean.TRUE);
    }

    /**
     * 加载专用函数
     *
     * @param param          报表编号 和 系统
     * @param isQueryRefData 是否查询参照期间数据
     * @return 报表
     */
    private FpmOperateResult<Report> loadReportData(ReportQueryParamDTO param, boolean isQueryRefData) {
        // Only KDBizException is turned into an error result; any other exception reaches the
        // caller.
        try {
            FundPlanSystem system = param.getSystem();
            Report report = this.reportRepo.loadReport(param.getReportId());
            // When no system is given, it is loaded by the report's system id, so callers can skip
            // that lookup by passing it.
            if (system == null) {
                system = this.dimRepo.loadSystem(report.getSystemId());
            }
            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            // Roll data and automatic plan amounts are loaded unless an extension says to skip; a
            // failed load returns its messages and the later steps do not run.
            if (!isSkipLoadRollData(report, system)){
                FpmOperateResult<Report> rollDataResult = loadRollDataAndAutoPlanAmt(report, system);
                if (!rollDataResult.isSuccess()) {
                    return FpmOperateResult.error(rollDataResult.getMessageList());
                }
            }
            PeriodMember referencePeriodMember = report.getReferencePeriodMember();
            // Reference data is loaded only when the caller asks for it and the report has a
            // reference period.
            boolean queryRefData = isQueryRefData && referencePeriodMember != null;
            if (queryRefData) {
                List<ReportData> reportData = this.loadReferencePeriodReportData(system, report);
                // The reference rows are appended before merging and splitting, so those steps see
                // them together with the report's own rows.
                report.getReportDataList().addAll(reportData);
            }
            // The order matters: detail input rows are merged first, then rows are split, and last
            // the template gets a subject flow column when its detail template needs one.
            this.mergeDetailInputReportData(system, report);
            this.trySplitReportData(report, queryRefData);
            TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);
            return FpmOperateResult.success(report);
        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }

    /**
     * 是否跳过加载滚动数据
     *
     * @param report 报表对象
     * @param system 资金计划体系
     * @return boolean
     */
    private boolean isSkipLoadRollData(Report report, FundPlanSystem system) {
        // The parameter passes the report id, system id and init flag so the extension can decide
        // per report.
        BeforeLoadRollReportDataParam extParam = new BeforeLoadRollReportDataParam();
        extParam.setReportId(report.getId());
        extParam.setSystemId(system.getId());
        extParam.setInitFlag(report.getInitFlag());
        // The extension point is looked up by its interface and method name, and callReplace
        // returns the results of the registered implementations.
        PluginProxy<IReportBizSDKService> pluginProxy = PluginProxy.create(IReportBizSDKService.class, "kd.sdk.tmc.fpm.extpoint.IReportBizSDKService.beforeLoadRollReportData");
        List<BeforeLoadRollReportDataResult> resultList = pluginProxy.callReplace(proxy -> _lambda$isSkipLoadRollData$32(extParam, (IReportBizSDKService) proxy));
        // With no implementation, or an empty first result, roll data is loaded as usual; only the
        // first result is used.
        if (EmptyUtil.isEmpty(resultList) || EmptyUtil.isEmpty(resultList.get(0))){
            return false;
        }
        return resultList.get(0).isSkipLoadRollData();
    }
}
