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
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.tmc.fpm.extpoint.IReportBizSDKService;
import kd.sdk.tmc.fpm.param.AfterReportGenerateParam;
import kd.sdk.tmc.fpm.param.BaseDataParam;
import kd.sdk.tmc.fpm.param.BeforeLoadRollReportDataParam;
import kd.sdk.tmc.fpm.param.BeforeLoadRollReportDataResult;
import kd.sdk.tmc.fpm.param.ReportMergeSmartValParam;
import kd.sdk.tmc.fpm.param.ReportMergeSmartValResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mq.TMCMQSendDTO;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateServiceFactory;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportActAmountCalculateServiceImpl;
import kd.tmc.fpm.business.mvc.service.dto.BizBillInReportDTO;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.service.innertrade.impl.ReportInnerTradeCheckServiceImpl;
import kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy.DimMemberMappingStrategy;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.business.utils.WorkCalenderLoadUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.property.ReportProp;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Service implementation that coordinates repositories and domain services to turn a
 * report-prepare configuration into saved, empty report shells.
 */
public class ReportBizService implements IReportBizService {

    /**
     * Shared by all instances.
     */
    private static Log logger = LogFactory.getLog(ReportBizService.class);
    /**
     * Collaborators are obtained once per instance from FpmServiceFactory, either here in field
     * initializers or in the constructor, and are then shared by every call on this instance.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    /**
     * 报表仓储服务
     */
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    private ITemplateRepository tempRepo = FpmServiceFactory.getBizService(ITemplateRepository.class);
    /**
     * 报表服务
     */
    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
    /***
     * 报表数据查询服务
     */
    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    /**
     * Persists report data. It saves both the current report and, through sumDataToParent, the
     * parent report's rows under the parent's system id.
     */
    private IReportDataSaveService reportDataSaveService;
    /**
     * Repository obtained from the service factory when the instance is created; it also
     * loads the approved-amount record of a summary record.
     */
    private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);
    /**
     * Runs a parameterised update and checks its result; here it serves only the zero-report flag
     * update.
     */
    private IDataSaveService dataSaveService;
    /**
     * Used to sync report data after an audit or reverse audit, but only when there is no parent
     * summary org.
     */
    private ISyncShrekReportDataService shrekReportDataService;
    private SumPlanDataService sumPlanDataService;
    /**
     * Persists the task record that asyncUpdateUnCompleteApprovedRecordIfNeed builds before the
     * record is published over MQ.
     */
    private TaskHandleService taskHandleService;
    private ReportCalculateService scopeCalculateService;
    /**
     * Computes the pre/actual amounts of a report during saveReport, after the formulas have been
     * calculated.
     */
    private ReportCalculateService preActAmountCalculateService;
    /**
     * Fetches the business bills that satisfy the query parameter built in smartGetVal.
     */
    private IMatchRuleBizBillQueryService matchRuleBizBillQueryService;
    /**
     * Stores the link between a report and the bills that supplied its data, keyed by bill id.
     * Used to move in/out collection records to their audited or reverse-audited status.
     */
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
                        if (!Boolean.TRUE.equals(orgAndSumMap.get(orgId))) {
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
                    reportGenerateInfoMap.put(reportGenerateInfoKey, reportGenerateInfo);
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
     *
     * Stateful only through the two repository fields, which are fetched from the service factory when
     * the instance is created.
     */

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
     * Builds the sheet of the selected page of a report, as the report form shows it or exports it.
     */
    @Override
    public FpmOperateResult<IReportDataManager> loadReportDataManager(Long reportId, Long systemId, List<Long> pageDimMemberIds, String pageId, int executorType) {
        FundPlanSystem system = dimRepo.loadSystem(systemId);
        FpmOperateResult<Report> load = this.loadReport(reportId, system, true);
        if (!load.isSuccess()) {
            return FpmOperateResult.error(load.getMessageList());
        }
        return FpmOperateResult.success(ReportDataManagerFactory.createDataManager(system, load.getData(), pageDimMemberIds, pageId, executorType));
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
        List<BeforeLoadRollReportDataResult> resultList = pluginProxy.callReplace(proxy -> proxy.beforeLoadRollReportData(extParam));
        // With no implementation, or an empty first result, roll data is loaded as usual; only the
        // first result is used.
        if (EmptyUtil.isEmpty(resultList) || EmptyUtil.isEmpty(resultList.get(0))){
            return false;
        }
        return resultList.get(0).isSkipLoadRollData();
    }

    /*
     * Loads a fund plan report with its data and reshapes that data into the form used for display and
     * calculation. The public load path reads the report and its plan system, adds roll data when the
     * report is not an initial report, folds detail-input rows into one row per dimension combination,
     * and can split metrics. Private helpers gather the reference period's data for the same
     * organisation and system. That data is summed per dimension combination, turned into
     * opening-balance rows for the first period, and joined by the reference period's auxiliary rows.
     * The repositories are shared fields, and most helpers change the report's own data list in place.
     *
     * Holds no per-call state beyond the shared service references, so each method works only on the
     * report and system passed to it.
     */

    /**
     * Splits metric values only when the report asks for it. Auxiliary rows are set aside and
     * appended back unchanged at the end. With queryRefData, current-period rows and
     * reference-period rows are split on separate paths and then joined.
     */
    private void trySplitReportData(Report report, boolean queryRefData){
        if (report.needSplit()) {
            ReportTemplate template = report.getTemplate();
            List<ReportData> reportDataList = new ArrayList<>(report.getReportDataList());
            // 附属信息的数据不拆分
            List<ReportData> auxiliaryReportDataList = reportDataList.stream().filter(ReportData::isAuxiliaryInfo).collect(Collectors.toList());
            // 需要拆分的报表数据
            List<ReportData> amtReportDataList = reportDataList.stream().filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
            // The report's list is swapped to amount rows only, because the report-level split
            // works on the report's current list and must not see auxiliary rows.
            report.setReportDataList(amtReportDataList);

            if (queryRefData) {
                // 1、先只保留原报表数据中非参考年月的数据
                List<ReportData> currentPeriodReportData = amtReportDataList.stream().filter(item -> !item.getDimValByDimType(DimensionType.PERIOD).equals(report.getReferencePeriodMember().getId())).collect(Collectors.toList());
                // Reference-period rows are removed here so that the report-level split below
                // handles only the current periods. They are split separately afterwards.
                report.setReportDataList(currentPeriodReportData);
            }

            // 先拆分原报表数据
            MetricValueUtils.splitMetric(report);
            // Reference rows are taken again from the full amount list, since the report's list
            // now holds only current-period rows.
            if (queryRefData) {
                // 拆分 参考年月 的数据
                List<ReportData> refReportData = amtReportDataList.stream().filter(item -> item.getDimValByDimType(DimensionType.PERIOD).equals(report.getReferencePeriodMember().getId())).collect(Collectors.toList());
                // Metric ids come from the reference positions of every template report type whose
                // id equals the report's period type id. An empty list is passed as is to the
                // split.
                List<Long> metricIdList =
                        template.getReportTypeList().stream().filter(rt ->
                                        Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId()))
                                .map(TemplateReportType::getReferencePosList).flatMap(Collection::stream)
                                .map(DimMember::getId).collect(Collectors.toList());
                List<ReportData> newReportDataList = MetricValueUtils.splitMetric(refReportData,report.getTemplate(), metricIdList);
                // Adds to the report's list in place, so that list must be modifiable after
                // splitting.
                report.getReportDataList().addAll(newReportDataList);
            }
            // Auxiliary rows are appended last, after every split, so they are never split.
            report.getReportDataList().addAll(auxiliaryReportDataList);
        }
    }

    /**
     * Collapses all main-table rows whose subject uses detail input into one row per dimension
     * combination, found through the unsplit index tree. Secondary tables and empty data lists
     * return with no change. The merged row keeps the dimensions of the first row in its tree node
     * and holds the sum of each amount.
     */
    private void mergeDetailInputReportData(FundPlanSystem system, Report report) {
        if(!report.getTemplate().isMainTable()){
            // 副表无需进行明细数据的合并
            return;
        }
        List<ReportData> reportDataList = report.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // Subject values are read by the id of the system's main subject dimension. A row without
        // a value for that dimension is never merged.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 非拆分前的索引树
        DimensionIndexTree indexTree = report.getIndexTree(system, false);
        ReportTemplate template = report.getTemplate();
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // 拆分前的明细输入科目
        Set<Long> detailInputSubjects = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
        // 拆分前需要合并的明细数据
        List<ReportData> detailInputRdList = reportDataList.stream().filter(item -> !item.isAuxiliaryInfo()).filter(item -> {
            // The subject value is cast to Long, so subject members must be stored as Long ids.
            Object subjectMemId = item.getDimValByDimensionId(subjectDim.getId());
            if (subjectMemId == null) {
                return false;
            }
            return detailInputSubjects.contains((Long) subjectMemId);
        }).collect(Collectors.toList());
        
        // 所有维度组合 去重
        Set<DimensionInfoBean> dimBeanList = detailInputRdList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template)).collect(Collectors.toSet());
        
        // 拷贝一份现有的数据，后面用于操作合并后的数据
        Set<ReportData> reportDataSet = Collections.synchronizedSet(new HashSet<>(reportDataList));
        // The keys are processed in parallel, which is why the working set is a synchronized set.
        // Each key removes its own rows and adds one sum. For example, two rows with plan amounts
        // 100 and 50 in one node become one row with plan amount 150.
        dimBeanList.parallelStream().forEach(dimensionInfoBean -> {
            TreeNode treeNode = indexTree.find(dimensionInfoBean);
            if(treeNode == null || EmptyUtil.isEmpty(treeNode.getDataList())) {
                logger.info("ReportBizService treeNode is null or dataList is empty");
                return;
            }
            List<Object> dataList = treeNode.getDataList();
            // The first row is copied for its dimensions and then its amounts are cleared, so the
            // loop below adds each row exactly once, the first row included.
            ReportData sumReportData = new ReportData((ReportData) dataList.get(0));
            sumReportData.clearAmt();
            // 需要合并的数据进行合并
            dataList.forEach(item -> {
                ReportData reportData = (ReportData) item;
                sumReportData.addPlanAmt(reportData.getPlanAmt());
                sumReportData.addActAmt(reportData.getActAmt());
                sumReportData.addLockAmt(reportData.getLockAmt());
                sumReportData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                sumReportData.addReportPlanAmt(reportData.getReportPlanAmt());
                sumReportData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                // 原始数据删除
                reportDataSet.remove(reportData);
            });
            // 合并后的数据归入原始数据
            reportDataSet.add(sumReportData);
        });
        // The list is rebuilt from a set, so the original row order is not kept.
        report.setReportDataList(new ArrayList<>(reportDataSet));
        // The cached index tree was built from the old rows, so it is dropped to make later
        // lookups rebuild it from the merged list.
        report.clearIndexTree();
    }

    /**
     * Returns the reference period's data, summed per dimension combination, for the report's
     * organisation and system. Along the way it may add opening-balance rows and reference
     * auxiliary rows straight into the report's own list. An empty list is returned when no
     * reference report, report id or query result is found.
     */
    private List<ReportData> loadReferencePeriodReportData(FundPlanSystem system, Report report) {
        // 获取当前报表的参考年月数据，并返回
        // 1、获取参考年月的报表Report
        // 2、并根据参考年月的报表Report中获取到所有参考年月的数据信息
        //      3、将所有的参考年月的数据划分为当前年月的数据
        ReportTemplate template = report.getTemplate();
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        ReportQDTO reportQDTO = new ReportQDTO();
        // The organisation is taken from the first company member only, so the report needs at
        // least one company member.
        reportQDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
        reportQDTO.setBodySysId(system.getId());
        reportQDTO.setReportPeriodId(referencePeriodMember.getId());
        List<Report> reports = reportRepo.loadSimpleReport(reportQDTO, prop -> prop.setNeedTemplate(true));
        if (EmptyUtil.isEmpty(reports)) {
            return new ArrayList<>(0);
        }
        
        // Stays null when no reference report matches. The empty check below then returns an empty
        // list.
        List<Long> reportIds = null;
        if (!report.getTemplate().isMainTable()) {
            List<TemplateDim> subjectDim = report.getTemplate().getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                    .collect(Collectors.toList());
            Set<Long> subjectMemIds = subjectDim.stream().map(TemplateDim::getMemberScope).flatMap(Collection::stream).collect(Collectors.toSet());
            // For a secondary table, only the first secondary reference report whose subject scope
            // covers every subject member of the current template is used.
            for (Report refReport : reports) {
                if (refReport.getTemplate().isMainTable()) {
                    continue;
                }
                Optional<TemplateDim> subjectDimOp = refReport.getTemplate().getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                        .findFirst();
                if (!subjectDimOp.isPresent()) {
                    continue;
                }
                TemplateDim templateDim = subjectDimOp.get();
                // For example, a current subject scope of {1, 2} is matched by a reference scope
                // of {1, 2, 3} but not by {1, 3}.
                boolean containsAll = templateDim.getMemberScope().containsAll(subjectMemIds);
                if (containsAll) {
                    reportIds = Collections.singletonList(refReport.getId());
                    break;
                }
            }
        } else {
            // For a main table, every main-table report of the reference period is queried
            // together.
            reportIds = reports.stream().filter(item -> item.getTemplate().isMainTable()).map(Report::getId).collect(Collectors.toList());
        }
        if (EmptyUtil.isEmpty(reportIds)) {
            return new ArrayList<>(0);
        }
        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setReportIdS(reportIds);
        queryDTO.setEffectFlag(true);
        queryDTO.setMainTable(report.getTemplate().isMainTable());
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // The capacity leaves room for every template dimension except the period. The period
        // entry is added after the loop.
        List<Dimension> dimIdList = new ArrayList<>(allTemplateDim.size() - 1);
        List<List<Object>> dimValList = new ArrayList<>(allTemplateDim.size() - 1);
        // 参考年月的维度与当前的维度模板的维度应该一致，只是参考年月的数据，年月是参考年月，把年月以外的维度和取值（从模板取）添加进查询条件
        // start 把当前报表的年月以外为一致的维度和取值添加进查询条件
        for (TemplateDim templateDim : allTemplateDim) {
            // Every non-period dimension is filtered by the current template's member scope, so
            // the reference rows line up with the current template's dimensions.
            if (templateDim.getDimType() != DimensionType.PERIOD) {
                Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
                dimIdList.add(periodDim);
                dimValList.add(new ArrayList<>(templateDim.getMemberScope()));
            }
        }
        // end
        // 添加年月维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // The period dimension is placed last, filtered only by the reference period id.
        dimIdList.add(periodDim);
        List<Object> periodValList = new ArrayList<>(1);
        periodValList.add(referencePeriodMember.getId());
        dimValList.add(periodValList);

        // The value lists of the custom dimensions are replaced by one shared list before the
        // query is built.
        addCustomMemberIfNeed(dimIdList, dimValList);

        queryDTO.setReportPeriodId(referencePeriodMember.getId());
        queryDTO.setDimIdList(dimIdList);
        queryDTO.setDimValList(dimValList);
        queryDTO.setNeedDimIfValueIsNotEmpty(true);
        // 根据查询条件查询出参考年月的报表数据
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);
        if (EmptyUtil.isEmpty(resultList)) {
            return new ArrayList<>(0);
        }
        List<ReportData> reportDataList = ReportHelper.convert(resultList);
        // Rows are grouped by their evaluated dimension combination, so rows from several
        // reference reports with equal dimensions become one row.
        Map<EvalDimensionCombination, List<ReportData>> dimValMap = reportDataList.stream().collect(Collectors.groupingBy(EvalDimensionCombination::getEvalDimensionCombinationByReportData));
        List<ReportData> finalAddReportDataList = new ArrayList<>(reportDataList.size());
        Collection<List<ReportData>> values = dimValMap.values();
        for (List<ReportData> currReportDataList : values) {
            // 拷贝的维度及附属字段
            ReportData needCopyData = currReportDataList.get(0);
            // 合并多个相同维度取值的报表数据
            BigDecimal reduce = currReportDataList.stream().map(ReportData::getPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Null amounts are skipped, and an all-null group sums to zero. For example, actual
            // amounts of 30, null and 20 give 50.
            BigDecimal actAmt = currReportDataList.stream().map(ReportData::getActAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal lockAmt = currReportDataList.stream().map(ReportData::getLockAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal reportPlanAmt = currReportDataList.stream().map(ReportData::getReportPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal originalPlanAmt = currReportDataList.stream().map(ReportData::getOriginalPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal planReferenceAmt = currReportDataList.stream().map(ReportData::getPlanReferenceAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The copy keeps the first row's id and dimensions. Row and column are reset to 0
            // because the summed row has no grid position of its own.
            ReportData reportData = new ReportData(needCopyData);
            reportData.setId(needCopyData.getId());
            reportData.setRow(0);
            reportData.setCol(0);
            // 取值为 本期金额
            reportData.setPlanAmt(reduce);
            reportData.setLockAmt(lockAmt);
            reportData.setActAmt(actAmt);
            reportData.setReportPlanAmt(reportPlanAmt);
            reportData.setOriginalPlanAmt(originalPlanAmt);
            reportData.setPlanReferenceAmt(planReferenceAmt);
            finalAddReportDataList.add(reportData);
        }
        // 获取期初数
        obtainBeginOfTermData(report, finalAddReportDataList, system);
        // Auxiliary field ids come from the template report types whose id equals the report's
        // period type id. No such fields means no auxiliary query.
        List<Long> auxIdList =
                template.getReportTypeList().stream().
                        filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId())).
                        map(TemplateReportType::getAuxiliaryFieldList)
                        .flatMap(Collection::stream)
                        .map(AuxiliaryField::getId).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(auxIdList)) {
            // 查询参考年月的附属数据
            List<ReportData> refAuxDataList = queryRefAuxData(template, system, referencePeriodMember);
            // Keeps only the auxiliary rows that carry at least one of the selected field ids.
            refAuxDataList.removeIf(rd -> auxIdList.stream().noneMatch(auxId -> rd.getAuxiliaryValMap().containsKey(auxId)));
            // These rows go into both the report's list and the returned list.
            report.getReportDataList().addAll(refAuxDataList);
            finalAddReportDataList.addAll(refAuxDataList);
        }
        return finalAddReportDataList;
    }

    /**
     * 汇总所有自定义维度的取值，并让每个自定义维度都使用这同一份取值列表
     * */
    protected void addCustomMemberIfNeed(List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // Custom-dimension values are collected in list order, duplicates included. For example,
        // the lists [a] and [b, c] become one list [a, b, c].
        List<Object> allCusMemberId = new ArrayList<>();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                allCusMemberId.addAll(dimValList.get(i));
            }
        }
        // Every custom dimension then holds the same list instance, so a later change through one
        // entry shows in all of them.
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                dimValList.set(i,allCusMemberId);
            }
        }
    }

    /**
     * Turns end-of-term subject rows from the reference data into opening-balance rows for the
     * report's first period. It runs only for non-initial reports of plan type REPORTPLAN, and
     * only where the matching opening subject is a manual-input subject. An existing matching row
     * has its plan amount overwritten, otherwise a new row is added to the report.
     */
    private void obtainBeginOfTermData(Report report, List<ReportData> finalAddReportDataList, FundPlanSystem system) {
        // 1.1 查出来的每一条数据，把科目是期末数的换成对应的期初数科目
        // 1.2 只处理期初科目为手工录入的数据
        // 1.3 把期初数据上的年月替换为第一期年月，维度按维度type定位
        // 1.4 把替换后的数据放入当前报表reportDataList中，根据匹配规则，有则取值为查询得到的值，没有则新增，行列为0，本期金额为查出来的值
        if (report.getInitFlag()
                || report.getReportPlanType() != ReportPlanType.REPORTPLAN
        ) {
            // Initial reports and other plan types get no opening-balance rows.
            return;
        }
        ReportTemplate template = report.getTemplate();
        // Manual-input subjects are read from the template's account settings. An opening subject
        // outside this set is never filled.
        Set<Long> manualInputSubjects = template.getAccountSettings().stream().filter(i -> ReportInputType.isManualInput(i.getInputType().getNumber()))
                .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
        // 获取期末与期初对应的科目id
        Map<Long, Long> endToBeginOfTermMap = DimensionInfoHelper.getAutoPlanAmtBeginEndSubjectReverseMap(system);
        // An empty end-to-opening subject map means there is nothing to convert.
        if (endToBeginOfTermMap.isEmpty()) {
            return;
        }
        // 根据科目id过滤出期末数的数据
        List<ReportData> endOfTermDataList = finalAddReportDataList.stream().filter(reportData -> {
            Long dimVal = (Long) reportData.getDimValByDimType(DimensionType.SUBJECTS);
            return endToBeginOfTermMap.containsKey(dimVal);
        }).collect(Collectors.toList());
        // 根据年月真实日期排序，找到最初年月
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream().map(PeriodMember.class::cast).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        // Periods are sorted by start date and the earliest becomes the target. This requires at
        // least one current period member.
        PeriodMember firstPeriodMember = sortedPeriodList.get(0);
        for (ReportData reportData : endOfTermDataList) {
            // Rows with no actual amount are skipped, because the actual amount is what becomes
            // the opening plan amount.
            if (reportData.getActAmt() == null) {
                continue;
            }
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            List<Object> targetDimValList = new ArrayList<>(dimValList);
            // 科目在这个获取到的dim和valList中的位置相同
            int accountIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get());
            // The subject value is found by the position of the subject dimension in the row's
            // dimension list, since dimensions and values share positions. A row with no subject
            // dimension would make get() throw.
            Long removeId = (Long) targetDimValList.remove(accountIndex);
            Long beginId = endToBeginOfTermMap.get(removeId);
            // Skipping here also covers an end subject whose mapped opening id is not a
            // manual-input subject.
            if (!manualInputSubjects.contains(beginId)){
                // 期初取值如果不是手工录入放弃生成
                continue;
            }
            // The value is put back at the same index so the order of the other dimensions is
            // kept.
            targetDimValList.add(accountIndex, beginId);
            // 将年月替换成第一个时间周期
            int periodIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get());
            // The period value is replaced by the first period in the same way, located by the
            // period dimension's position.
            targetDimValList.remove(periodIndex);
            targetDimValList.add(periodIndex,firstPeriodMember.getId());
            // A row matches when it has the same number of values and contains all target values,
            // in any order. For example, values (B, P1, X) match a row (X, B, P1).
            Optional<ReportData> first = report.getReportDataList().stream().filter(item -> item.getDimValList().size() == targetDimValList.size() && new HashSet<>(item.getDimValList()).containsAll(targetDimValList)).findFirst();
            if (first.isPresent()) {
                ReportData targetReportData = first.get();
                // For an existing row, only the plan amount is overwritten with the reference
                // actual amount. Its other amounts stay as they were.
                targetReportData.setPlanAmt(reportData.getActAmt());
            } else {
                // A new row starts with zero amounts except the plan amount, has version 1, and
                // sits at row 0, column 0.
                ReportData newReportData = new ReportData();
                newReportData.setActAmt(BigDecimal.ZERO);
                newReportData.setPlanAmt(reportData.getActAmt());
                newReportData.setLockAmt(BigDecimal.ZERO);
                newReportData.setOriginalPlanAmt(BigDecimal.ZERO);
                newReportData.setOffsetAmt(BigDecimal.ZERO);
                newReportData.setReportPlanAmt(BigDecimal.ZERO);
                newReportData.setVersion(1);
                newReportData.setDimValList(targetDimValList);
                // The report period id comes from the first member of the report's period list, so
                // that list must not be empty.
                newReportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                newReportData.setAmountUnit(report.getTemplate().getAmountUnit());
                newReportData.setMainTable(report.getTemplate().isMainTable());
                newReportData.setCol(0);
                newReportData.setRow(0);
                newReportData.setDimList(dimList);
                report.getReportDataList().add(newReportData);
            }
        }
    }

    /**
     * Queries the reference period's auxiliary rows for the template's organisation and non-column
     * dimensions. Every other result is dropped. The organisation is sent as the report
     * organisation instead of as a dimension filter, and the period dimension is filtered by the
     * fixed value 0L.
     */
    @Override
    public List<ReportData> queryRefAuxData(ReportTemplate template, FundPlanSystem system,  PeriodMember referencePeriodMember) {
        ReportDataQueryObject auxDataQueryDTO = new ReportDataQueryObject();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // Capacity is the template dimension count minus the column dimensions, because column
        // dimensions are not used as filters.
        int size = allTemplateDim.size() - template.getColDimList().size();
        List<Dimension> dimIdList = new ArrayList<>(size);
        List<List<Object>> dimValList = new ArrayList<>(size);
        for (TemplateDim templateDim : allTemplateDim) {
            if (templateDim.getDimType().isOrgDim()) {
                // Only the first member of the organisation scope is used, and organisation
                // dimensions never enter the dimension lists.
                auxDataQueryDTO.setReportOrgId(templateDim.getMemberScope().get(0));
                continue;
            }
            if(templateDim.getDimType().isPeriodDim()){
                Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
                dimIdList.add(periodDim);
                List<Object> memberScope = new ArrayList<>(1);
                // The period filter is the fixed value 0L, not the template's period scope. The
                // reference period is passed on its own as the report period id.
                memberScope.add(0L);
                dimValList.add(memberScope);
                continue;
            }
            // Column dimensions are skipped unless they are organisation or period dimensions,
            // which the branches above already handled.
            if (templateDim.getLocation() != DimLocation.COL) {
                Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
                dimIdList.add(periodDim);
                dimValList.add(new ArrayList<>(templateDim.getMemberScope()));
            }
        }
        auxDataQueryDTO.setReportPeriodId(referencePeriodMember.getId());
        auxDataQueryDTO.setMainTable(template.isMainTable());
        auxDataQueryDTO.setDimIdList(dimIdList);
        auxDataQueryDTO.setDimValList(dimValList);
        auxDataQueryDTO.setEffectFlag(true);
        // 根据查询条件查询出附属字段数据
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(auxDataQueryDTO);
        // Amount rows returned by the same query are removed, so only auxiliary rows are
        // converted.
        resultList.removeIf(result -> !result.isAuxiliaryInfo());
        return ReportHelper.convert(resultList);
    }

    /**
     * Same as the three-argument load with splitting turned off.
     */
    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(Long reportId, MetricHeader metricHeader) {
        return this.loadReportNotContRefData(reportId, false, metricHeader);
    }

    /**
     * Loads the report and its plan system, adds roll data for non-initial reports, merges
     * detail-input rows, and splits metrics if asked. A KDBizException becomes an error result
     * with its message. Other exceptions are not caught.
     */
    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(Long reportId, boolean isSplit, MetricHeader metricHeader) {
        try {
            Report report = reportRepo.loadReport(reportId);
            FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());
            
            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            // Roll data is loaded only for non-initial reports, and a failed roll load returns its
            // messages without merging.
            if (!report.getInitFlag()) {
                FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
                if (!rollDataResult.isSuccess()) {
                    return FpmOperateResult.error(rollDataResult.getMessageList());
                }
                report.getReportDataList().addAll(rollDataResult.getData());
            }

            // Merging runs before the optional split, because it uses the unsplit index tree and
            // the template's unsplit detail-input subjects.
            mergeDetailInputReportData(system, report);
            if (isSplit) {
                MetricValueUtils.splitMetric(report);
            }
            return FpmOperateResult.success(report);
        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }

    /*
     * Loads a plan report for display and submits batches of reports for saving. Loading fetches the
     * report and its fund plan system, then mutates the report's data list in place: it may add
     * roll-over data from the previous reporting period (clearing and recomputing auto-valued
     * subjects), add reference-period data, merge detail-input data and split it. Submitting loads all
     * reports with their dimensions and uses the first report's system for the whole batch.
     * Detail-template reports are handled first, then fixed-template reports, and each is saved
     * through the save service.
     */

	@Override
	public FpmOperateResult<Report> loadReportByParam(ReportQueryParamDTO queryParamDTO) {

		// Both checks run before any repository access, so a load never starts without a report
		// id.
		FpmAssertUtil.isNotNull(queryParamDTO, "param dto is null");
		FpmAssertUtil.isNotNull(queryParamDTO.getReportId(), "param report id is null");

		Long reportId = queryParamDTO.getReportId();
		Boolean queryRefData = queryParamDTO.getQueryRefData();
		Boolean queryRollData = queryParamDTO.getQueryRollData();

		Report report = reportRepo.loadReport(reportId);

		FundPlanSystem system = queryParamDTO.getSystem();
		// A caller may pass an already loaded system to avoid a second load; otherwise the
		// report's own system id is used.
		if (system == null) {
			system = dimRepo.loadSystem(report.getSystemId());
		}

		//加载滚动编制数据及自动取值数据
		if (queryRollData) {
			// Roll data is appended into the report's own data list; a failure aborts the whole
			// load and passes the messages on.
			FpmOperateResult<Report> rollDataResult = loadRollDataAndAutoPlanAmt(report, system);
			if (!rollDataResult.isSuccess()) {
				return FpmOperateResult.error(rollDataResult.getMessageList());
			}
		}

		//查询参照期间数据
		PeriodMember referencePeriodMember = report.getReferencePeriodMember();
		// Reference data is added only when the flag is set and the report actually has a
		// reference period; it joins the same list, so the merge and split steps below also see
		// it.
		if (queryRefData && Objects.nonNull(referencePeriodMember)) {
			List<ReportData> reportData = loadReferencePeriodReportData(system, report);
			report.getReportDataList().addAll(reportData);
		}

		//合并明细录入主子表数据
		mergeDetailInputReportData(system, report);

		//拆分编报数据
		trySplitReportData(report, queryRefData);
		
		//明细表模板按需增加科目资金流向列
		TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);
		// The result wraps the same report instance that the previous steps modified.
		return FpmOperateResult.success(report);
	}

	/**
	 * 加载滚动编报数据、自动取期初、期转发生、本期发生、期末
	 */
	private FpmOperateResult<Report> loadRollDataAndAutoPlanAmt(Report report, FundPlanSystem system) {

		// An initialized report already holds its saved data, so no roll-over data is added and
		// nothing is recalculated.
		if (report.getInitFlag()) {	//已初始化的查询数据
			return FpmOperateResult.success();
		}

		//滚动编报数据
		FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
		if (!rollDataResult.isSuccess()) {
			return FpmOperateResult.error(rollDataResult.getMessageList());
		}
		// Roll data is appended before the clearing step, so roll rows of auto-valued subjects in
		// the first period are cleared too.
		report.getReportDataList().addAll(rollDataResult.getData());
		
		//开启自动取值时，自动取值数据清0后再取值
		if(!EmptyUtil.isEmpty(report.getReportDataList())){
			//清空首期间中开启自动取值科目的数据
			PeriodMember firstPeriod = ReportHelper.getFirstPeriod(report);
			Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
			// Key presence in this map is what marks a subject as auto-valued in the filter below;
			// both keys and values form the calculation scope.
			Map<Long, Long> beginEndSubjectMap = DimensionInfoHelper.getBeginEndSubjectMap(system, false);
			List<ReportData> reportDataList = report.getReportDataList();
			//滚动数据处理
			reportDataList.stream()
					.filter(item -> {
						Object dimVal = item.getDimValByDimensionId(subjectDim.getId());
						if (!(dimVal instanceof Long)) {//非科目维度
							return false;
						}
						boolean offAutoPlanAmt = !beginEndSubjectMap.containsKey((Long) dimVal);
						if (offAutoPlanAmt) {			//未开启自动取值
							return false;
						}
						Object periodId = item.getDimValByDimType(DimensionType.PERIOD);
						if (!(periodId instanceof Long)) {//非期间维度
							return false;
						}
						return Objects.equals(periodId, firstPeriod.getId());
					})
					.forEach(ReportData::clearAmt);
			
			//查询自动取值科目id列表，添加期初/期转发生等科目
			Set<Long> beginEndSet = new HashSet<>(16);
			beginEndSubjectMap.forEach((k,v)->{
				beginEndSet.add(k);
				beginEndSet.add(v);
			});
			List<ReportData> beginEndData = reportDataList.stream().filter(item -> {
				Object dimVal = item.getDimValByDimensionId(subjectDim.getId());
				return beginEndSet.contains((Long) dimVal);
			}).collect(Collectors.toList());
			// The calculation runs only when scope rows exist; it receives the whole report plus
			// this subset as the scope.
			if(!EmptyUtil.isEmpty(beginEndData)){
				ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
				reportCalculateDTO.setReport(report);
				reportCalculateDTO.setSystem(system);
				reportCalculateDTO.setScopeData(beginEndData);
				scopeCalculateService.calculateReport(reportCalculateDTO);
			}
		}
		return FpmOperateResult.success();
	}

	@Override
	public FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system) {
		// Delegates with isSplit false.
		return loadRollReportData(report, system, false);
	}

	@Override
	public FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system,
			boolean isSplit) {
		// The result stays empty, and is still returned as success, unless the period type rolls
		// and the template is used for planning.
		List<ReportData> reportDataList = new ArrayList<>(16);

		ReportPeriodType reportPeriodType = report.getReportPeriodType();
		ReportTemplate template = report.getTemplate();
		logger.info("计划编制滚动编报-是否滚动数据查询，{}|{}", reportPeriodType.isRoll(), template.getTemplateUse() == TemplateUseType.PLANING);
		if (reportPeriodType.isRoll() && template.getTemplateUse() == TemplateUseType.PLANING) {
			List<PeriodMember> periodMemberList = report.getPeriodMemberList();
			Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
			Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

			// The report's first period member is treated as the current period, so the report
			// needs at least one period member.
			PeriodMember currPeriod = periodMemberList.get(0);

			List<PeriodMember> periodDimMemberList = periodDim.getMemberList(PeriodMember.class);
			PeriodType periodType = reportPeriodType.getPeriodType();
			List<PeriodMember> reportPeriodMemList = new ArrayList<>(8);
			// Collects every period member of the report's period type under each root member; for
			// month-week reports, year-week members are also candidates.
			for (PeriodMember periodMember : periodDimMemberList) {
				reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
				if (PeriodType.MONTH_WEEK == periodType) {
					reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
				}
			}

			// The previous period is the candidate with the latest start date strictly before the
			// current one. E.g. with candidates starting Jan 1, Feb 1 and Mar 1 and a current
			// period starting Mar 1, Feb 1 is chosen. If there is none, nothing is queried.
			Optional<PeriodMember> prePeriodOp = reportPeriodMemList.stream()
					.filter(item -> item.getStartDate().compareTo(currPeriod.getStartDate()) < 0)
					.max(Comparator.comparing(PeriodMember::getStartDate));
			logger.info("存在上一期间，则需要查询滚动数据，{}", prePeriodOp.isPresent());

			if (prePeriodOp.isPresent()) {
				boolean isFixed = template.getTemplateType().isFixed();
				DimensionIndexTree indexTree = null;
				// The index tree is built only for fixed templates, where it is used to skip rows
				// the report already holds.
				if (isFixed) {
					indexTree = report.getIndexTree(system, false);
				}

				// The query targets effective data of the template's copy, the first company
				// member's org and the previous period, honouring the split flag.
				ReportDataQueryObject queryDTO = new ReportDataQueryObject();
				queryDTO.setEffectFlag(true);
				PeriodMember prePeriodMember = prePeriodOp.get();
				queryDTO.setOrgTemplateId(template.getCopyId());
				queryDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
				queryDTO.setReportPeriodId(prePeriodMember.getId());
				queryDTO.setSplit(isSplit);

				//指标维度
				TemplateDim metricTplDim = template.getMetricTplDim();
				if (EmptyUtil.isNoEmpty(metricTplDim)) {
					queryDTO.setMetricMemberScope(metricTplDim.getMemberScope());
				}

				List<Dimension> dimIdList = new ArrayList<>(1);
				// The period dimension is always first, so the first value list added to
				// dimValList must be the period ids.
				dimIdList.add(periodDim);
				if (template.getTemplateType() == TemplateType.FIXED) {
					dimIdList.add(subjectDim);
				}
				queryDTO.setDimIdList(dimIdList);
				List<List<Object>> dimValList = new ArrayList<>(1);

				ReportPeriodType reportType = report.getReportPeriodType();
				List<Object> periDimValList;
				// With a detail period type and no detail in the roll, the first period is dropped
				// (periods [P1, P2, P3] give [P2, P3]); with detail in the roll, all child members
				// of every period are used; without a detail period type, all period ids are used.
				if (Objects.nonNull(reportType.getDetailPeriodType())) {
					if (!report.isRollContainsDetail()) {
						//去除第一个核算期间后续的期间列表
						 periDimValList = periodMemberList.subList(1,periodMemberList.size())
								.stream().map(DimMember::getId).collect(Collectors.toList());
					}
					else {
						periDimValList = periodMemberList.stream().map(DimMember::getAllChildMember)
								.flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
					}
				}
				else {
					periDimValList = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
				}
				dimValList.add(periDimValList);
				if (isFixed) {
					// Fixed templates also filter by the template's configured account ids, added
					// after the period list to match the dimension order.
					List<Object> accountIdList = template.getAccountSettings().stream()
							.map(item -> (Object) item.getAccountMemId()).collect(Collectors.toList());
					dimValList.add(accountIdList);
				}
				queryDTO.setDimValList(dimValList);
				List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);

				//过滤为零的数据
				resultList = resultList.stream()
						.filter(item -> !NumberUtils.equals(item.getPlanAmt(), BigDecimal.ZERO))
						.collect(Collectors.toList());

				List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
				//获取明细录入科目
				List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
				Set<Long> detailInputSubjectIds = accountSettings.stream()
						.filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
						.map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());

				// For a main table with detail-input subjects, any row carrying one of those
				// subject ids among its non-null dimension values is dropped.
				if (template.isMainTable() && !EmptyUtil.isEmpty(detailInputSubjectIds)) {
					resultList = resultList.stream()
							.filter(item -> item.getDimValList().stream().filter(Objects::nonNull).noneMatch(detailInputSubjectIds::contains))
							.collect(Collectors.toList());
				}

				for (ReportDataQueryResult reportDataQueryResult : resultList) {

					List<Object> currDimValList = reportDataQueryResult.getDimValList();

					if (EmptyUtil.isNoEmpty(metricTplDim)) {
						allTemplateDim.add(metricTplDim);
					}
					// Each dimension id of the result is mapped to its template dimension, in the
					// same order as the values.
					List<TemplateDim> dimList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
					for (Long dimId : reportDataQueryResult.getDimIdList()) {
						TemplateDim templateDim = allTemplateDim.stream().filter(item -> dimId.equals(item.getDimensionId())).findFirst().get();
						dimList.add(templateDim);
					}

					//判断当前数据在树中是否存在，存在则不覆盖
					if (isFixed) {
						TreeNode treeNode = indexTree.find(DimensionInfoHelper.getDimensionInfoBean(dimList, currDimValList,
								t -> isSplit || t.getDimType() != DimensionType.METRIC));
						if (Objects.nonNull(treeNode) && !EmptyUtil.isEmpty(treeNode.getDataList())) {
							//数据已存在则不覆盖
							continue;
						}
					}

					ReportData reportData = new ReportData();
					reportData.setActAmt(reportDataQueryResult.getActAmt());
					reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
					reportData.setLockAmt(reportDataQueryResult.getLockAmt());
					reportData.setOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
					reportData.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
					reportData.setReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
					// The new row's version is one higher than the source row's version.
					reportData.setVersion(reportDataQueryResult.getVersion() + 1);
					reportData.setBigDecimalValueOrDefault(reportDataQueryResult.getBigDecimalValue());
					reportData.setDimValList(currDimValList);
					// Rows are attached to the current report's first period rather than to the
					// previous period they came from.
					reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
					reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
					reportData.setMainTable(template.isMainTable());
					reportData.setCol(reportDataQueryResult.getCol());
					reportData.setRow(reportDataQueryResult.getRow());
					reportData.setSourceIdList(reportDataQueryResult.getSourceIdList());
					reportData.setDimList(dimList);
					reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
					reportData.setAuxiliaryValMap(reportDataQueryResult.getAuxiliaryValMap());
					reportData.setAuxiliaryInfo(!EmptyUtil.isEmpty(reportDataQueryResult.getAuxiliaryValMap()));

					reportDataList.add(reportData);
				}

				//清空树索引
				report.clearIndexTree();
			}

			// Only detail templates have their rolled rows renumbered.
			if (template.getTemplateType().isDetail()) {
				rollDataResetPosition(reportDataList, template, reportPeriodType.getDetailPeriodType() != null);
			}
		}

		return FpmOperateResult.success(reportDataList);
	}

	/**
	 * 明细滚动数据重置行号
	 */
	private void rollDataResetPosition(List<ReportData> reportDataList, ReportTemplate template,
			boolean hasDetailPeriod) {
		//重置滚动数据行号
		Report tempReport = new Report();
		tempReport.setReportDataList(reportDataList);
		// Renumbering starts after the header rows and the total rows.
		int dataStartRow = template.getDataStartRow(hasDetailPeriod);
		dataStartRow += template.getTotalRow();
		Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
		List<Long> pageDimList = pageDimAndValGroup.getLeft();
		List<List<Long>> right = pageDimAndValGroup.getRight();
		for (List<Long> pageDimIdList : right) {
			List<Object> pageDimValList = pageDimIdList.stream().map(item -> (Object) item).collect(Collectors.toList());
			List<ReportData> currPageDataList = tempReport.getReportDataByDimInfo(pageDimList, pageDimValList);
			int currPageMinRow = dataStartRow;
			// A TreeMap keeps rows in ascending order. Each distinct row takes the next free slot
			// if it lies below it. E.g. with start 5 and rows {7, 7, 9}, both row-7 entries become
			// 5 and 9 becomes 6; a row 3 stays 3 but still uses up slot 5.
			Map<Integer, List<ReportData>> rowAndDataMap = currPageDataList.stream()
					.collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toList()));
			for (Iterator<Map.Entry<Integer, List<ReportData>>> iterator = rowAndDataMap.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<Integer, List<ReportData>> next = iterator.next();
				Integer row = next.getKey();
				List<ReportData> currRowDataList = next.getValue();
				if (row > currPageMinRow) {
					for (ReportData reportData : currRowDataList) {
						reportData.setRow(currPageMinRow);
					}
				}
				currPageMinRow++;
			}
		}
	}

	/**
	 * 批量提交编报表
	 */
	@Override
	public void batchSubmitReport(Set<Long> reportIds) {
		// An empty id set is rejected; if no reports load, nothing is submitted.
		FpmAssertUtil.isNotEmpty(reportIds, "reportIds is empty");
		List<Report> reports = reportRepo.loadReportWithAllDimension(reportIds);
		if (EmptyUtil.isEmpty(reports)) {
			return;
		}

		//取第一个报表的体系
		FundPlanSystem system = dimRepo.loadSystem(reports.get(0).getSystemId());

		//明细提交处理
		handleDetailReports(reports, system);

		//处理固定表提交
		handleFixedReport(reports, system);
	}

	private void handleFixedReport(List<Report> reports, FundPlanSystem system) {

		// Only non-detail templates are handled here; detail ones were handled before.
		List<Report> reportList = reports.stream().filter(item -> !item.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());
		if (EmptyUtil.isEmpty(reportList)) {
			return;
		}

		for (Report report : reportList) {
			// An initialized sub-table only has its zero-report flag recomputed and stored; its
			// data is not saved again.
			if (!report.getTemplate().isMainTable() && report.getInitFlag()) {
				//非主子表主子结构子表处理，将子表的零报告数据更新至数据库
				setZeroReport(report);
				updateZeroReport(report.getId(), report.isZeroReport());
				continue;
			}

			// An initialized main table gets its empty data regenerated, is recalculated, and is
			// saved.
			if (report.getTemplate().isMainTable() && report.getInitFlag()) {
				//根据配置，生成空数据
				reportService.genEmptyReportData(report, system, false);

				//公式反算，先根据映射配置，生成反算映射的目标值
				reportService.calculateReport(report, system);

				//计算调整值、参考值、源表公式等
				calculatePreAmount(report, system);

				//反算和公式计算出的数据中是否有映射配置的数据，有则覆盖
				reportService.reBuildReportData(report, system);

				//零报告标记
				setZeroReport(report);

				//保存
				reportDataSaveService.saveReportData(report);
				continue;
			}

			//非已创建数据时，复制下级数据
			createReportData(report, system);
			//1.公式反算，先根据映射配置，生成反算映射的目标值
			reportService.calculateReport(report, system);

			//2.计算调整值、参考值、源表公式
			calculatePreAmount(report, system);

			//3.反算和公式计算出的数据中是否有映射配置的数据，有则覆盖
			reportService.reBuildReportData(report, system);

			//4.父级表更新
			sumDataToParent(report, system);

			// The current user becomes the informant only when none is recorded yet.
			if (EmptyUtil.isEmpty(report.getInformantErId())) {
				report.setInformantErId(RequestContext.get().getCurrUserId());
				report.setInformanStr(RequestContext.get().getUserName());
			}
			report.setInitFlag(true);
			setZeroReport(report);
			//保存数据
			reportDataSaveService.saveReportData(report);
		}
	}

	private void handleDetailReports(List<Report> reports, FundPlanSystem system) {

		List<Report> detailReport = reports.stream().filter(item -> item.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());
		if(EmptyUtil.isEmpty(detailReport)){
			return;
		}

		//没有初始化过，则查询滚动数据
		detailReport.forEach(item -> {
			// An initialized detail report only has its zero flag recomputed, its data checked,
			// and the flag stored.
			if(item.getInitFlag()) {
				setZeroReport(item);
				ReportHelper.checkReportData(item, system);
				updateZeroReport(item.getId(), item.isZeroReport());
				return;
			}
			// Roll-over amounts are cleared before summing to the parent, so only the row
			// structure is propagated.
			FpmOperateResult<List<ReportData>> operateResult = loadRollReportData(item, system);
			List<ReportData> dataList = operateResult.getData();
			if (!EmptyUtil.isEmpty(dataList)) {
				//清空滚动数据金额
				dataList.forEach(ReportData::clearAmt);
				item.setReportDataList(dataList);
				sumDataToParent(item, system);
			}

			ReportHelper.checkReportData(item, system);
			item.setInitFlag(true);
			item.setInformantErId(RequestContext.get().getCurrUserId());
			item.setInformanStr(RequestContext.get().getUserName());
			// The data list is emptied and the zero flag forced before saving, so a newly
			// initialized detail report is stored as a zero report.
			item.setReportDataList(new ArrayList<>(0));
			item.setZeroReport(true);
			//保存数据
			reportDataSaveService.saveReportData(item);
		});

		// Inner trade pool data is generated for every detail report in the batch, whether
		// initialized or not.
		List<Long> reportIds = detailReport.stream().map(Report::getId).collect(Collectors.toList());
		iReportInnerTradeCheckService.generateInnerTradePoolData(reportIds);
	}

	/**
	 * 设置零报告标记
	 */
	private void setZeroReport(Report report) {
		// A report counts as zero when it has no data rows or when every row's plan amount equals
		// zero.
		List<ReportData> reportDataList = report.getReportDataList();
		if (EmptyUtil.isEmpty(reportDataList)) {
			report.setZeroReport(true);
			return;
		}
		Optional<ReportData> any = reportDataList.stream()
				.filter(rd -> !NumberUtils.equalsZero(rd.getPlanAmt())).findAny();
		report.setZeroReport(!any.isPresent());
	}

    /*
     * Builds, fills and saves fund-plan reports and copies a child table's amounts up to its parent
     * (main) table. saveReport runs a fixed pipeline inside one transaction: replaceMainTableData
     * loads the stored detail-input plan rows into a main table, then the report formulas, the
     * pre/actual amounts, tree restoration and difference checks run, then sumDataToParent writes the
     * child's totals into the parent report, and only then is the report itself saved. smartGetVal
     * turns a bill match rule into a business-bill query, maps the matched bills into report data, and
     * then runs almost the same save pipeline. createReportData fills a new report in order: rolled
     * data and auto-planned amounts, then reference-period data, then empty cells.
     */

    /**
     * 更新零报
     *
     * @param reportId 报表id
     * @param zeroReport 是否零报
     */
    private void updateZeroReport(Long reportId, boolean zeroReport) {
        // The binder lambda gets each id from the single-element list and must add values in
        // placeholder order: the flag first ("1" for a zero report, otherwise "0"), then the id
        // for the where clause.
        dataSaveService.updateAndCheckResult(() -> "update t_fpm_report set fzeroreport=? where fid= ?", Collections.singletonList(reportId), (t, d) -> {
            d.add(zeroReport ? "1" : "0");
            d.add(t);
        });
    }

    /**
     * 创建报表数据。1、滚动取数；2、自动分配计划；3、参照期间取数；4、生成空数据；
     * @param report 报表
     * @param system 体系
     */
    private void createReportData(Report report, FundPlanSystem system) {
        // 滚动取数与自动分配计划金额
        loadRollDataAndAutoPlanAmt(report, system);
        //判断是否需要取参照期间数据
        if(Objects.nonNull(report.getReferencePeriodMember())){
            // Reference-period data is loaded only when the report has a reference period member,
            // and always after rolled data. Empty report data is generated last, once both sources
            // have been applied.
            loadReferencePeriodReportData(system, report);
        }
        // 生成空的报表数据
        reportService.genEmptyReportData(report, system);
    }

    /***
     * 保存报表数据
     * @param report 报表
     * @param system 体系
     * @return FpmOperateResult
     */
    @Override
    public FpmOperateResult<Boolean> saveReport(Report report, FundPlanSystem system) {
        logger.info(String.format("报表保存，%s", report.getId()));
        // The try-with-resources closes the handle on every path. Any work done inside, including
        // the parent table save in sumDataToParent, commits or rolls back as one unit.
        try (TXHandle tx = TX.required()) {
            try {
                // 用存量数据替换主表明细录入数据
                replaceMainTableData(report, system);
                // 计算公式及指标公式
                reportService.calculateReport(report, system);
                // 计算实录预实发生数
                calculatePreAmount(report, system);
                // 还原树状节点数据和计算公式
                reportService.reBuildReportData(report, system);
                // 校验差额与批注
                ReportHelper.checkReportDataAmt(report);
                // 汇总子表数据到主表
                sumDataToParent(report, system);
                // 保存报表数据
                return reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Marking rollback also undoes the parent report rows written earlier in this
                // transaction. The failure goes back to the caller as an error result instead of
                // being rethrown.
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * 计算实录的预实发生数
     * @param report 报表
     * @param system 体系
     */
    private void calculatePreAmount(Report report, FundPlanSystem system){
        // Wraps the report and system for the pre/actual calculation, which changes the report's
        // data in place.
        ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
        reportCalculateDTO.setReport(report);
        reportCalculateDTO.setSystem(system);
        preActAmountCalculateService.calculateReport(reportCalculateDTO);
    }

    /**
     * 将子表（当前表）的明细金额汇总到主表（父表）中
     *
     * @param report 当前报表
     * @param system 所属体系
     */
    private void sumDataToParent(Report report, FundPlanSystem system) {
        // 主表不需要汇总
        if (report.getTemplate().isMainTable()) {
            // A main table has no parent to sum into.
            return;
        }
        // 查询关联的父表
        Long parentReportId = reportRepo.queryParentReportId(report.getId());
        // The assertion uses a localised message when no parent report is linked to this child
        // report.
        FpmAssertUtil.isNotNull(parentReportId, ResManager.loadKDString("未找到关联的主表", "ReportBizService_17", "tmc-fpm-business" ));
        ReportNeedPropDTO propDTO = new ReportNeedPropDTO();
        // 只加载父报表
        Set<Long> reportIdSet = new HashSet<>(1);
        reportIdSet.add(parentReportId);
        propDTO.setNeedTemplate(true);
        propDTO.setNeedCompanyMember(true);
        propDTO.setNeedPeriodMember(true);
        // Only the parent id is requested, so the first element is the parent. Only its template,
        // company member and period member are loaded alongside the report.
        Report parentReport = reportRepo.loadSimpleReport(reportIdSet, propDTO).get(0);
        FpmAssertUtil.isNotNull(parentReport, ResManager.loadKDString("未找到关联的主表", "ReportBizService_17", "tmc-fpm-business" ));
        // Captured before the data list is swapped, so the restore step after summing knows
        // whether the list was empty to begin with.
        boolean subDataEmpty = EmptyUtil.isEmpty(report.getReportDataList());
        // 子表数据为空时，加载库中子表数据并清空金额，使主表对应数据随之清空
        if(subDataEmpty) {
            // With no rows in memory, the child's stored rows are read back and their amounts
            // cleared. For example, a stored child cell of 100 is sent up as 0, so the parent
            // drops those 100 instead of keeping them.
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setReportIdS(Collections.singletonList(report.getId()));
            queryObject.setMainTable(false);
            List<ReportDataQueryResult> subReportDataResults = reportDataQueryService.queryReportData(queryObject);
            if (!EmptyUtil.isEmpty(subReportDataResults)) {
                List<ReportData> subReportDataList = ReportHelper.convert(subReportDataResults);
                subReportDataList.forEach(ReportData::clearAmt);
                report.setReportDataList(subReportDataList);
                logger.info("summarySubData2Main 子表数据清空，清空主表数据");
            }
        }
        reportService.sumToParent(parentReport, report, system);
        if(subDataEmpty){
            // The cleared rows were only needed for summing. The child goes back to an empty data
            // list so later steps see what the caller passed in.
            report.setReportDataList(new ArrayList<>(0));
        }
        // 校验差额与批注
        ReportHelper.checkReportDataAmt(parentReport);
        // Only the parent's data list is saved here, inside the caller's transaction.
        reportDataSaveService.saveReportData(parentReport.getReportDataList(), parentReport.getSystemId());
    }

    /**
     * 树状表主表处理
     *
     * @param report 树状主表
     * @param system 主表体系
     */
    private void replaceMainTableData(Report report, FundPlanSystem system) {
        // Only a main (tree) table is replaced from stored data.
        if (!report.getTemplate().isMainTable()) {
            return;
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        ReportTemplate template = report.getTemplate();
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // 设置查询预算科目条件，预算科目条件设置为明细录入的预算科目成员
        List<List<Object>> dimValList = new ArrayList<>();
        // Only subject members whose account setting is DETAIL_INPUT are queried. Other input
        // types keep their in-memory values.
        List<Object> subjectIds = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType()).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
        if(EmptyUtil.isEmpty(subjectIds)){
            // 不存在明细格则不需要替换
            return;
        }
        // The value lists line up with the dimension list by position: one list of subject ids for
        // the single subject dimension.
        dimValList.add(subjectIds);

        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setReportIdS(Collections.singletonList(report.getId()));
        queryObject.setDimIdList(Collections.singletonList(subjectDim));
        queryObject.setDimValList(dimValList);
        queryObject.setMainTable(true);
        queryObject.setSplit(true);
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        // 查询主表数据，限定为模板上的度量成员范围
        TemplateDim metricTplDim = template.getMetricTplDim();
        if (EmptyUtil.isNoEmpty(metricTplDim)) {
            // Without a metric template dimension, the query has no metric member restriction.
            queryObject.setMetricMemberScope(metricTplDim.getMemberScope());
        }
        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryObject);

        //1.数据为空，不需要后续替换处理
        if (EmptyUtil.isEmpty(reportDataQueryResults)) {
            return;
        }
        //2.重构树状
        report.getIndexTree(system);
        // 实际有效的存量数据
        List<ReportData> dbRDList = ReportHelper.convert(reportDataQueryResults);
        // 过滤出预算金额
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Throws NoSuchElementException if the metric dimension has no member of type PLANAMT, so
        // every system must define one.
        MetricMember metricMember = metricDim.getAllDimMemberList().stream().map(item -> (MetricMember) item)
                .filter(item -> TemplateMetricType.PLANAMT == item.getTemplateMetricType())
                .findFirst().get();
        // Keeps only stored plan-amount rows that are not auxiliary info.
        dbRDList = dbRDList.stream().filter(item -> item.getDimValList().contains(metricMember.getId())).filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
        // Tree node rows are found among the stored rows. Their ids are then removed from the
        // in-memory list, so template tree nodes are replaced and not kept twice.
        List<ReportData> treeNodeDataList = report.getTreeNodeDataList(dbRDList);
        // 排除树节点数据后的报表数据
        Set<Long> treeNodeDataIdSet = treeNodeDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        List<ReportData> filterReportData = report.getReportDataList().stream().filter(item -> !treeNodeDataIdSet.contains(item.getId())).collect(Collectors.toList());
        // 用存量数据覆盖模板的预算科目
        report.clearTreeNodeData(dbRDList);
        report.mountReportData(dbRDList);
        // The merge removes in-memory rows that share an id with a stored row, then appends the
        // stored rows. Example: in-memory ids {1,2,3}, tree-node ids {2}, stored ids {3,4}:
        // filtering gives {1,3}, removing gives {1}, and the result is {1,3,4}.
        Set<Long> needRemoveSet = dbRDList.stream().map(ReportData::getId).collect(Collectors.toSet());
        filterReportData.removeIf(rd -> needRemoveSet.contains(rd.getId()));
        filterReportData.addAll(dbRDList);
        report.setReportDataList(filterReportData);

        // 3.初始化新增明细行的公式
        ReportTreeNodeFormulaManager formulaManager = report.getFormulaManager(system);
        // Formulas are set up for the tree nodes of the newly mounted stored rows, so added detail
        // lines take part in calculation.
        formulaManager.updateData(report.getTreeNodeList(dbRDList));
    }

    /**
     * Builds the bill query from the rule's mappings, maps the matched bills into the report, and
     * saves the report, its bill links and the parent totals in one transaction. A failure before
     * the save returns early with nothing written.
     */
    @Override
    public FpmOperateResult<Void> smartGetVal(BillMatchRule matchRule, Report report, FundPlanSystem system, List<TemplateDim> tplDimList, boolean isSyncPlanAmt) {
        logger.info("计划编制-智能取值");
        report.getId();

        // 科目范围由模板中明细录入的科目决定
        List<Long> subjectMemberScope = TemplateInfoHelper.getManualInputSubjectMemberIds(report.getTemplate());
        // With no manually entered subjects there is nothing to fill. A success message is
        // returned and nothing is saved.
        if (EmptyUtil.isEmpty(subjectMemberScope)) {
            FpmOperateResult<Void> success = FpmOperateResult.success();
            success.setSuccessMessage(ResManager.loadKDString("执行成功，对应计划编制表没有需要手工填报的计划科目。","ReportBizService_12","tmc-fpm-business"));
            return success;
        }

        MatchRuleBizBillQParam matchRuleBizBillQParam = new MatchRuleBizBillQParam();
        matchRuleBizBillQParam.setEntityType(matchRule.getEntityType());
        matchRuleBizBillQParam.setBaseCondition(matchRule.getApplyCondition());
        // These maps are empty here and are filled per mapping in the loop below, because the
        // parameter holds the same instances.
        Map<String,List<Object>> bizPropNameAndVal = new HashMap<>(16);
        Map<String,MatchPropType> bizPropAndPropType = new HashMap<>(16);
        matchRuleBizBillQParam.setBizPropNameAndVal(bizPropNameAndVal);
        matchRuleBizBillQParam.setBizPropAndPropType(bizPropAndPropType);
        matchRuleBizBillQParam.setBizPropAndDimMemberMapping(new HashMap<>(8,1));
        matchRuleBizBillQParam.setBizPropAndAssistBizProp(new HashMap<>(8,1));
        matchRuleBizBillQParam.setBizPropDimMemberMappingOptionalValMap(new HashMap<>(8,1));

        List<String> otherQueryPropS = new ArrayList<>(1);
        matchRuleBizBillQParam.setOtherQueryPropS(otherQueryPropS);

        //维度映射（维度的ID-属性的name）
        List<Dimension> dimList = system.getDimList();
        // Collectors.toMap throws IllegalStateException on a duplicate key. Dimension ids,
        // template dimension ids and mapping dimension ids must each be unique.
        Map<Long,Dimension> dimMap = dimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        Map<Long, TemplateDim> tplDimMap = tplDimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<MatchMapping> mappings = matchRule.getMappings();

        // 排除掉没有业务字段的
        mappings = mappings.stream().filter(item -> EmptyUtil.isNoEmpty(item.getBizProp())).collect(Collectors.toList());

        Map<Long,String> dimAndPropMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getDimId,MatchMapping::getBizProp));

        // Stays empty if no mapping targets a plan-amount dimension.
        String amtFiled = "";// 金额字段
        for(MatchMapping mapping : mappings){
            Dimension currDim = dimMap.get(mapping.getDimId());
            // Each mapping's dimension must exist in the system. The amount field is handled
            // before the template check, so it is queried even when its dimension is not on the
            // template.
            if(currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                //设置金额字段查询条件
                amtFiled = mapping.getBizProp();
                otherQueryPropS.add(amtFiled);
                continue;
            }
            TemplateDim templateDim = tplDimMap.get(mapping.getDimId());
            if (templateDim == null) {
                // 为null表示没有在报表维度栏体现，无需后续处理
                continue;
            }
            String bizProp = mapping.getBizProp();
            List<Long> memberScopeTemp = templateDim.getMemberScope();
            if (currDim.getDimType() == DimensionType.SUBJECTS) {
                // Subject filters use the manually entered subjects, not the template's member
                // scope.
                memberScopeTemp = subjectMemberScope;
            }
            // Copied into an effectively final variable so the lambdas below can use it.
            List<Long> memberScope = memberScopeTemp;
            List<Object> memberObjScope = memberScope.stream().map(item->(Object)item).collect(Collectors.toList());

            // 单据中记录的明细维度值，不在筛选条件内，作为被汇总的条件；剩下的作为筛选条件
            if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                // Detail-dimension values are fetched as extra fields and not used as filters, so
                // bills differing only there are summed together.
                otherQueryPropS.add(bizProp);
                continue;
            }

            // 按字段类型构建期间条件
            if(currDim.getDimType() == DimensionType.PERIOD){
                // The field's metadata type decides the filter value form. Any other field type
                // keeps the member ids.
                IDataEntityProperty property = new MatchRuleHelper().getFieldType(mapping.getBizProp(),matchRule.getEntityType());
                List<PeriodMember> periodMemberList = currDim.getAllDimMemberList().stream()
                        .filter(item -> memberScope.contains(item.getId()))
                        .map(item -> (PeriodMember) item)
                        .collect(Collectors.toList());
                if(property instanceof DateProp){   //时间字段
                    // A date field is filtered by one range from the earliest start to the latest
                    // end. Example: periods Jan 1–31 and Feb 1–28 give [Jan 1, Feb 28]. The get()
                    // throws if no period member is in scope.
                    Date startDate = periodMemberList.stream().map(PeriodMember::getStartDate).min(Date::compareTo).get();
                    Date endDate = periodMemberList.stream().map(PeriodMember::getEndDate).max(Date::compareTo).get();
                    memberObjScope = new ArrayList<>(2);
                    memberObjScope.add(startDate);
                    memberObjScope.add(endDate);
                }else if (property instanceof TextProp){//文本
                    memberObjScope = periodMemberList.stream().map(DimMember::getName).collect(Collectors.toList());
                }else if (property instanceof BasedataProp){//基础资料
                    memberObjScope = periodMemberList.stream().map(DimMember::getNumber).collect(Collectors.toList());
                }

            } else if (mapping.getMatchPropType() == MatchPropType.NAME) {
                // Name or number matching compares member names or numbers. Any other match type
                // keeps the raw member ids.
                memberObjScope = currDim.getAllDimMemberList().stream().filter(item->memberScope.contains(item.getId())).map(DimMember::getName).collect(Collectors.toList());
            } else if (mapping.getMatchPropType() == MatchPropType.NUMBER) {
                memberObjScope = currDim.getAllDimMemberList().stream().filter(item->memberScope.contains(item.getId())).map(DimMember::getNumber).collect(Collectors.toList());
            }

            // If two mappings share a business field, the later mapping overwrites the earlier
            // filter and type.
            bizPropNameAndVal.put(bizProp,memberObjScope);

            bizPropAndPropType.put(bizProp,mapping.getMatchPropType());

            //设置维度对应关系
            if(Objects.nonNull(mapping.getDimMapping())){
                // With a member mapping, the in-scope member ids are stored as the allowed values
                // of that mapping.
                matchRuleBizBillQParam.getBizPropAndDimMemberMapping().put(bizProp,mapping.getDimMapping());
                matchRuleBizBillQParam.getBizPropDimMemberMappingOptionalValMap().put(bizProp,memberScope);
            }
            if(EmptyUtil.isNoEmpty(mapping.getAssistBizProp())){
                matchRuleBizBillQParam.getBizPropAndAssistBizProp().put(bizProp,mapping.getAssistBizProp());
            }
        }

        //2.查询业务单据信息
        logger.info("计划编制-智能取值-查询业务单据信息");
        List<BillBizInfo> billBizInfoS = matchRuleBizBillQueryService.queryBillBizInfoS(matchRuleBizBillQParam);

        //report中的实录汇总，以单据为口径（每个单据数据一行）
        Map<Long,List<ReportData>> bizBillAndRDMap = new HashMap<>();
        logger.info("计划编制-智能取值-业务单据数量：{}",EmptyUtil.isEmpty(billBizInfoS)?0:billBizInfoS.size());
        if(!EmptyUtil.isEmpty(billBizInfoS)){
            BizBillInReportDTO bizBillInReportDTO = new BizBillInReportDTO();
            bizBillInReportDTO.setReport(report);
            bizBillInReportDTO.setMappings(mappings);
            bizBillInReportDTO.setDimList(dimList);
            bizBillInReportDTO.setTplDimList(tplDimList);
            bizBillInReportDTO.setDimAndPropMap(dimAndPropMap);
            bizBillInReportDTO.setBizBillAndRDMap(bizBillAndRDMap);
            bizBillInReportDTO.setDimMap(dimMap);
            bizBillInReportDTO.setBillBizInfoS(billBizInfoS);
            bizBillInReportDTO.setAmtFiled(amtFiled);
            bizBillInReportDTO.setSyncPlanAmt(isSyncPlanAmt);
            bizBillInReportDTO.setSystem(system);

            FpmOperateResult<Void> mappingReportDataResult = bizBillInReport(bizBillInReportDTO);
            // A mapping failure returns before the report is touched in the database.
            if(!mappingReportDataResult.isSuccess()){
                return mappingReportDataResult;
            }
        }
        logger.info("计划编制-智能取值-取数的单据量：{}",bizBillAndRDMap.size());
        // With no bill supplying data, the post-processing still runs with an empty bill set.
        if(EmptyUtil.isEmpty(bizBillAndRDMap.keySet())){
            // 都没有单据数据，调用智能取值后处理
            afterSmartGelReportData(report, Collections.EMPTY_SET, system);
        }

        // The tree is rebuilt so that nodes reflect the rows added from bills.
        report.rebuildTree(system);
        // 执行成功，修改记录
        if(Objects.isNull(report.getInitFlag())||!report.getInitFlag()){
            report.setInitFlag(Boolean.TRUE);
        }
        // The current request user is recorded as the informant.
        report.setInformantErId(RequestContext.get().getCurrUserId());
        report.setInformanStr(RequestContext.get().getUserName());

        // Same pipeline as saveReport, except the bill links are saved first and no pre/actual
        // calculation runs. The save result is not checked, so success is returned unless an
        // exception is thrown.
        try (TXHandle h = TX.required()) {
            try {
                //5.保存关联信息
                iInOutCollectSaveService.saveOrUpdateReportRelation(report,bizBillAndRDMap);

                // 用存量数据替换主表明细录入数据
                replaceMainTableData(report, system);
                reportService.calculateReport(report, system);
                // 还原公式与公式指标
                reportService.reBuildReportData(report, system);
                // 校验差额与批注
                ReportHelper.checkReportDataAmt(report);
                // 汇总子表数据到主表
                sumDataToParent(report, system);

                // 保存报表数据
                reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                // Rollback also discards the saved bill links and any parent report rows written
                // above.
                h.markRollback();
                logger.error("智能取值保存入库异常",e);
                return FpmOperateResult.error(e.getMessage());
            }
        }

        return FpmOperateResult.success();
    }

    /*
     * Merges business bill data into a report's row data, either by finding existing rows or by
     * creating new ones, and then writes plan amounts. bizBillInReport reads everything it needs from
     * one DTO. It maps each bill's properties to a value list ordered like the template dimensions,
     * and looks for a row with those values: fixed templates search by dimension values, and other
     * templates search by bill id. If no row exists it creates one with a temporary id, and for detail
     * templates it also picks a row and column, tracking the highest row per page in a shared map.
     * Rows are then sorted and given final ids, post-processed, and trimmed to the template's maximum
     * line count.
     */

    /**
     * Mutates the report's row list and the DTO's bizBillAndRDMap in place. Returns an error
     * result only when the gathered exchange rates yield error messages. The checks for skipped
     * bills, sorting, final ids and trimming all run after the bill loop.
     */
    private FpmOperateResult<Void> bizBillInReport(BizBillInReportDTO bizBillInReportDTO) {
        Report report = bizBillInReportDTO.getReport();
        List<MatchMapping> mappings = bizBillInReportDTO.getMappings();
        List<Dimension> dimList = bizBillInReportDTO.getDimList();
        List<TemplateDim> tplDimList = bizBillInReportDTO.getTplDimList();
        Map<Long, String> dimAndPropMap = bizBillInReportDTO.getDimAndPropMap();
        Map<Long,List<ReportData>> bizBillAndRDMap = bizBillInReportDTO.getBizBillAndRDMap();
        Map<Long, Dimension> dimMap = bizBillInReportDTO.getDimMap();
        List<BillBizInfo> billBizInfoS = bizBillInReportDTO.getBillBizInfoS();
        String amtFiled = bizBillInReportDTO.getAmtFiled();
        boolean isSyncPlanAmt = bizBillInReportDTO.isSyncPlanAmt();
        FundPlanSystem system = bizBillInReportDTO.getSystem();

        // 构建按名称查询基础资料的提供者
        BaseDataByNameProvider baseDataByNameProvider = getBaseDataProvider(billBizInfoS, dimMap, mappings);

        // 维度成员映射提供者
        List<DimMemberMapping> dimMemberMappingList = mappings.stream().filter(Objects::nonNull)
                .map(MatchMapping::getDimMapping).filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Passed to the member matching for main-data dimensions, so every bill resolves against
        // the same set of dimension member mappings.
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList, false);

        ReportTemplate template = report.getTemplate();
        TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();

        // 数据最大的行，动态插入新行使用
        Map<String, Integer> maxRowMap = new HashMap<>(8);
        // For detail templates this seeds maxRowMap with the current highest row of each
        // page-dimension value group. New rows take their row numbers from this map.
        List<Long> pageDimList = getPageDimList(report, template, maxRowMap);
        // 明细报表：展开列维度及其成员对应的列位置
        Pair<TemplateDim, Map<Long, Integer>> detailColMap = getTemplateDimMapPairByDetail(report, template);

        // Collectors.toMap throws IllegalStateException if two mappings share a dimension id, so
        // each dimension may have at most one MatchMapping.
        Map<Long, MatchMapping> dimMappingMap = mappings.stream()
                .collect(Collectors.toMap(MatchMapping::getDimId, Function.identity()));
        Optional<Dimension> opTypeOptional = dimList.stream()
                .filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType()).findFirst();
        Dimension opTypeDim = opTypeOptional.orElse(null);
        // The property name for the counterparty-type dimension. The value a bill holds under it
        // is passed into every detail-dimension conversion.
        String opTypeProp = opTypeDim == null ? null : dimAndPropMap.get(opTypeDim.getId());

        boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
        // The template's data start row is turned into a zero-based offset and added to the
        // template's total row count. For example, a start row of 3 and 5 total rows give totalRow
        // 2 + 5 = 7. This value is the base for new detail rows and for the over-range trim.
        int templateDataStartRow = template.getDataStartRow(hasDetailPeriod) - 1;
        int totalRow = template.getTotalRow() + templateDataStartRow;
        // Holds the rows already hit in this run, so a second bill on the same row adds to its
        // amount instead of overwriting it.
        Set<ReportData> reportDataSet = new HashSet<>(billBizInfoS.size());
        // Filled during currency conversion. After the loop it is checked for missing rates.
        Map<String, BigDecimal> exchangeRateMap = new HashMap<>(4);
        // Plan-amount and virtual dimensions are removed here. The rows' dimension list and the
        // lookups use this filtered list, while the per-bill loop below still walks the full
        // tplDimList.
        List<TemplateDim> finalTplDimList = tplDimList.stream().filter(item -> DetailDimType.PLAN_AMOUNT != item.getDetailDimType())
                // 去除虚拟维度
                .filter(item -> !item.getDimType().isVirtualDim())
                .collect(Collectors.toList());;

        // 模板维度，获取数据使用
        List<Long> dimIdList = finalTplDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // 维度索引
        Map<Long, Integer> dimIdxMap = new HashMap<>(dimList.size());
        // Maps each remaining dimension id to its position in finalTplDimList. For example, ids
        // [5, 9] give {5→0, 9→1}.
        IntStream.range(0, dimIdList.size()).forEach(i -> dimIdxMap.put(dimIdList.get(i), i));

        //模板中业务主维度成员
        Map<Long, List<DimMember>> mainDimTplMemberMap = new HashMap<>(8, 1);
        //模板中业务主维度成员id
        Map<Long, Set<Long>> mainDimTplMemberIdMap = new HashMap<>(8, 1);
        // Fills both maps with the template's member scope for each main dimension: the full
        // member objects in one, and their ids in the other. The lookups below assume every
        // non-detail, non-metric template dimension has an entry here.
        fillMainDimTplMemberScopeMap(mainDimTplMemberMap, mainDimTplMemberIdMap, finalTplDimList, report, dimMap);

        // 手工录入科目
        Set<Long> manualInputSubjectIdSet = new HashSet<>(TemplateInfoHelper
                .getManualInputSubjectMemberIds(template));
        // 科目维度
        Dimension subjectDim = dimList.stream().filter(dimension -> dimension.getDimType().isSubjectDim()).findAny().get();

        // 固定行数据id与关联单据id的关系
        Map<Long, Set<Long>> reportDataId2SourceIdMap = new HashMap<>(0);
        // For fixed templates, only rows of manually entered subjects (auxiliary info rows
        // excluded) start with an empty source-id set. This set is rebuilt from this run's bills
        // before it is written back by resetFixReportDataSourceId.
        if (template.getTemplateType().isFixed()){
            report.getReportDataList().stream()
                    // 过滤辅助信息行的数据
                    .filter(rd -> !rd.isAuxiliaryInfo())
                    // 过滤非手工录入科目的数据
                    .filter(rd -> manualInputSubjectIdSet.contains(rd.getDimValByDimensionId(subjectDim.getId())))
                    .forEach(rd -> reportDataId2SourceIdMap.put(rd.getId(), new HashSet<>(4)));
        }

        // 旧行数据索引
        QueryIndexInfo<Object, ReportData> queryIndexInfo = template.getTemplateType().isFixed() ?
                report.getQueryIndexInfo(system) : null;
        // For non-fixed templates, an index from bill id to row, so a bill that already produced a
        // row is found again instead of duplicated.
        Map<Long, ReportData> billId2ReportDataIndex = new HashMap<>(report.getReportDataList().size() * 2);
        if(!template.getTemplateType().isFixed()){
            // 建立单据与已有行数据的索引
            report.getReportDataList().forEach(rd -> {
                if (rd.getSourceIdList() != null){
                    // putIfAbsent keeps the first row in list order when one bill is linked to
                    // several rows.
                    rd.getSourceIdList().forEach(sourceId -> billId2ReportDataIndex.putIfAbsent(sourceId, rd));
                }
            });
        }


        // 本次取数中新建行数据的临时id生成器
        AtomicLong temporaryNewDataGenId = new AtomicLong(GlobalIdUtil.genGlobalLongId());
        // 本次取数中新建的行数据
        Set<Long> temporaryNewDataIdSet = new HashSet<>(128);

        // The label lets failures deep in the dimension loop drop the whole bill with continue
        // label, instead of skipping just one dimension.
        label:
        for (BillBizInfo billBizInfo : billBizInfoS) {
            // 业务字段
            List<BizProps> bizProps = billBizInfo.getBizProps();
            // Builds a map from property name to BizProps. Unlike toMap this never throws on
            // duplicate names: the last BizProps with a given name wins.
            Map<String, BizProps> bizPropsMap = bizProps.stream()
                    .collect(HashMap::new, (m,v) -> m.put(v.getBizProp(), v), HashMap::putAll);

            Object opTypeVal = opTypeProp != null && bizPropsMap.containsKey(opTypeProp) ?
                    bizPropsMap.get(opTypeProp).getValue() : null;
            Object amtObj = bizPropsMap.containsKey(amtFiled) ?
                    bizPropsMap.get(amtFiled).getValue() : null;
            // The amount is parsed from the value's string form. A missing value counts as zero,
            // and a non-numeric string throws NumberFormatException.
            BigDecimal amt = amtObj != null ? new BigDecimal(amtObj.toString()) : BigDecimal.ZERO;

            // Filled in tplDimList order. A dimension that is skipped with a plain continue adds
            // no entry, so the list can be shorter than the dimension list.
            List<Object> targetDimValList = new ArrayList<>(tplDimList.size());
            for (TemplateDim templateDim : tplDimList) {
                String bizProp = dimAndPropMap.get(templateDim.getDimensionId());
                Object bizVal  = bizPropsMap.containsKey(bizProp) ?
                        bizPropsMap.get(bizProp).getValue() : null;
                Dimension currDim = dimMap.get(templateDim.getDimensionId());
                // Non-detail dimensions are resolved to a member id. Detail dimensions go through
                // transferDetailDimVal4SmartGel and keep whatever value it returns.
                if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                    // 指标维度,匹配的是计划金额指标维度映射
                    if (currDim.getDimType() == DimensionType.METRIC) {
                        // Every metric member is cast to MetricMember. The member with the PLANAMT
                        // metric type is used; without one, the first id in the template's member
                        // scope is used, which requires a non-empty scope.
                        Optional<MetricMember> first = currDim.getMemberList().stream().map(MetricMember.class::cast)
                                .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.PLANAMT).findFirst();
                        if (first.isPresent()) {
                            targetDimValList.add(first.get().getId());
                        } else {
                            targetDimValList.add(templateDim.getMemberScope().get(0));
                        }
                        continue;
                    }
                    MatchMapping matchMapping = dimMappingMap.get(templateDim.getDimensionId());
                    if (Objects.isNull(matchMapping)) {
                        // A dimension without a MatchMapping adds no value but does not drop the
                        // bill.
                        continue;
                    }
                    MatchPropType matchPropType = matchMapping.getMatchPropType();
                    // 维度的全部成员
                    List<DimMember> allDimMemberList = mainDimTplMemberMap.get(currDim.getId());
                    Optional<DimMember> first;
                    // 期间维度
                    if (templateDim.getDimType() == DimensionType.PERIOD) {
                        first = allDimMemberList.stream().filter(item -> {
                            PeriodMember periodMember = (PeriodMember) item;
                            // A null value never matches a period. The bill is then dropped at the
                            // !first.isPresent() check.
                            if (bizVal == null) {
                                return false;
                            }
                            // String values match a period by exact name or number. Any other
                            // value is turned into a string, parsed as yyyy-MM-dd, and matched
                            // against the period's start and end dates, both ends included.
                            if (bizVal instanceof String) {
                                return periodMember.getName().equals(bizVal.toString())
                                        || periodMember.getNumber().equals(bizVal.toString());
                            }
                            Date date = DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
                            return periodMember.getStartDate().compareTo(date) <= 0 && periodMember.getEndDate().compareTo(date) >= 0;
                        }).findFirst();
                    } else {
                        // 主数据维度
                        Set<Long> currMemberScopeSet = mainDimTplMemberIdMap.get(templateDim.getDimensionId());
                        // Mapping-based matching is limited to the template's member ids for this
                        // dimension. The member object is then found by the matched member id.
                        MappingInfo matchedMappingInfo = matchingDimMemberMapping(matchMapping, billBizInfo, currMemberScopeSet, dimMappingBaseDataProvider);
                        first = matchedMappingInfo != null ?
                                allDimMemberList.stream().filter(member -> Objects.equals(matchedMappingInfo.getMemberId(),
                                        member.getId())).findAny()
                                : Optional.empty();

                        // 报表币种需要和科目的备注币种一致，不一致则需要转币
                        amt = convertCurrencyAmtIfNeed(first.orElse(null), matchedMappingInfo,
                                dimMap, exchangeRateMap, amt, report);
                        if (amt == null) {
                            continue label;
                        }
                        // 如果未找到，则按编码或名称匹配维度成员
                        first = first.isPresent() ? first : allDimMemberList.stream()
                                .filter(item -> {
                                    if (matchPropType == MatchPropType.NUMBER) {
                                        return item.getNumber().equals(bizVal);
                                    }
                                    return item.getName().equals(bizVal);

                                }).findFirst();
                    }

                    // A main dimension or period with no matching member drops the whole bill, so
                    // no row is created or changed for it.
                    if (!first.isPresent()) {
                        continue label;
                    }
                    DimMember dimMember = first.get();
                    targetDimValList.add(dimMember.getId());
                } else {
                    BizProps curBizProps = bizPropsMap.get(bizProp);
                    Pair<Boolean, Object> transferResult = this.transferDetailDimVal4SmartGel(
                            currDim, curBizProps, opTypeVal, baseDataByNameProvider, template.getAmountUnit());
                    // 业务单据转换成明细维度值失败
                    if (!transferResult.getLeft()) {
                        continue;
                    }
                    Object finalBizVal = transferResult.getRight();
                    targetDimValList.add(finalBizVal);
                }

            }

            ReportData reportData = null;
            // Fixed templates reuse a row only if exactly one indexed row has the same dimension
            // values. Zero or several matches lead to a new row.
            if (template.getTemplateType() == TemplateType.FIXED) {
                // 固定行查询是否存在
                List<ReportData> dbDataList = queryIndexInfo.findList(DimensionInfoHelper.getDimensionInfoBean(finalTplDimList, targetDimValList));
                // 行存在就覆盖更新，否则新增
                if (dbDataList.size() == 1) {
                    reportData = dbDataList.get(0);
                }
            } else {
                // 动态行查询是否存在(因为动态行存在一对多问题，所以只需要看单据id是否存在)
                ReportData indexed = billId2ReportDataIndex.get(billBizInfo.getBillId());
                // A bill already seen on a dynamic row may be placed on an adjusted row by the
                // helper. A null result drops the bill for this run.
                if(indexed != null){
                    ReportData newDimensionInfoData = getNewDimensionInfoDataIfDetailReportSmartGetValNeed(
                            template, dimIdxMap, maxRowMap, totalRow, pageDimList,
                            indexed, finalTplDimList, targetDimValList);
                    if (Objects.isNull(newDimensionInfoData)) {
                        continue;
                    }
                    reportData = newDimensionInfoData;
                }
            }
            // 判断行数据是否已经存在
            if (reportData == null) {
                reportData = new ReportData();
                // The temporary id is replaced later by setGlobalReportDataIdIfNeed.
                reportData.setId(temporaryNewDataGenId.incrementAndGet());
                reportData.setReportId(report.getId());
                reportData.setDimList(finalTplDimList);
                reportData.setDimValList(targetDimValList);
                // 单期间
                reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportData.setMainTable(template.isMainTable());
                reportData.setAmountUnit(template.getAmountUnit());
                if (template.getTemplateType() == TemplateType.DETAIL) {
                    // 这里转入业务数据需要判断是否超过了模板设置的最大行数。新增行数据时，动态更新下maxRowMap中的最大行数
                    int newRow = getNewRowIfDetailReportSmartGetValNeed(
                            template, pageDimList,dimIdxMap, maxRowMap,totalRow, targetDimValList);
                    if (newRow < 0){
                        continue;
                    }
                    reportData.setRow(newRow);
                    // The column comes from getTemplateDimMapPairByDetail. With no expanded
                    // dimension it is the plan-amount column. Otherwise it is the column mapped to
                    // this row's value for the expanded dimension, and the row's existing column
                    // is kept when that value has no mapping.
                    if (detailColMap != null){
                        TemplateDim left = detailColMap.getLeft();
                        if (left.getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                            reportData.setCol(detailColMap.getRight().get(left.getDimensionId()));
                        } else {
                            Object dimValByDimType = reportData.getDimValByDimType(left.getDimType(), null);
                            Integer colNum = detailColMap.getRight().get((Long) dimValByDimType);
                            int col = Objects.nonNull(colNum) ? colNum : reportData.getCol();
                            reportData.setCol(col);
                        }
                    }
                }
                // Registering the new row in the fixed-row index means a later bill in this run
                // with the same dimension values finds this row instead of creating another.
                if(template.getTemplateType().isFixed()){
                    reportDataId2SourceIdMap.put(reportData.getId(), new HashSet<>(4));
                    queryIndexInfo.updateIndex(new WarpBean<>(reportData.getId(),
                            DimensionInfoHelper.getDimensionInfoBean(reportData), reportData));
                }

                report.getReportDataList().add(reportData);
                // 记录本次智能取数新增的报表行数据id，在取到单据id之后需要排序入库
                temporaryNewDataIdSet.add(reportData.getId());
                // 记录新增动态行索引
                if(!template.getTemplateType().isFixed()) {
                    // Lets a later occurrence of the same bill id in this run find the new dynamic
                    // row.
                    billId2ReportDataIndex.put(billBizInfo.getBillId(), reportData);
                }
            }
            // 记录单据与行数据的关系
            if(template.getTemplateType().isFixed()){
                // Fixed rows collect bill ids in the side map. The map has entries for the
                // manual-subject rows seeded above and for the fixed rows created in this run.
                reportDataId2SourceIdMap.get(reportData.getId()).add(billBizInfo.getBillId());
            }else{
                List<Long> sourceIdList = reportData.getSourceIdList();
                sourceIdList = sourceIdList == null ? new ArrayList<>(16) : sourceIdList;
                // The bill id is added only once, so a bill that is processed twice keeps a single
                // entry.
                if (!sourceIdList.contains(billBizInfo.getBillId())){
                    sourceIdList.add(billBizInfo.getBillId());
                }
                reportData.setSourceIdList(sourceIdList);
            }

            reportData.setSmartGelFlag(true);
            // Both amounts start as the bill's amount converted to the template's amount unit.
            BigDecimal finalPlanAmt = this.transferAmtUnitForReportSmartGetVal(amt, template.getAmountUnit());
            BigDecimal finalReferenceAmt = this.transferAmtUnitForReportSmartGetVal(amt, template.getAmountUnit());
            // The first hit on a row in this run overwrites its stored amounts, and later hits add
            // to them. For example, bills of 100 and 50 on one row leave a reference amount of
            // 150, whatever the row held before.
            if (reportDataSet.contains(reportData)) {
                finalPlanAmt = reportData.getPlanAmt() != null ? reportData.getPlanAmt().add(finalPlanAmt) : finalPlanAmt;
                finalReferenceAmt = reportData.getPlanReferenceAmt() != null ? reportData.getPlanReferenceAmt().add(finalReferenceAmt) : finalReferenceAmt;
            } else {
                reportDataSet.add(reportData);
            }
            // 业务单据与数据关系
            bizBillAndRDMap.computeIfAbsent(billBizInfo.getBillId(), o1 -> new ArrayList<>()).add(reportData);
            reportData.setDirty(true);
            // 设置计划参考值
            reportData.setPlanReferenceAmt(finalReferenceAmt);
            // The reference amount is always written. The plan amount is written only for the
            // FILLPLANAMT setting or when plan-amount sync is requested.
            if (smartGetValSetType == TemplateSmartGetValSetType.FILLPLANAMT || isSyncPlanAmt) {
                // 填充计划金额
                reportData.setPlanAmt(finalPlanAmt);
            }
        }

        // Any message aborts with an error before source ids are reset, rows are sorted, ids are
        // assigned and rows are post-processed. Rows created in this run stay in the report's
        // list.
        List<String> errorMsgList = buildNonExistRateErrorMsgIfNeed(exchangeRateMap);
        if (!EmptyUtil.isEmpty(errorMsgList)){
            return FpmOperateResult.error(errorMsgList);
        }

        // 重置固定行数据的关联单据
        resetFixReportDataSourceId(template, report, reportDataId2SourceIdMap);
        // 行排序，按照模板设置排序。 同一个维度组合下的新数据按照单据id升序排序
        List<ReportData> detailReportNewDataList = Collections.emptyList();
        // Only detail templates collect the rows created in this run for sorting. Other template
        // types pass an empty list to the sort helper.
        if (template.getTemplateType().isDetail()){
            detailReportNewDataList = new ArrayList<>(temporaryNewDataIdSet.size());
            report.getReportDataList().stream().filter(rd -> temporaryNewDataIdSet.contains(rd.getId()))
                    .forEach(detailReportNewDataList::add);
        }
        ReportHelper.sortDetailReportDataRowByDim(template, detailReportNewDataList, system);
        // 设置报表数据的id，需要在取数完成之后统一排序设置
        setGlobalReportDataIdIfNeed(report, temporaryNewDataIdSet);

        // 填充数据后续处理
        this.afterSmartGelReportData(report, reportDataSet, system);
        // 动态明细表需要过滤超出行数范围的数据，放到取数最后
        removeOverRangeData(template, totalRow, report, bizBillAndRDMap);

        return FpmOperateResult.success();
    }

    /**
     * Applies only to detail templates. The row limit is the template's maximum line count plus
     * totalRow; for example, 100 lines and a totalRow of 7 allow rows up to 107.
     */
    private void removeOverRangeData(ReportTemplate template, int totalRow, Report report, Map<Long, List<ReportData>> bizBillAndRDMap){
        if (template.getTemplateType() == TemplateType.DETAIL) {
            // 过滤超出模板设置最大行数的数据
            int maxRow = template.getMaxLineCount() + totalRow;
            if (EmptyUtil.isNoEmpty(report.getReportDataList())) {
                // Removes over-limit rows from the report itself. The loop below removes them from
                // each bill's row list as well.
                report.getReportDataList().removeIf(i -> i.getRow() > maxRow);
                // 本次取数中超出页签范围的数据需要后续的排序入库中移除
                Iterator<Map.Entry<Long, List<ReportData>>> iterator = bizBillAndRDMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, List<ReportData>> entry = iterator.next();
                    entry.getValue().removeIf(i -> i.getRow() > maxRow);
                    if (entry.getValue().isEmpty()) {
                        // A bill whose rows were all removed is dropped from the map entirely, so
                        // no empty entry remains.
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * For non-detail templates this returns an empty list and leaves maxRowMap untouched.
     */
    private List<Long> getPageDimList(Report report, ReportTemplate template, Map<String, Integer> maxRowMap) {
        List<Long> pageDimList = new ArrayList<>(3);
        if(template.getTemplateType() == TemplateType.DETAIL) {
            Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
            pageDimList = pageDimAndValGroup.getLeft();
            List<List<Long>> right = pageDimAndValGroup.getRight();
            for (List<Long> pageDimIdList : right) {
                // Copies the member ids into a List<Object>, the form the report's dimension
                // lookup takes.
                List<Object> collect = pageDimIdList.stream().map(item -> item).collect(Collectors.toList());
                Optional<Integer> max = report.getReportDataByDimInfo(pageDimList, collect)
                        .stream().map(ReportData::getRow).max(Integer::compareTo);
                // A page group with no rows yet starts at 0.
                int currMaxRow = max.orElse(0);
                // The key joins the group's member ids with "#". For example, [11, 22] gives
                // "11#22".
                String pageDimIdStr = pageDimIdList.stream().map(Object::toString).collect(Collectors.joining("#"));
                maxRowMap.put(pageDimIdStr, currMaxRow);
            }
        }

        return pageDimList;
    }

    /**
     * 获取详细维度和列映射
     *
     * @param report 报表
     * @param template 模板
     * @return 详细维度和列映射
     */
    private Pair<TemplateDim, Map<Long, Integer>> getTemplateDimMapPairByDetail(Report report, ReportTemplate template) {
        // Only detail templates have a column map. Callers must handle the null result for other
        // types.
        if (template.getTemplateType() != TemplateType.DETAIL) {
            return null;
        }
        // The first expanded column dimension decides column placement. Its position is counted
        // among the visible columns sorted by sequence.
        Optional<TemplateDim> first = template.getColDimList().stream().filter(TemplateDim::isExpand).findFirst();
        List<TemplateDim> sortedDimList = template.getColDimList().stream()
                // 只保留可见列
                .filter(TemplateDim::isVisible)
                .sorted(Comparator.comparing(TemplateDim::getSequence, Integer::compareTo))
                .collect(Collectors.toList());

        Pair<TemplateDim, Map<Long, Integer>> detailColMap;
        boolean hasExpend = first.isPresent();

        // 列位置：key记录列对应模板维度ID和模板维度成员ID，value为列的位置
        if (hasExpend) {
            TemplateDim templateDim = first.get();
            // Each member of the expanded dimension gets the next consecutive column after the
            // dimension's own position. For example, position 2 with three members gives columns
            // 2, 3 and 4.
            int col = sortedDimList.indexOf(templateDim);
            List<Long> memberScope = templateDim.getMemberScope();
            Map<Long, Integer> colMap = new HashMap<>(16);
            // 期间维度
            if(templateDim.getDimType() == DimensionType.PERIOD){
                List<Long> detailPeriodIds = report.getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toList());
                if(!EmptyUtil.isEmpty(detailPeriodIds)){
                    for (Long memberId : detailPeriodIds) {
                        colMap.put(memberId, col++);
                    }
                }
            }
            if(colMap.isEmpty()){
                for (Long memberId : memberScope) {
                    colMap.put(memberId, col++);
                }
            }

            detailColMap = Pair.of(templateDim, colMap);
        } else {
            // Without an expanded dimension, all rows go in the plan-amount column. The get()
            // throws if the template has no plan-amount column dimension.
            TemplateDim templateDim = template.getColDimList().stream()
                    .filter(item -> DetailDimType.PLAN_AMOUNT == item.getDetailDimType()).findFirst().get();
            int col = sortedDimList.indexOf(templateDim);
            Map<Long, Integer> colMap = new HashMap<>(16);
            // Keyed by dimension id, which matches the PLAN_AMOUNT lookup in bizBillInReport.
            colMap.put(templateDim.getDimensionId(), col);
            detailColMap = Pair.of(templateDim, colMap);
        }

        return detailColMap;
    }

    /*
     * Handles audit, reverse audit and reverse submit of fund plan reports, writing flags and statuses
     * straight to the report tables. Auditing a main table marks the report and its sub reports
     * effective or reporting. If the report org has a parent summary org, the report is rolled up into
     * that org's sum plan report. In/out collection statuses are then updated, and enabled reports get
     * a deferred real-amount recalculation. Reverse audit does the opposite inside one transaction: it
     * disables everything, reverses the roll-up and clears inner trade pool data for detail templates.
     * auditReport depends on the caller having put "dimMemberMap", "fundSystem" and "periodId" into
     * FpmContext beforehand.
     *
     * Holds no per-call state beyond its service references, so each method works only from its
     * arguments and FpmContext.
     */

    /**
     * Groups the base-data values found on the bills by base-data entity, so the provider can
     * resolve them by name; values of the same entity from all bills share one list.
     */
    private BaseDataByNameProvider getBaseDataProvider(List<BillBizInfo> billBizInfoS, Map<Long, Dimension> dimMap, List<MatchMapping> mappings) {
        // Collectors.toMap throws IllegalStateException if two mappings share a bizProp, and
        // NullPointerException if a mapping has a null dimId.
        Map<String, Long> propAndDimMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getBizProp, MatchMapping::getDimId));
        List<List<BizProps>> bizPropsList = billBizInfoS.stream().map(BillBizInfo::getBizProps).collect(Collectors.toList());
        Map<String,List<String>> entityAndNameListMap = new HashMap<>();
        for (List<BizProps> bizProps : bizPropsList) {
            // Keeps a property only if its mapped dimension exists, is a detail dimension, and has
            // a single or multi base-data member type.
            List<BizProps> needHandleList = bizProps.stream().filter(item -> {
                Dimension currDim = dimMap.get(propAndDimMap.get(item.getBizProp()));
                if (currDim == null) {
                    return false;
                }
                //只处理基础资料类型的明细维度
                if (currDim.getDimType() != DimensionType.DETAILDIM) {
                    return false;
                }
                return MemberType.BASE_DATA == currDim.getMemberType() || MemberType.MUTI_BASE_DATA == currDim.getMemberType();
            }).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(needHandleList)) {
                continue;
            }
            //相对方信息用于赋值#对方单位#字段
            Optional<BizProps> first = needHandleList.stream().filter(item -> {
                Dimension currDim = dimMap.get(propAndDimMap.get(item.getBizProp()));
                return currDim.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE;
            }).findFirst();
            BizProps opTypeInfo = null;
            if (first.isPresent()) {
                opTypeInfo = first.get();
            }
            for (BizProps props : needHandleList) {
                Dimension currDim = dimMap.get(propAndDimMap.get(props.getBizProp()));
                // Multi-base-data values and null values are never collected; only single
                // base-data values reach the map.
                if (MemberType.MUTI_BASE_DATA == currDim.getMemberType() || props.getValue() == null) {
                    continue;
                }
                DetailDimType detailDimType = currDim.getDetailDimType();
                // Example: a counterparty-type value "T" and a name value "N" yield {"T": ["N"]}.
                // If the bill has no counterparty-type property, the name is dropped.
                if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                    if (opTypeInfo != null) {
                        entityAndNameListMap.computeIfAbsent(opTypeInfo.getValue().toString(), o -> new ArrayList<>(16)).add(props.getValue().toString());
                    }
                    continue;
                }
                // The entity key comes from the detail dimension type's extVal when it is set, and
                // otherwise from the dimension's own base-data type.
                String entity = Objects.isNull(detailDimType.getExtVal()) ? currDim.getBaseDataType() : detailDimType.getExtVal().toString();
                entityAndNameListMap.computeIfAbsent(entity, o -> new ArrayList<>(16)).add(props.getValue().toString());
            }
        }
        return new BaseDataByNameProvider(entityAndNameListMap);
    }

    @Override
    public FpmOperateResult<Void> auditReport(Long reportId, List<Long> subReportIdList, Long sumOrgId, boolean mainTable) {
        return CommonUtils.traceInTracer("auditReport", span -> {
            FpmContext fpmContext = FpmContext.get();
            // These lookups depend on the caller; dimMemberMap must map sumOrgId to an OrgMember,
            // or the cast on the next line fails.
            Map<Long, DimMember> dimMemberMap = fpmContext.get("dimMemberMap");
            FundPlanSystem fundPlanSystem = fpmContext.get("fundSystem");
            Long periodId = fpmContext.get("periodId");
            span.addTag("start audit report");
            if (mainTable) {
                //全部汇总编制单生效或者已上报，根据其是否存在上报对象
                OrgMember sumOrgMember = sumOrgId != null ? (OrgMember) dimMemberMap.get(sumOrgId) : null;
                ReportStatus tempFinalStatus = sumOrgMember == null ? ReportStatus.ENABLE : ReportStatus.REPORTING;
                // Copies the plan amount into both the org and report amounts and sets the effect
                // flag, which is "1" only for ENABLE.
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set forgplanamt=fplanamt,freportplanamt=fplanamt, feffectflag =? where fid=?";
                String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                List<Object[]> dataExeParams = new LinkedList<>();
                // The main report and every sub report get identical parameters; subReportIdList
                // must be non-null, though it may be empty.
                mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", reportId});
                dataExeParams.add(new Object[]{tempFinalStatus.getVal(), reportId});
                for (Long subReportId : subReportIdList) {
                    mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", subReportId});
                    dataExeParams.add(new Object[]{tempFinalStatus.getVal(), subReportId});
                }
                logger.info("主表审核-汇总编报，更新计划编制表，{}", reportId);
                // The amount and flag update runs before the roll-up, but the status update is
                // held back until after the in/out collection step.
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
                span.addTag("executeBatch reportMainDataUpdateSql");
                if (sumOrgMember != null) {
                    //有上报部门，则需要向上汇总
                    ReportQDTO reportQDTO = new ReportQDTO();
                    reportQDTO.setReportOrgId(sumOrgMember.getId());
                    reportQDTO.setReportPeriodId(periodId);
                    reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                    // Finds the parent org's sum plan report for the same period; when several
                    // match, only the first is used.
                    List<Report> sumPlanReportList = reportRepo.loadReport(reportQDTO);
                    span.addTag("load sumplan Report");
                    if (!EmptyUtil.isEmpty(sumPlanReportList)) {
                        // Every loaded report must be a SumPlanReport, or the cast throws
                        // ClassCastException.
                        List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
                        Set<Long> reportIdSet = new HashSet<>();
                        reportIdSet.add(reportId);
                        // Only the main report is reloaded with all dimensions and passed to the
                        // roll-up; sub report ids are not added to this set.
                        List<Report> reportList = reportRepo.loadReportWithAllDimension(reportIdSet);
                        span.addTag("load sumplan sub Report ");
                        logger.info("主表审核-汇总编报，数据汇总，{}", finalSumPlanReportList.get(0).getId());
                        FundPlanSystem system = fpmContext.get("fundSystem");

                        SumPlanReport sumPlanReport = finalSumPlanReportList.get(0);
                        FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.sumPlanReportUpper(reportList, sumPlanReport, system);
                        span.addTag("sumPlanReportSum");
                        // Returning here skips the status update, the in/out collection update and
                        // the sync. The main-data batch that already ran is not undone by this
                        // method.
                        if (!sumPlanResult.isSuccess()) {
                            return FpmOperateResult.error(sumPlanResult.getMessageList());
                        }
                        logger.info("主表审核-汇总编报，更新汇总表-before，{}", sumPlanReport.getId());
                        sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                        span.addTag("update sumPlanReportSum result");
                        logger.info("主表审核-汇总编报，更新汇总表-after，{}", sumPlanReport.getId());
                        //按需更新上报组织未完成的审批记录
                        asyncUpdateUnCompleteApprovedRecordIfNeed(sumOrgMember.getId(), periodId, sumPlanReport);
                    }
                }
                //更新收支归集状态
                Set<Long> reportIdS = new HashSet<>();
                reportIdS.add(reportId);
                reportIdS.addAll(subReportIdList);
                iInOutCollectSaveService.updateInOutCollectStsByReportAudit(reportIdS);
                span.addTag("save inoutCollect");
                logger.info("主表审核-汇总编报，更新计划编制表reportUpdateSql，{}", reportId);
                DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);

                // Only reports with no parent org are enabled, and for those the precalculated
                // real amount becomes the real amount. This step covers only the main report id,
                // not the sub reports.
                if (tempFinalStatus == ReportStatus.ENABLE) {
                    List<Object[]> actUpdateParam = new LinkedList<>();
                    actUpdateParam.add(new Object[]{reportId});
                    String actAmountUpdateSql = "update t_fpm_reportdatamain set frealamt=fprecalcrealamt where fid=?";
                    DB.executeBatch(DBRouteConst.TMC, actAmountUpdateSql, actUpdateParam);

                    // The recalculation is deferred until the surrounding transaction commits, so
                    // it reads committed data. It runs under a new transaction and covers the main
                    // and all sub reports, with the main report id as the task key.
                    TX.addCommitListener(new CommitListener() {
                        @Override
                        public void onCommitted() {
                            try (TXHandle tx = TX.requiresNew()) {
                                Set<Long> reportIds = new HashSet<>(subReportIdList);
                                reportIds.add(reportId);
                                Map<String, Object> param = new HashMap<>(4);
                                param.put("reportIds", reportIds);
                                param.put("system", fundPlanSystem);
                                //更新当前期初、期末本期实际执行金额
                                FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(reportId), "updateBeginEndSubjectRealAmount", param);
                            }
                        }
                    });
                }
                //无上报组织时同步报表数据
                if (sumOrgMember == null) {
                    shrekReportDataService.syncReport(reportId);
                }
            } else {
                // A non-main table only has its report plan amount refreshed from the plan amount;
                // its status and effect flag stay unchanged.
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set freportplanamt=fplanamt where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                mainDataExeParams.add(new Object[]{reportId});
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            }
            span.addTag("audit report end");
            return FpmOperateResult.success();
        });

    }

    @Override
    public FpmOperateResult unAuditReport(Report report, ReportOpType opType) {
        try (IFpmTraceSpan unAuditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s"
                , ReportBizService.class.getSimpleName(), "unAuditReport"))) {
            logger.info(String.format("报表反审核，%s", report.getId()));
            unAuditSpan.addTag("unAuditReport-loadSystem");
            FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
            unAuditSpan.addTag("unAuditReport-checkReport");
            try (TXHandle txHandle = TX.required()) {
                try {
                    ReportTemplate template = report.getTemplate();
                    // The main-table and detail checks are independent, so a template that is both
                    // gets both steps, with the main-table step first.
                    if (template.isMainTable()) {
                        //主表反审核
                        FpmOperateResult<Void> mainReportUnAudit = mainReportUnAudit(report, fundPlanSystem);
                        if (!mainReportUnAudit.isSuccess()) {
                            //回滚事务
                            txHandle.markRollback();
                            return mainReportUnAudit;
                        }
                    }
                    if (template.getTemplateType().isDetail()) {
                        //删除内部交易表数据
                        this.iReportInnerTradeCheckService.deleteInnerTradePoolData(Collections.singletonList(report.getId()));
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    logger.error("报表反审核异常", e);
                    return FpmOperateResult.error(e.toString());
                }
            }

            return FpmOperateResult.success();
        }
    }

    /**
     * Reverses a main-table audit for the report and every sub report found by querySubReportId.
     * The parent summary org is resolved from the sum-plan config for the report's system and
     * period type. A failure result is returned before any status SQL runs.
     */
    private FpmOperateResult<Void> mainReportUnAudit(Report report, FundPlanSystem fundPlanSystem) {
        try (IFpmTraceSpan auditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s"
                , ReportBizService.class.getSimpleName(), "mainReportUnAudit"))) {
            auditSpan.addTag("mainReportUnAudit-querySubReport");
            List<Long> subReportIdS = reportRepo.querySubReportId(report.getId());
            List<Report> subReports = new ArrayList<>(16);
            if (!EmptyUtil.isEmpty(subReportIdS)) {
                subReports = reportRepo.loadReport(new HashSet<>(subReportIdS));
            }
            auditSpan.addTag("mainReportAudit-bizHandle");
            // The first company member must be an OrgMember; it is the org whose parent summary
            // org is looked up.
            OrgMember reportOrg = report.getCompanyMemberList().get(0);
            SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(report.getSystemId(), report.getReportPeriodType().getReportPeriodId());
            OrgMember sumOrgMember = SumPlanRelationHelper.getParentSumOrg(reportOrg, sumPlanParamConfig, fundPlanSystem);
            //主表及其子表全部置为失效
            ReportStatus finalStatus = ReportStatus.DISABLE;
            String reportMainDataUpdateSql = "update t_fpm_reportdatamain set feffectflag =? where fid=?";
            String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
            List<Object[]> mainDataExeParams = new LinkedList<>();
            List<Object[]> dataExeParams = new LinkedList<>();
            mainDataExeParams.add(new Object[]{"0", report.getId()});
            dataExeParams.add(new Object[]{finalStatus.getVal(), report.getId()});
            // The in-memory models are updated as well, so the objects later passed to
            // cancelSumPlanReportUpper already carry the disabled state.
            report.setReportStatus(finalStatus);
            report.getReportDataList().forEach(item -> item.setEffectFlag(false));
            for (Report subReport : subReports) {
                mainDataExeParams.add(new Object[]{"0", subReport.getId()});
                dataExeParams.add(new Object[]{finalStatus.getVal(), subReport.getId()});
                subReport.setReportStatus(finalStatus);
                subReport.getReportDataList().forEach(item -> item.setEffectFlag(false));
            }
            auditSpan.addTag("mainReportUAudit-loadInoutColl");
            Set<Long> reportIdS = new HashSet<>();
            reportIdS.add(report.getId());
            reportIdS.addAll(subReports.stream().map(Report::getId).collect(Collectors.toList()));
            if (sumOrgMember != null) {
                //有上报部门，则需要逆向汇总
                List<Report> reportList = new ArrayList<>(reportIdS.size());
                reportList.add(report);
                reportList.addAll(subReports);
                auditSpan.addTag("mainReportAudit-sumOrgSum");
                ReportQDTO reportQDTO = new ReportQDTO();
                reportQDTO.setReportOrgId(sumOrgMember.getId());
                // The period filter comes from the report's first period member, not from
                // FpmContext.
                reportQDTO.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                auditSpan.addTag("mainReportAudit-loadSumOrgData");
                List<Report> sumPlanReportList = reportRepo.loadReportWithAllDimensionByParam(reportQDTO);
                if (!EmptyUtil.isEmpty(sumPlanReportList)) {
                    List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
                    auditSpan.addTag("mainReportAudit-sumPlanReportSum");
                    FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.cancelSumPlanReportUpper(reportList, finalSumPlanReportList.get(0), fundPlanSystem);
                    // Returning here leaves the database statuses unchanged; unAuditReport then
                    // marks the transaction for rollback.
                    if (!sumPlanResult.isSuccess()) {
                        return FpmOperateResult.error(sumPlanResult.getMessageList());
                    }
                    sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                }
            }
            auditSpan.addTag("mainReportAudit-db");
            // Flags and statuses are written only after the reverse roll-up has succeeded or been
            // skipped.
            DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
            //无上报组织时同步报表数据
            if (sumOrgMember == null) {
                shrekReportDataService.syncReport(report.getId());
            }
            // All collected report ids, main and sub, have their in/out collection status
            // reverted.
            iInOutCollectSaveService.updateInOutCollectStsByReportUnAudit(reportIdS);
            auditSpan.addTag("mainReportUAudit-handleInoutColl");
        }
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult unSubmitReport(Report report, ReportOpType opType) {
        if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
            reportRepo.unSubmit(report.getId());
        }
        return FpmOperateResult.success();
    }

    /*
     * Holds private helpers behind the report business service that turn fetched business values into
     * dimension values, match dimension mappings and convert currency amounts, clean up report rows
     * after a smart-fetch batch, and queue an async update of approved-amount records. Currency
     * conversion shares a caller-supplied rate map between calls. In that map a key with a null value
     * marks a pair with no rate, and buildNonExistRateErrorMsgIfNeed later turns those keys into
     * messages. For detail templates, the surviving rows become plain parameter objects for the
     * IReportBizSDKService extension point, and the rows it returns replace the report's list. The
     * approved-record update saves a TaskRecord through taskHandleService and then publishes it as an
     * MQ message.
     */

    /**
     * Converts one fetched business value into the value to store for a detail dimension,
     * according to the dimension's member type. The left side of the pair says whether the caller
     * should assign at all; the right side is the converted value. For member types other than
     * date, amount, text and base data, the raw bizVal is returned unchanged.
     */
    private Pair<Boolean, Object> transferDetailDimVal4SmartGel(Dimension currDim,
                                                                BizProps bizProps,
                                                                Object counterpartyTypeVal,
                                                                BaseDataByNameProvider baseDataByNameProvider,
                                                                AmountUnit templateAmtUnit) {
        MemberType memberType = currDim.getMemberType();
        // 计划金额明细维度，不执行后续赋值动作
        if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            return Pair.of(Boolean.FALSE, null);
        }
        Object bizVal = null;
        Long baseDataId = null;
        // With null bizProps both the value and the mapped id stay null, so a date becomes null,
        // an amount BigDecimal.ZERO, text an empty string, and a base-data lookup runs with a null
        // name.
        if (Objects.nonNull(bizProps)) {
            bizVal = bizProps.getValue();
            baseDataId = bizProps.getBaseDataId();
        }
        Object finalBizVal = bizVal;
        if (memberType == MemberType.DATE) {
            // The string must be in yyyy-MM-dd form; a null value stays null rather than being
            // parsed.
            finalBizVal = Objects.isNull(bizVal) ? null : DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
        }
        if (memberType == MemberType.AMOUNT) {
            // The value is parsed from its string form, so "1500.5" becomes 1500.5 before
            // transferAmtUnitForReportSmartGetVal rescales it to the template's amount unit; a
            // missing amount counts as zero.
            finalBizVal = bizVal != null ? new BigDecimal(bizVal.toString()) : BigDecimal.ZERO;
            // 单位转化为模板的金额单位
            finalBizVal = transferAmtUnitForReportSmartGetVal((BigDecimal) finalBizVal, templateAmtUnit);
        }
        if (memberType == MemberType.TEXT) {
            finalBizVal = bizVal != null ? bizVal.toString() : "";
        }
        if (memberType == MemberType.BASE_DATA) {
            DetailDimType detailDimType = currDim.getDetailDimType();
            List<DynamicObject> baseDataList;
            // 按取到的值（名称）获取基础资料列表
            switch (detailDimType) {
                case BANK_CATE:
                case BANK_ACCOUNT:
                case BUSINESS_PARTNER:
                    baseDataList = baseDataByNameProvider.getBaseDataListByName(detailDimType.getExtVal().toString(), bizVal);
                    break;
                case COUNTERPARTY_NAME:
                    // The entity type for a counterparty name comes from the row's counterparty
                    // type value; with no type, no lookup runs and the empty list yields 0L.
                    baseDataList =  Objects.isNull(counterpartyTypeVal) ?  Collections.emptyList() : baseDataByNameProvider.getBaseDataListByName(counterpartyTypeVal.toString(), bizVal);
                    break;
                default:
                    baseDataList = baseDataByNameProvider.getBaseDataListByName(currDim.getBaseDataType(), bizVal);
            }
            // 如果没有找到基础资料，赋值0
            if (EmptyUtil.isEmpty(baseDataList)) {
                // 0L is the result when no base data carries the name, so the caller always gets a
                // Long for base-data dimensions.
                finalBizVal = 0L;
            } else if (baseDataList.size() == 1) {
                finalBizVal = baseDataList.get(0).getLong("id");
            } else { // 优先取映射的基础资料ID，不在列表中则取第一个
                // Names can repeat. Example: the name matches ids 11 and 22; a mapped baseDataId
                // of 22 gives 22, while a mapped id of 33 or none gives 11, the first match.
                Long finalBaseDataId = baseDataId;
                boolean isSameBaseData = EmptyUtil.isNoEmpty(baseDataId) && baseDataList.stream().map(item -> item.getLong("id")).anyMatch(itemId -> Objects.equals(itemId, finalBaseDataId));
                if (isSameBaseData) {
                    finalBizVal = baseDataId;
                } else {
                    finalBizVal = baseDataList.get(0).getLong("id");
                }
            }

        }
        return Pair.of(Boolean.TRUE, finalBizVal);
    }

    /**
     * 按维度成员映射策略匹配映射信息
     * @param matchMapping 映射配置
     * @param billBizInfo 业务数据
     * @param tplMemberScope 模板维度成员范围
     * @param dimMappingBaseDataProvider 映射基础资料提供者
     * @return 匹配到的映射信息
     */
    private MappingInfo matchingDimMemberMapping(MatchMapping matchMapping, BillBizInfo billBizInfo,
                                                 Set<Long> tplMemberScope, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        // process() must run before getResult(), because the strategy computes the matched
        // MappingInfo only while processing.
        DimMemberMappingStrategy iMappingStrategy = new DimMemberMappingStrategy(matchMapping, billBizInfo, true, tplMemberScope,
                dimMappingBaseDataProvider);
        iMappingStrategy.process();
        return iMappingStrategy.getResult();
    }

    /**
     * 如果匹配到的是币种维度成员且源币种与目标币种不同，按汇率转换matchedPlanAmt；缺少汇率时返回null。
     *
     * @param matchedDimMember
     * @param matchedMappingInfo
     * @param dimList
     * @param exchangeRateMap
     * @param matchedPlanAmt
     * @param report
     * @return
     */
    private BigDecimal convertCurrencyAmtIfNeed(DimMember matchedDimMember, MappingInfo matchedMappingInfo,
                                                Map<Long, Dimension> dimList, Map<String, BigDecimal> exchangeRateMap,
                                                BigDecimal matchedPlanAmt, Report report) {
        // 币种维度成员，源币种与目标币种不同时需要进行汇率转化
        if (!(matchedDimMember == null || matchedMappingInfo == null ||
              !dimList.containsKey(matchedDimMember.getDimensionId()) ||
              !dimList.get(matchedDimMember.getDimensionId()).getDimType().isCurrencyDim())) {

            // Conversion runs only for a non-null member whose dimension is in dimList and is a
            // currency dimension, with a non-null mapping. The member's source id is the target
            // currency and the mapping's main id is the source currency; in every other case the
            // amount comes back unchanged.
            Long targetCurrencyId = matchedDimMember.getSourceId();
            Long sourceCurrencyId = matchedMappingInfo.getMainId();

            if (Objects.equals(sourceCurrencyId, targetCurrencyId)) {
                return matchedPlanAmt;
            }

            // The cache key is "source#target", for example source 1 and target 7 give "1#7";
            // buildNonExistRateErrorMsgIfNeed splits the key on '#' again, so the format must stay
            // in step.
            String rateKey = sourceCurrencyId + "#" + targetCurrencyId;

            BigDecimal rate;
            // containsKey is used instead of a null check on get, because a stored null means the
            // rate was already looked up and missing, and that result is reused without a second
            // service call.
            if (exchangeRateMap.containsKey(rateKey)) {
                rate = exchangeRateMap.get(rateKey);
                if (rate == null) {
                    return null;
                }
            } else {

                // The rate comes from the report's exchange-rate table at the report's
                // exchange-rate date, so every row of one report converts at the same date.
                rate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencyId, targetCurrencyId, report.getExchangeRateDate());

                if (rate == null) {
                    // Recording the missing pair with a null value both stops repeated lookups and
                    // leaves a marker for the error-message builder; the null return tells the
                    // caller the amount could not be converted.
                    exchangeRateMap.put(rateKey, null);
                    return null;
                } else {
                    exchangeRateMap.put(rateKey, rate);
                }

            }
            // Example: 100 in the source currency with a rate of 7.1 becomes 710; the product
            // keeps BigDecimal's full scale and is not rounded here.
            matchedPlanAmt = matchedPlanAmt.multiply(rate);
        }
        return matchedPlanAmt;
    }

    /**
     * 构建不存在的汇率错误信息（如果存在）。此方法遍历汇率映射，
     * 检查是否存在缺失的汇率转换，并为每个缺失的汇率生成错误信息。
     *
     * @param exchangeRateMap 包含汇率信息的映射。
     * @return 包含错误信息的列表。
     */
    private List<String> buildNonExistRateErrorMsgIfNeed(Map<String, BigDecimal> exchangeRateMap) {
        // One message is built for each key whose value is null, in the map's iteration order;
        // keys with a real rate produce nothing, so an all-found map gives an empty list.
        List<String> errorMsgList = new LinkedList<>();
        // 遍历汇率映射，检查是否存在缺失的汇率转换
        exchangeRateMap.forEach((rateKey, rate) -> {
            if (rate == null) {
                // 从rateKey中解析出源币种和目标币种
                String[] currencyId = rateKey.split("#");
                // 从TmcDataServiceHelper加载源币种和目标币种的详细信息
                DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingleFromCache(Long.parseLong(currencyId[0]), "bd_currency", "name");
                DynamicObject targetCurrency = TmcDataServiceHelper.loadSingleFromCache(Long.parseLong(currencyId[1]), "bd_currency", "name");
                // 生成并存储错误信息
                errorMsgList.add(String.format(ResManager.loadKDString("%1$s和%2$s币种之间缺少转换汇率，请先进行维护。", "ReportPoConverter_1",
                        "tmc-fpm-business", new Object[0]), sourceCurrency.getString("name"), targetCurrency.getString("name")));
            }
        });
        return errorMsgList;
    }

    /**
     * 处理智能取数后的报表数据.
     * <p> 如果模板类型为固定模版, 则需要对手工录入的科目数据进行处理</p>
     * <p> 如果模板类型为明细模版, 则需要合并数据并重置明细行数据</p>
     *
     * @param report
     * @param currBatchGelDataSet
     * @param system
     */
    private void afterSmartGelReportData(Report report, Set<ReportData> currBatchGelDataSet, FundPlanSystem system) {
        // Rows are matched against the current batch with Set.contains, so matching depends on
        // ReportData's equals and hashCode.
        ReportTemplate template = report.getTemplate();
        // 固定模板
        if (template.getTemplateType() == TemplateType.FIXED) {
            // 手工录入科目中不属于当前批次取数的数据，清空来源和参考金额
            Set<Long> manualInputSubjectIdSet = new HashSet<>(TemplateInfoHelper.getManualInputSubjectMemberIds(report.getTemplate()));
            report.getReportDataList().stream().forEach(item -> {
                Object subjectId = item.getDimValByDimType(DimensionType.SUBJECTS);
                if (!currBatchGelDataSet.contains(item)
                        && manualInputSubjectIdSet.contains(subjectId)) {
                    // A manual-input subject row that this batch did not produce loses its source
                    // ids and reference amount and is marked dirty, so the change is picked up
                    // when the report is saved.
                    item.setSourceIdList(new ArrayList<>(0));
                    item.setPlanReferenceAmt(BigDecimal.ZERO);
                    item.setDirty(true);
                }
            });
        }
        // 明细模板 保留当前批次新吐出来的数据 和 手动录入 的数据
        if (template.getTemplateType() == TemplateType.DETAIL) {
            // A detail template keeps rows produced by this batch plus rows without source ids,
            // which are manual entries; fetched rows from earlier batches are dropped before the
            // merge.
            List<ReportData> finalList = report.getReportDataList().stream()
                    .filter(item -> currBatchGelDataSet.contains(item) || EmptyUtil.isEmpty(item.getSourceIdList()))
                    .collect(Collectors.toList());
            List<ReportData> reportData = executeMergeDataExtPoint(system, finalList);
            report.setReportDataList(reportData);
            // Rows are reset only after the merged list replaces the report's list, so the reset
            // sees the extension point's result.
            ReportHelper.resetDetailReportRow(report, system);
        }
    }

    /**
     * 将新智能取数源数据 和 原有手动录入行，进行合并
     *
     * @param system
     * @param finalList
     * @return
     */
    private List<ReportData> executeMergeDataExtPoint(FundPlanSystem system, List<ReportData> finalList) {
        List<Dimension> customDimensionByDimType = system.getCustomDimensionByDimType();
        // Members of all dimensions are keyed by member id, and on a duplicate id the first member
        // wins; rows store member ids, which this map resolves into id, name and number.
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity(), (i, j) -> i));
        // 主要维度
        List<DimensionType> mainDimList = Arrays.asList(
                DimensionType.ORG,
                DimensionType.CURRENCY,
                DimensionType.PERIOD,
                DimensionType.SUBJECTS,
                DimensionType.SETTLEMENT_TYPE,
                DimensionType.COMPANY);
        List<ReportMergeSmartValParam> reportMergeSmartValParams = new ArrayList<>(finalList.size());
        for (ReportData reportData : finalList) {
            ReportMergeSmartValParam param = new ReportMergeSmartValParam();
            param.setSystemId(system.getId());
            param.setSourceDataId(reportData.getId());
            // 来源单据ID
            Set<Long> sourceBillIds = EmptyUtil.isEmpty(reportData.getSourceIdList()) ? new HashSet<>() : new HashSet<>(reportData.getSourceIdList());
            param.setSourceBillIds(sourceBillIds);
            // 处理标准维度
            for (DimensionType dimensionType : mainDimList) {
                Object dimValue = reportData.getDimValByDimType(dimensionType);
                if (EmptyUtil.isEmpty(dimValue)) {
                    continue;
                }
                // 安全的类型转换，避免ClassCastException
                Long dimId = safeParseLong(dimValue);
                if (dimId == null) {
                    continue;
                }
                DimMember member = dimMemberMap.get(dimId);
                if (EmptyUtil.isEmpty(member)) {
                    continue;
                }
                setDimensionParameter(param, dimensionType, member);
            }
            // 处理自定义维度（最多3个）
            if (EmptyUtil.isNoEmpty(customDimensionByDimType)) {
                processCustomDimensions(param, customDimensionByDimType, reportData, dimMemberMap);
            }
            // 往来类型
            Object connterType = reportData.getDimValByDimType(DimensionType.DETAILDIM, DetailDimType.CONNTERPARTY_TYPE);
            // The counterparty type is passed on as a string. The counterparty name is parsed with
            // Long.valueOf without the safeParseLong fallback, so a non-numeric value throws
            // NumberFormatException.
            if(EmptyUtil.isNoEmpty(connterType)){
                param.setCounterparty(connterType.toString());
            }
            // 往来单位名称
            Object connterName = reportData.getDimValByDimType(DimensionType.DETAILDIM, DetailDimType.COUNTERPARTY_NAME);
            if(EmptyUtil.isNoEmpty(connterName)){
                param.setCounterpartyName(Long.valueOf(connterName.toString()));
            }
            // 金额
            param.setAmount(reportData.getPlanAmt());
            reportMergeSmartValParams.add(param);
        }
        PluginProxy<IReportBizSDKService> pluginProxy = PluginProxy.create(IReportBizSDKService.class,
                "kd.sdk.tmc.fpm.extpoint.IReportBizSDKService.reportMergeSmartVal");
        // callReplace returns one result list per plugin that answers; an empty outcome keeps the
        // filtered rows exactly as they were.
        List<List<ReportMergeSmartValResult>> resultList = pluginProxy.callReplace(bizProxy -> bizProxy.reportMergeSmartVal(reportMergeSmartValParams));
        if (EmptyUtil.isEmpty(resultList)) {
            return finalList;
        }
        // Only the first plugin's list is used. The output is built from that list, so rows the
        // plugin does not return are dropped and its order decides the row order.
        List<ReportMergeSmartValResult> reportMergeSmartValResults = resultList.get(0);
        List<ReportData> mergeData = new ArrayList<>(finalList.size());
        // Rows are found by id, and rows sharing an id collapse to the first one, so a later row
        // with that id cannot be returned.
        Map<Long, ReportData> reportDataMap = finalList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (i, j) -> i));
        for (ReportMergeSmartValResult reportMergeResult : reportMergeSmartValResults) {
            ReportData reportData = reportDataMap.get(reportMergeResult.getSourceDataId());
            if (EmptyUtil.isEmpty(reportData)) {
                logger.warn("PluginProxy<IReportBizSDKService> return data source id not found in original data, sourceDataId={}", reportMergeResult.getSourceDataId());
                continue;
            }
            // The existing ReportData object is changed in place: plan and reference amounts both
            // take the merged amount, and source ids are replaced only when the plugin returns
            // some, otherwise the old list stays.
            reportData.setPlanAmt(reportMergeResult.getAmount());
            reportData.setPlanReferenceAmt(reportMergeResult.getAmount());
            if (EmptyUtil.isNoEmpty(reportMergeResult.getSourceBillIds())) {
                reportData.setSourceIdList(new ArrayList<>(reportMergeResult.getSourceBillIds()));
            }
            mergeData.add(reportData);
        }
        return mergeData;
    }

    /**
     * 安全地将Object转换为Long类型
     * 处理String、Double、Integer等多种类型，避免ClassCastException
     *
     * @param value 需要转换的对象
     * @return 转换后的Long值，如果转换失败则返回null
     */
    private Long safeParseLong(Object value) {
        // Example: " 42 " gives 42, while "12.5" or a Double of 3.0, whose string is "3.0", fail
        // to parse and give null after a warning.
        if (EmptyUtil.isEmpty(value)) {
            return null;
        }
        
        try {
            // 先转换为字符串，再解析为Long
            String strValue = value.toString().trim();
            if (strValue.isEmpty()) {
                return null;
            }
            return Long.parseLong(strValue);
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse long value: {} with error: {}", value, e.getMessage());
            return null;
        }
    }

    /**
     * 设置标准维度参数
     *
     * @param param 参数对象
     * @param dimensionType 维度类型
     * @param member 维度成员
     */
    private void setDimensionParameter(ReportMergeSmartValParam param, DimensionType dimensionType, DimMember member) {
        BaseDataParam baseDataParam = buildBaseDataParam(member);
        
        // Only the six types in the main dimension list reach this switch; any other type leaves
        // the parameter unchanged.
        switch (dimensionType) {
            case ORG:
                param.setReportOrg(baseDataParam);
                break;
            case PERIOD:
                param.setPeriod(baseDataParam);
                break;
            case CURRENCY:
                param.setCurrency(baseDataParam);
                break;
            case SUBJECTS:
                param.setSubject(baseDataParam);
                break;
            case SETTLEMENT_TYPE:
                param.setSettleMethod(baseDataParam);
                break;
            case COMPANY:
                param.setCompany(baseDataParam);
                break;
            default:
                break;
        }
    }

    /**
     * 处理自定义维度
     *
     * @param param 参数对象
     * @param customDimensionByDimType 自定义维度列表
     * @param reportData 报表数据
     * @param dimMemberMap 维度成员映射
     */
    private void processCustomDimensions(ReportMergeSmartValParam param, List<Dimension> customDimensionByDimType, 
                                       ReportData reportData, Map<Long, DimMember> dimMemberMap) {
        
        final int maxCustomDims = 3;
        
        // At most the first three custom dimensions are read. The loop index picks the slot, so if
        // the first dimension has no value, custom1 stays unset and the second dimension still
        // fills custom2.
        for (int i = 0; i < Math.min(customDimensionByDimType.size(), maxCustomDims); i++) {
            Dimension dimension = customDimensionByDimType.get(i);
            Object customMemberId = reportData.getDimValByDimensionId(dimension.getId());
            
            Long memberId = safeParseLong(customMemberId);
            if (memberId == null) {
                continue;
            }
            
            DimMember customMember = dimMemberMap.get(memberId);
            if (EmptyUtil.isEmpty(customMember)) {
                continue;
            }
            
            BaseDataParam customParam = buildBaseDataParam(customMember);
            
            switch (i) {
                case 0:
                    param.setCustom1(customParam);
                    break;
                case 1:
                    param.setCustom2(customParam);
                    break;
                case 2:
                    param.setCustom3(customParam);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 构建基础数据参数对象
     *
     * @param dimMember 维度成员
     * @return 基础数据参数对象
     */
    private BaseDataParam buildBaseDataParam(DimMember dimMember) {
        BaseDataParam baseDataParam = new BaseDataParam();
        // The id is the dimension member's own id, not the base data's source id, together with
        // the member's name and number.
        baseDataParam.setId(dimMember.getId());
        baseDataParam.setName(dimMember.getName());
        baseDataParam.setNumber(dimMember.getNumber());
        return baseDataParam;
    }

    /**
     * 异步更新未完全核定的核定记录
     * @param sumOrgId
     * @param reportPeriodId
     * @param sumPlanReport
     */
    private void asyncUpdateUnCompleteApprovedRecordIfNeed(Long sumOrgId, Long reportPeriodId, SumPlanReport sumPlanReport) {
        QFilter qFilter = new QFilter("reportorg", "=", sumOrgId)
                .and("reportperiod", "=", reportPeriodId);
        // All summary-record ids for the organization and period are fetched, but only the first
        // is used, cast straight to Long.
        List<Object> sumPlanRecordIds = QueryServiceHelper.queryPrimaryKeys("fpm_reportplansum", qFilter.toArray(), null, -1);
        if (EmptyUtil.isEmpty(sumPlanRecordIds)) {
            return;
        }
        Long sumPlanRecordId = (Long) sumPlanRecordIds.get(0);
        // 判断该汇总记录是否存在核定记录
        ApprovedAmountRecord approvedAmountRecord = sumPlanRepository.loadApprovedAmtBySumId(sumPlanRecordId);

        // Without an approved-amount record for that summary, nothing is queued.
        if (EmptyUtil.isEmpty(approvedAmountRecord)) {
            return;
        }

        // A globally unique id identifies the task both in the saved record and in the MQ message
        // that carries it.
        Long taskId = DB.genGlobalLongId();
        logger.info("主表追加上汇汇总表[{}]-需要更新汇总记录[{}]-未完全核定的核定记录[{}]-异步更新任务ID[{}]", sumPlanReport.getId(), sumPlanRecordId, approvedAmountRecord.getId(), taskId);
        // 创建任务记录
        TaskRecord taskRecord = new TaskRecord();
        taskRecord.setId(taskId);
        taskRecord.setTaskType(TaskType.UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK.name());
        taskRecord.setStatus(TaskStatus.WAITING.name());
        // Tasks are grouped by the plan system id, so all tasks of one system share a group.
        taskRecord.setGroupId(String.valueOf(sumPlanReport.getSystemId()));
        // The task info holds only the summary-record id and the system id, serialized as JSON.
        Map<String, Object> param = new HashMap<>(2);
        param.put("sumPlanRecordId", sumPlanRecordId);
        param.put("systemId", sumPlanReport.getSystemId());
        taskRecord.setTaskInfo(SerializationUtils.toJsonString(param));
        // The task is stored in the waiting state first, and the message then carries the whole
        // serialized record, including its id, type and JSON task info.
        taskHandleService.saveTask(taskRecord);
        // 发送mq消息
        TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK, SerializationUtils.toJsonString(taskRecord));
    }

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
