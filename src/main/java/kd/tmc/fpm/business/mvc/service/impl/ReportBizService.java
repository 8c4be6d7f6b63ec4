/*
 * Generates fund-plan reports from one report-prepare record. It loads the prepare and its plan
 * system, then narrows the period members by a date window and enable flag. It narrows the
 * templates and their reporting orgs by release, enable, use type and the summary-plan config. It
 * locks every main and child template id through a mutex and builds one condition per template,
 * period and org. For conditions with no report yet, it backs up the templates, computes start,
 * close and rate dates per period–org pair, and has the report service build the reports. Those
 * reports and any summary-plan records are saved in a new transaction. Problems come back as
 * messages in the FpmOperateResult, and the mutex locks are released in a finally block.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSONObject;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mq.TMCMQSendDTO;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateServiceFactory;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportActAmountCalculateServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.service.innertrade.impl.ReportInnerTradeCheckServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.WorkCalenderLoadUtils;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * Service implementation that coordinates repositories and domain services to turn a
 * report-prepare configuration into saved, empty report shells.
 */
public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);
    /**
     * Collaborators are obtained once per instance from FpmServiceFactory, either here in field
     * initializers or in the constructor, and are then shared by every call on this instance.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    private ITemplateRepository tempRepo = FpmServiceFactory.getBizService(ITemplateRepository.class);
    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    private IReportDataSaveService reportDataSaveService;
    private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);
    private IDataSaveService dataSaveService;
    private ISyncShrekReportDataService shrekReportDataService;
    private SumPlanDataService sumPlanDataService;
    private TaskHandleService taskHandleService;
    private ReportCalculateService scopeCalculateService;
    private ReportCalculateService preActAmountCalculateService;
    private IMatchRuleBizBillQueryService matchRuleBizBillQueryService;
    private IInOutCollectSaveService iInOutCollectSaveService;
    private IReportInnerTradeCheckService iReportInnerTradeCheckService;

    /**
     * Resolves the remaining collaborators; the task handler, the actual-amount calculator and the
     * inner-trade checker are created directly instead of being looked up through the factory.
     */
    public ReportBizService() {
        this.reportDataSaveService = FpmServiceFactory.getBizService(IReportDataSaveService.class);
        this.dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
        this.shrekReportDataService = FpmServiceFactory.getBizService(ISyncShrekReportDataService.class);
        this.sumPlanDataService = FpmServiceFactory.getBizService(SumPlanDataService.class);
        this.taskHandleService = new TaskHandleServiceImpl();
        this.scopeCalculateService = ReportCalculateServiceFactory.getScopeService();
        this.preActAmountCalculateService = new ReportActAmountCalculateServiceImpl();
        this.matchRuleBizBillQueryService = FpmServiceFactory.getBizService(IMatchRuleBizBillQueryService.class);
        this.iInOutCollectSaveService = FpmServiceFactory.getBizService(IInOutCollectSaveService.class);
        this.iReportInnerTradeCheckService = new ReportInnerTradeCheckServiceImpl();
    }

    /**
     * Returns the ids of the newly saved reports, or a result carrying an error or tip message
     * when nothing can be generated. Each early exit returns before the mutex is requested, or
     * inside the try block so that the finally still releases the locks. The whole method works on
     * one prepare, so every date rule (start type, close type, close time, rate date) comes from
     * that single record.
     */
    @Override
    public FpmOperateResult<List<Long>> generateReportByPrepareId(Long prepareId) {
        logger.info("Start Generating Report ...");
        FpmOperateResult<List<Long>> result = new FpmOperateResult<>();
        // The prepare is dereferenced without a null check, so prepareId must resolve to an
        // existing record or the call fails with an exception.
        ReportPrepare prepare = reportRepo.loadReportPrepare(prepareId);
        Long reportPeriodId = prepare.getReportPeriodId();
        // Cache handed to every getWorkCalendar call in this run, so calendar lookups for the duty
        // org and the reporting orgs can be reused instead of reloaded.
        Map<Long, ReportWorkCalendar> reportWorkCalendarMap = new HashMap<>(8);
        FundPlanSystem system = dimRepo.loadSystem(prepare.getSystemId());
        // 查询责任组织维度
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        List<DimMember> orgMemberList = orgDim.getAllDimMemberList();

        // The duty org is the org-dimension member whose source id equals the system's org id. It
        // serves as the fallback work-calendar source when a reporting org has none.
        Optional<DimMember> dimMemberOptional = orgMemberList.stream().filter(dimMember -> dimMember.getSourceId().equals(system.getOrgId())).findFirst();
        // The assertion throws when no member matches. Because it runs before the enable check, a
        // system without a linked duty org fails even when the system is disabled.
        FpmAssertUtil.isTrue(dimMemberOptional.isPresent(), ResManager.loadKDString("当前体系维度不存在关联的责任组织，请查看。", "ReportBizService_18", "tmc-fpm-business"));
        DimMember dutyOrg = dimMemberOptional.get();

        if (!system.isEnable()) {
            result.addErrMessage(ResManager.loadKDString("当前体系已被禁用，无法生成报表。",
                    "ReportBizService_0", "tmc-fpm-business"));
            return result;
        }
        // ============== 获取符合条件的期间成员 ================
        ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
        // 查询期间维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // An empty member list means the period dimension has no members at all, which is reported
        // as an error.
        List<PeriodMember> periodMemberList = periodDim.getMemberList(PeriodMember.class);
        if (EmptyUtil.isEmpty(periodMemberList)) {
            result.addErrMessage(ResManager.loadKDString("编报类型未查询到期间成员。",
                    "ReportBizService_1", "tmc-fpm-business"));
            return result;
        }
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        // Collects every descendant of each top-level period member that matches the report's
        // period type and period id. For month-week reporting, year-week children are added as
        // well, so week periods under both hierarchies become candidates.
        for (PeriodMember periodMember : periodMemberList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType.getPeriodType(), reportPeriodId));
            if (PeriodType.MONTH_WEEK == periodType.getPeriodType()) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodId));
            }
        }
        if (EmptyUtil.isEmpty(reportPeriodMemList)) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员。",
                    "ReportBizService_2", "tmc-fpm-business"));
            return result;
        }

        // startDateEnd is the latest period start date that may be generated now. With no
        // start-type rule it stays at the current moment, so only periods that have already
        // started qualify.
        Date nowDate = new Date();
        Date startDateEnd = new Date();
        // For the natural-day rule, the window reaches N days past today. For example, on the 10th
        // with N = 5, periods starting up to the 15th are included.
        if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE) {
            // 期间开始日期N天前
            startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
        } else if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) {
            // 期间开始日期N个工作日前
            startDateEnd = WorkCalenderLoadUtils.getMidnightDateTime();
            // For the working-day rule, the duty org's calendar is loaded from now to one year
            // ahead, and getStartDateEnd derives the latest start date from the prepare and that
            // calendar.
            Date nextYear = DateUtils.getNextYear(nowDate, 1);

            ReportWorkCalendar workCalendar = getWorkCalendar(reportWorkCalendarMap, dutyOrg, nowDate, nextYear);
            startDateEnd = getStartDateEnd(prepare, nextYear, workCalendar);
        }
        // 期间开始日期需在当前月第一天与最晚开始日期之间
        Date currMonthFirstDay = DateUtils.getFirstDayOfCurMonth();
        // Effectively final copy, needed by the lambda below and reused later as the end of the
        // per-org calendar range.
        Date finalStartDateEnd = startDateEnd;
        // Keeps periods whose start lies between the first day of the current month and
        // startDateEnd, both inclusive. For example, on 10 June with a window end of 15 June, a
        // period starting 1 June or 15 June is kept, one starting 20 June is not yet due, and one
        // starting in May is dropped.
        reportPeriodMemList = reportPeriodMemList.stream().filter(reportPeriod -> currMonthFirstDay.compareTo(reportPeriod.getStartDate()) <= 0
                && finalStartDateEnd.compareTo(reportPeriod.getStartDate()) >= 0).collect(Collectors.toList());

        // Disabled periods in the window do not fail the run. Their names are joined with commas
        // into one tip message, and they are then filtered out.
        List<PeriodMember> unEnableList = reportPeriodMemList.stream().filter(item -> !item.isEnable()).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(unEnableList)) {
            List<String> nameList = unEnableList.stream().map(DimMember::getName).collect(Collectors.toList());
            result.addTipsMessage(String.format(ResManager.loadKDString("期间“%1$s”被禁用，数据生成已跳过。",
                    "ReportBizService_3", "tmc-fpm-business"), String.join(",", nameList))
            );
        }

        reportPeriodMemList = reportPeriodMemList.stream().filter(DimMember::isEnable).collect(Collectors.toList());
        // Being left with no periods here means every period in the window was disabled.
        if (EmptyUtil.isEmpty(reportPeriodMemList)) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员。",
                    "ReportBizService_4", "tmc-fpm-business"));
            return result;
        }
        List<PeriodMember> finalReportPeriodMemList = reportPeriodMemList;
        // ============== 获取启用的资金计划模板 ================
        List<ReportTemplate> templateList = tempRepo.loadTemplateByPeriodType(prepare.getSystemId(), reportPeriodId);
        if (templateList.size() == 0) {
            result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，无需重复生成。", "ReportBizService_5", "tmc-fpm-business"));
            return result;
        }

        // The summary-plan config is optional. When present, it maps each org member id to whether
        // that org is a summary audit node. Collectors.toMap throws IllegalStateException if two
        // config rows share an org member id.
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(prepare.getSystemId(), reportPeriodId);
        Map<Long, Boolean> orgAndSumMapTep = null;
        if (sumPlanParamConfig != null) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            orgAndSumMapTep = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));
        }

        Map<Long, Boolean> orgAndSumMap = orgAndSumMapTep;
        // Keeps released, enabled main-table templates that have at least one user id. Because &&
        // binds tighter than ||, planning templates always pass, while summary templates pass only
        // when a summary config exists. Therefore orgAndSumMap is non-null for every summary
        // template handled below.
        templateList = templateList.stream().filter(item -> item.isRelease() && item.isEnable() && item.isMainTable() && !EmptyUtil.isEmpty(item.getUserIdList())
                && (TemplateUseType.PLANING == item.getTemplateUse() || TemplateUseType.SUMMARY == item.getTemplateUse() && orgAndSumMap != null)).collect(Collectors.toList());
        if (templateList.size() == 0) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板。",
                    "ReportBizService_6", "tmc-fpm-business"));
            return result;
        }

        // Template lookup by id; this toMap has no merge function, so duplicate template ids would
        // throw.
        Map<Long, ReportTemplate> templateMap = templateList.stream().collect(
                Collectors.toMap(ReportTemplate::getId, Function.identity()));
        // ============== 获取授权责任组织列表 ================
        // 查询责任组织维度
        Dimension dimensionOfOrg = system.getMainDimensionByDimType(DimensionType.ORG);
        // Ids of enabled org members. The template user-id lists below are matched against these
        // ids, so those entries are treated as org member ids.
        List<Long> enableOrgIds = dimensionOfOrg.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList());

        // Maps each template to the subset of its user ids that are enabled orgs; on a duplicate
        // template id the first mapping wins. The lists in this map are later trimmed in place and
        // read back when conditions are built.
        Map<Long, List<Long>> templateUserMap = templateList.stream()
                .collect(Collectors.toMap(ReportTemplate::getId,
                        tpl -> tpl.getUserIdList().stream().filter(userid -> !EmptyUtil.isEmpty(enableOrgIds) && enableOrgIds.contains(userid)).collect(Collectors.toList()), (prev, next) -> prev));
        // For summary templates, orgs that the config does not mark as summary audit nodes are
        // removed. A summary template left with no orgs is removed from templateList but keeps its
        // entry in templateUserMap, which is only read for templates still in the list.
        for (Iterator<Map.Entry<Long, List<Long>>> iterable = templateUserMap.entrySet().iterator(); iterable.hasNext(); ) {
            Map.Entry<Long, List<Long>> next = iterable.next();
            Long tplId = next.getKey();
            ReportTemplate template = templateMap.get(tplId);
            if (template.getTemplateUse() == TemplateUseType.SUMMARY) {
                List<Long> orgIdS = templateUserMap.get(tplId);
                List<Long> needRemove = new ArrayList<>(orgIdS.size());
                for (Long orgId : orgIdS) {
                    if (orgAndSumMap != null) {
                        if (!orgAndSumMap.get(orgId)) {
                            needRemove.add(orgId);
                        }
                    }
                }
                // removeAll changes the list held inside templateUserMap, so the trimmed org set
                // is what condition building sees.
                orgIdS.removeAll(needRemove);
                if (orgIdS.size() == 0) {
                    templateList.remove(template);
                }
            }
        }

        if (templateList.size() == 0) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板。",
                    "ReportBizService_7", "tmc-fpm-business"));
            return result;
        }
        // ============== 获取子模板 ===============
        Map<Long, List<Long>> templateAndSubMap = templateList.stream().collect(
                Collectors.toMap(ReportTemplate::getId, item ->
                        item.getAccountSettings().stream().filter(accountItem -> accountItem.getChildTemplateId() != null).map(TemplateAccountSetting::getChildTemplateId
                        ).collect(Collectors.toList()), (prev, next) -> prev));

        List<String> requestIds = new ArrayList<>(10);
        List<String> requestSuccessIds = new ArrayList<>(10);
        List<String> requestFailIds = new ArrayList<>(5);
        // The mutex request covers both main and child template ids as strings, so a concurrent
        // generation touching any of the same templates is refused.
        requestIds.addAll(templateAndSubMap.keySet().stream().map(item -> item.toString()).collect(Collectors.toList()));
        List<String> subValues = templateAndSubMap.values().stream().flatMap(Collection::stream).map(item -> item.toString()).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(subValues)) {
            requestIds.addAll(subValues);
        }
        // 对主模板和子模板申请互斥
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, "fpm_template", "genReport");
        // Everything from here runs under the locks, and the finally block releases only the ids
        // recorded as granted, on every exit path.
        try {
            for (Iterator<Map.Entry<String, Boolean>> iterable = request.entrySet().iterator(); iterable.hasNext(); ) {
                Map.Entry<String, Boolean> entry = iterable.next();
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                    continue;
                }
                requestFailIds.add(key);
            }
            // 如果模板申请互斥数据失败：则返回错误数据：数据正在处理中，请稍后重试。
            if (requestFailIds.size() > 0) {
                result.addErrMessage(ResManager.loadKDString("数据正在处理中，请稍后重试。",
                        "ReportBizService_8", "tmc-fpm-business"));
                return result;
            }

            // ============== 获取符合条件的报表 ================

            // 条件 被选择的组织 和被选择的期间 生成报告（注意要排除禁用的组织）
            List<ReportUniqueCondition> conditionList = new ArrayList<>();
            // Builds the full condition set as template × period × org. For example, one main
            // template with two child templates, three orgs and two periods gives (1 + 2) × 3 × 2
            // = 18 conditions. Child conditions carry the main template as their parent id.
            for (ReportTemplate template : templateList) {
                for (PeriodMember periodMemberItem : finalReportPeriodMemList) {
                    // A template whose effective date is later than the period start is skipped
                    // for that period only.
                    if (template.getEffectiveDate() != null && template.getEffectiveDate().compareTo(periodMemberItem.getStartDate()) > 0) {
                        continue;
                    }
                    List<Long> reportOrgIds = templateUserMap.get(template.getId());
                    // An empty org list is only logged; the loops below then add no conditions for
                    // that template and period.
                    if (EmptyUtil.isEmpty(reportOrgIds)) {
                        logger.info("No enable reportOrg of Template:{}", template.getId());
                    }
                    for (Long reportOrgId : reportOrgIds) {
                        ReportUniqueCondition reportUniqueCondition = new ReportUniqueCondition();
                        reportUniqueCondition.setReportOrgId(reportOrgId);
                        reportUniqueCondition.setReportPeriodId(periodMemberItem.getId());
                        reportUniqueCondition.setTemplateId(template.getId());
                        conditionList.add(reportUniqueCondition);
                    }
                    List<Long> subTemplateIds = templateAndSubMap.get(template.getId());
                    if (!EmptyUtil.isEmpty(subTemplateIds)) {
                        for (Long subTemplateId : subTemplateIds) {
                            for (Long reportOrgId : reportOrgIds) {
                                ReportUniqueCondition reportUniqueCondition = new ReportUniqueCondition();
                                reportUniqueCondition.setReportOrgId(reportOrgId);
                                reportUniqueCondition.setReportPeriodId(periodMemberItem.getId());
                                reportUniqueCondition.setTemplateId(subTemplateId);
                                reportUniqueCondition.setParentTemplateId(template.getId());
                                conditionList.add(reportUniqueCondition);
                            }
                        }
                    }
                }
            }

            // The repository reports, for each condition, whether a report already exists.
            // Generation continues only if at least one condition maps to false.
            Map<ReportUniqueCondition, Boolean> existResult = reportRepo.loadReportGenInfo(conditionList);
            boolean hasNotExistRecord = existResult.containsValue(Boolean.FALSE);
            if (!hasNotExistRecord) {
                result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成。",
                        "ReportBizService_9", "tmc-fpm-business"));
                return result;
            }

            // Conditions still lacking a report. Their template ids, main and child alike, plus
            // the statistical-analysis templates attached to those main templates, form the set of
            // templates to back up before generation.
            List<ReportUniqueCondition> unGenInfoList = existResult.entrySet().stream().filter(item -> !item.getValue()).map(item -> item.getKey()).collect(Collectors.toList());
            // 需要备份到的预算模版 Id
            List<Long> needBackupTemplateIdList = unGenInfoList.stream().map(ReportUniqueCondition::getTemplateId).collect(Collectors.toList());
            // 统计分析模板 id
            List<Long> anaysisTplIdS = templateList.stream()
                    .filter(item -> needBackupTemplateIdList.contains(item.getId()) && item.getStatAnalysisTemplateList() != null)
                    .map(ReportTemplate::getStatAnalysisTemplateList).flatMap(Collection::stream).map(ReportTemplate::getId).collect(Collectors.toList());
            needBackupTemplateIdList.addAll(anaysisTplIdS);
            // The backed-up templates are the ones attached to the new reports, so later edits to
            // a live template do not affect these reports.
            List<ReportTemplate> backupTemplateList = tempRepo.backupTemplateList(needBackupTemplateIdList);

            // ============== 保存报表 ===============

            List<ReportGenerateInfo> reportGenerateInfoList = new ArrayList<>(5);
            Map<String, ReportGenerateInfo> reportGenerateInfoMap = reportGenerateInfoList.stream().collect(Collectors.toMap(item -> String.join("#", item.getReportOrgId() + "", item.getPeriodMemberId() + "", item.getParentTemplateId() + ""), Function.identity(), (left, right) -> left));

            // Id lookups for orgs and periods; on duplicate ids the first entry wins.
            Map<Long, DimMember> orgMap = orgMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (left, right) -> left));
            Map<Long, PeriodMember> periodMap = finalReportPeriodMemList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (left, right) -> left));
            // Keyed by getCopyId, so looking up a condition's template id returns the backed-up
            // copy of that template.
            Map<Long, ReportTemplate> backTemplateMap = backupTemplateList.stream().collect(Collectors.toMap(ReportTemplate::getCopyId, Function.identity(), (left, right) -> left));
            // 批次内同期间、同组织的，应该是同样的生成规则。

            Map<Set<Long>, JSONObject> createdDateMap = new HashMap<>(16);
            // 工作日历查询的起始日期：当前月第一天往前365天
            Date dateFrom = DateUtils.getLastDay(currMonthFirstDay, 365);
            for (ReportUniqueCondition reportUniqueCondition : unGenInfoList) {
                Long currPeriodMemId = reportUniqueCondition.getReportPeriodId();
                Long currReportOrgId = reportUniqueCondition.getReportOrgId();
                Set<Long> periodOrgKey = new HashSet<>();
                periodOrgKey.add(currPeriodMemId);
                periodOrgKey.add(currReportOrgId);

                // Child conditions are grouped under their parent, and main conditions under
                // themselves. The key therefore has the form org#period#parent, for example
                // 1001#2002#3003.
                Long parentTemplateId = reportUniqueCondition.getParentTemplateId() == null ? reportUniqueCondition.getTemplateId() : reportUniqueCondition.getParentTemplateId();

                String reportGenerateInfoKey = String.format("%s#%s#%s", currReportOrgId + "", currPeriodMemId + "", parentTemplateId + "");
                // 获取报告生成信息根据组织、期间、模板
                ReportGenerateInfo reportGenerateInfo = reportGenerateInfoMap.get(reportGenerateInfoKey);
                if (reportGenerateInfo == null) {
                    reportGenerateInfo = new ReportGenerateInfo();
                    // 组织、启用日期、禁用日期验证
                    OrgMember orgMember = (OrgMember) orgMap.get(currReportOrgId);
                    // 期间，日期验证
                    PeriodMember periodMemberItem = periodMap.get(currPeriodMemId);
                    // Only checked when the org has an enable date. The condition is dropped if
                    // the org is enabled after the period ends, or disabled before the period
                    // starts.
                    if (orgMember.getEnableDate() != null
                            && (orgMember.getEnableDate().compareTo(periodMemberItem.getEndDate()) > 0
                            || (orgMember.getDisableDate() != null && orgMember.getDisableDate().compareTo(periodMemberItem.getStartDate()) < 0))) {
                        continue;
                    }
                    // 获取周期
                    JSONObject dataInfo = createdDateMap.get(periodOrgKey);
                    if (dataInfo == null) {
                        Date periodStartDate = periodMemberItem.getStartDate();
                        dataInfo = new JSONObject();
                        // 开始日期
                        Date startDate = periodStartDate;
                        // Natural-day rule: the report opens N calendar days before the period
                        // start.
                        if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE) {
                            // 期间开始日期N天前
                            startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
                        } else if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) {
                            // Working-day rule: the reporting org's own calendar is tried first,
                            // then the duty org's. With no usable calendar, the start date falls
                            // back to N natural days.
                            ReportWorkCalendar workCalendar = getWorkCalendar(reportWorkCalendarMap, orgMember, dateFrom, finalStartDateEnd);
                            if (workCalendar == null) {
                                workCalendar = getWorkCalendar(reportWorkCalendarMap, dutyOrg, dateFrom, finalStartDateEnd);
                            }
                            if (workCalendar == null || workCalendar.getStartDate() == null || workCalendar.getCalendarSet() == null || workCalendar.getCalendarSet().size() <= 0) {
                                //该组织未查到生效的工作日历，则按照自然日计算。
                                startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
                            } else {
                                // Walks back one day at a time and counts only days present in the
                                // calendar set. For example, with N = 3 and a period starting
                                // Monday the 10th on a weekday calendar, Sunday and Saturday are
                                // not counted, and Friday, Thursday and Wednesday reach the count,
                                // giving a start date of the 5th.
                                Set<Date> calendarSet = workCalendar.getCalendarSet();
                                int index = 0;
                                while (index < prepare.getStartDateDay()) {
                                    // Once the walk passes the calendar's start date, the
                                    // remaining count is taken as natural days. For example, with
                                    // N = 3 and index = 1, diff is 2 and the date moves back diff
                                    // - 1 = 1 more day before the loop stops.
                                    if (startDate.compareTo(workCalendar.getStartDate()) < 0) {
                                        //最近一次的工作日历早于工作日的N个工作日，剩余工作日期需要按照自然日的方式往前计算
                                        int diff = prepare.getStartDateDay() - index;
                                        startDate = DateUtils.getLastDay(startDate, diff - 1);
                                        break;
                                    }
                                    startDate = DateUtils.getLastDay(startDate, 1);
                                    // 计算工作日
                                    if (calendarSet.size() > 0 && calendarSet.contains(startDate)) {
                                        index++;
                                    }
                                }
                            }
                        }
                        // The close date defaults to the period end. PERIOD_START_BEFORE uses N
                        // days before the period start, and PERIOD_END_BEFORE uses N days before
                        // the period end; for example, a period ending 30 June with N = 2 closes
                        // on 28 June.
                        Date endDate = periodMemberItem.getEndDate();
                        if (prepare.getCloseDateType() == ReportPreCloseType.PERIOD_START_BEFORE) {
                            endDate = DateUtils.getLastDay(periodStartDate, prepare.getCloseDateDay());
                        } else if (prepare.getCloseDateType() == ReportPreCloseType.PERIOD_END_BEFORE) {
                            endDate = DateUtils.getLastDay(endDate, prepare.getCloseDateDay());
                        }
                        // 关闭时间
                        LocalTime closeTime = prepare.getCloseTime();
                        // When the level rule is on, orgs at or below the configured level (a
                        // larger level number) use the sub close time. For example, with
                        // FOUR_AND_BELOW an org at level 5 gets subCloseTime, while one at level 3
                        // keeps the normal time.
                        if (prepare.isCtrOrgLevel()) {//按责任组织层级启用
                            if ((prepare.getReportPreSubLevel() == ReportPreSubLevel.SIX_AND_BELOW && orgMember.getLevel() >= 6)
                                    || (prepare.getReportPreSubLevel() == ReportPreSubLevel.FIVE_AND_BELOW && orgMember.getLevel() >= 5)
                                    || (prepare.getReportPreSubLevel() == ReportPreSubLevel.FOUR_AND_BELOW && orgMember.getLevel() >= 4)
                                    || (prepare.getReportPreSubLevel() == ReportPreSubLevel.THREE_AND_BELOW && orgMember.getLevel() >= 3)
                                    || (prepare.getReportPreSubLevel() == ReportPreSubLevel.TWO_AND_BELOW && orgMember.getLevel() >= 2)
                            ) {
                                closeTime = prepare.getSubCloseTime();
                            }
                        }
                        // Keeps only the calendar date of endDate in the system default zone and
                        // replaces its time of day with the close time. For example, 28 June 00:00
                        // with a close time of 18:00 becomes 28 June 18:00.
                        Instant instant = endDate.toInstant();
                        ZoneId zoneId = ZoneId.systemDefault();
                        LocalDate localDate = instant.atZone(zoneId).toLocalDate();
                        LocalDateTime localDateTime = LocalDateTime.of(localDate, closeTime);
                        endDate = Date.from(localDateTime.atZone(zoneId).toInstant());

                        // Exchange-rate date options: the report start date, the last day of the
                        // month before the period start (a period starting 15 June gives 31 May),
                        // the period start itself, or the first day of the period's month. Any
                        // other type leaves the rate date null.
                        ReportPreRateDateType rateDateType = prepare.getRateDateType();
                        Date rateDate = null;
                        if (ReportPreRateDateType.REPORT_START_CUR == rateDateType) {
                            rateDate = startDate;
                        } else if (ReportPreRateDateType.PERIOD_LASTMONTH_END == rateDateType) {
                            Date lastMonth = DateUtils.getLastMonth(periodStartDate, 1);
                            rateDate = DateUtils.getLastDayOfMonth(lastMonth);
                        } else if (ReportPreRateDateType.PERIOD_STARTDAY_CUR == rateDateType) {
                            rateDate = periodStartDate;
                        } else if (ReportPreRateDateType.PERIOD_MONTHFIRST_FIRST == rateDateType) {
                            rateDate = DateUtils.getFirstDayOfMonth(periodStartDate);
                        }
                        // The dates are stored in a fastjson JSONObject and read back with
                        // getDate, so every condition sharing the same period–org pair receives
                        // the same three values.
                        dataInfo.put("startDate", startDate);
                        dataInfo.put("endDate", endDate);
                        dataInfo.put("rateDate", rateDate);
                        createdDateMap.put(periodOrgKey, dataInfo);
                    }
                    Date startDate = dataInfo.getDate("startDate");
                    Date endDate = dataInfo.getDate("endDate");
                    Date rateDate = dataInfo.getDate("rateDate");

                    reportGenerateInfo.setSystemId(prepare.getSystemId());
                    reportGenerateInfo.setCloseDate(endDate);
                    reportGenerateInfo.setExchangeRateDate(rateDate);
                    reportGenerateInfo.setExchangeRateTableId(prepare.getExchangeRateTableId());
                    reportGenerateInfo.setReportOrgId(currReportOrgId);
                    // reportPeriodId is the prepare's period-type id, while periodMemberId is the
                    // concrete period this report covers.
                    reportGenerateInfo.setReportPeriodId(prepare.getReportPeriodId());
                    reportGenerateInfo.setPeriodMemberId(currPeriodMemId);
                    reportGenerateInfo.setParentTemplateId(parentTemplateId);
                    reportGenerateInfo.setStartDate(startDate);
                    reportGenerateInfoList.add(reportGenerateInfo);
                }

                // The template list is created on first use; each condition then adds its
                // backed-up template, main or child, to the info.
                List<ReportTemplate> reportTemplates = reportGenerateInfo.getTemplateList();
                reportTemplates = reportTemplates == null ? new ArrayList<>(5) : reportTemplates;
                reportGenerateInfo.setTemplateList(reportTemplates);
                ReportTemplate reportTemplate = backTemplateMap.get(reportUniqueCondition.getTemplateId());
                reportTemplates.add(reportTemplate);
            }

            // The list is empty here only when every pending condition was skipped by the org
            // enable/disable date check.
            if (EmptyUtil.isEmpty(reportGenerateInfoList)) {
                result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成。",
                        "ReportBizService_10", "tmc-fpm-business"));
                return result;
            }

            // The bitmap from queryEffectedDownReport is passed to filterReportGenerateInfoList,
            // which may remove entries and write warnings into the result. If nothing remains, the
            // warning text is turned into the error, and the warning is cleared.
            BitMap<Long, Long> bitMap = queryEffectedDownReport(templateList, sumPlanParamConfig, system, finalReportPeriodMemList);
            filterReportGenerateInfoList(bitMap, reportGenerateInfoList, result, system);
            if (EmptyUtil.isEmpty(reportGenerateInfoList)) {
                result.addErrMessage(result.getWarnMessage());
                result.setWarnMessage("");
                return result;
            }

            // Builds the report objects in memory from the generate infos. buildSumPlanRecord then
            // derives summary-plan records from those reports and the backed-up templates.
            FpmOperateResult<List<Report>> genResult = reportService.generateReport(system, reportGenerateInfoList);
            List<Report> allReportList = genResult.getData();
            List<SumPlanRecord> sumPlanRecords = buildSumPlanRecord(allReportList, system, backTemplateMap);

            // 在新事务中保存报表和汇总计划记录
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    logger.info("Generated Report, Saving {} Reports into DB ", allReportList.size());
                    // Reports are saved as headers without data, and the returned ids become the
                    // method's result data.
                    List<Long> ids = reportRepo.saveReportWithoutData(allReportList);
                    List<Long> sumPlanRecordIdList = null;
                    if (!EmptyUtil.isEmpty(sumPlanRecords)) {
                        logger.info("Generated Sumplan Record, Saving {} Records into DB ", sumPlanRecords.size());
                        //保存汇总计划运行记录
                        sumPlanRecordIdList = sumPlanRepository.saveSumPlanRecord(sumPlanRecords);
                    }
                    result.setData(ids);
                    // A message is published only when summary-plan records were saved. It carries
                    // their ids on the fpm.sum_plan_sum topic with the FPM_SUMPLAN_SUM business
                    // type.
                    if (!EmptyUtil.isEmpty(sumPlanRecordIdList)) {
                        TMCMQPublisher tmcmqPublisher = new TMCMQPublisher();
                        TMCMQSendDTO tmcmqSendDTO = new TMCMQSendDTO();
                        tmcmqSendDTO.setAppId("fpm");
                        tmcmqSendDTO.setBusinessType(MQBusinessTypeEnum.FPM_SUMPLAN_SUM);
                        tmcmqSendDTO.setMsgContent(sumPlanRecordIdList);
                        tmcmqSendDTO.setTopicName("fpm.sum_plan_sum");
                        tmcmqPublisher.sendMsg(tmcmqSendDTO);
                    }
                    logger.info("Finish Generating Report ...");

                    // Runs with the saved report ids while the transaction handle is still open;
                    // an exception here is caught below and marks the whole save for rollback.
                    handleSDKServiceByParam(ids);
                    return result;
                } catch (Exception e) {
                    txHandle.markRollback();
                    logger.error("生成报表-报表入库异常", e);
                    result = FpmOperateResult.error(String.format(ResManager.loadKDString("生成报表-报表入库异常：%1$s。",
                            "ReportBizService_11", "tmc-fpm-business"), e.getMessage()));
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(JSONObject.toJSONString(e));
        } finally {
            // Runs on every exit after the request, including the early returns and the rethrow.
            // Only ids whose locks were granted are released.
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_template", "genReport");
        }
        // Reached only when the save block caught an exception, so the result here is always the
        // save error.
        return result;
    }
}
