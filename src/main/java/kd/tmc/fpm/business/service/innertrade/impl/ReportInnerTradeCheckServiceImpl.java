/*
 * Checks inner trade consistency between the detail fund plan reports of different organizations,
 * and maintains the inner trade pool built from those checks. initRuleCheck turns a batch of
 * reports into one check request per report, each carrying the enabled rules for its system and
 * report type. matchInnerAuditPoolData fills that request lazily with report, system and summary
 * config, then matches our side rows against the other side in the way the pool use type selects:
 * rematching stored batches, taking the other side from the pool, or querying both reports live.
 * Rule checking, pool submission, plan change, approval updates, pool queries and row generation
 * all build on that match result. The request DTO is mutated along the way, including its rule
 * list, so later steps see what earlier steps loaded or pruned.
 */
package kd.tmc.fpm.business.service.innertrade.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTrade;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IInnerCancelRuleRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.InnerCancelRuleRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeMatchDataHandlerConstructDTO;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeQueryDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeGenerateDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeQueryResultDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradeRuleCheckResultDTO;
import kd.tmc.fpm.business.service.innertrade.IInnerTradeService;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.service.innertrade.datasource.InnerTradeCompareDataProvider;
import kd.tmc.fpm.business.service.innertrade.datasource.InnerTradeCounterpartyDataProvider;
import kd.tmc.fpm.business.service.innertrade.datasource.InnerTradeMatchDataHandler;
import kd.tmc.fpm.business.service.innertrade.datasource.InnerTradePoolMatchDataHandler;
import kd.tmc.fpm.business.service.innertrade.datasource.SummaryConfigMultiTreeLCAProvider;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.business.utils.AmountUnitUtils;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.InnerTradeMatchStsEnum;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;
import kd.tmc.fpm.common.enums.MatchRelationEnum;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 【内部交易】服务接口实现类
 */
public class ReportInnerTradeCheckServiceImpl implements IReportInnerTradeCheckService {

    private static final Log logger = LogFactory.getLog(ReportInnerTradeCheckServiceImpl.class);

    /**
     * The fields hold only collaborators; no request data is kept between calls, and all working
     * state travels in the DTOs passed between methods.
     */
    private final IDimensionRepository dimensionRepository = new DimensionRepository();
    private final IReportRepository reportRepository = new ReportRepository();
    private final IInnerCancelRuleRepository iInnerCancelRuleRepository = new InnerCancelRuleRepository();
    private final IReportDataQueryService iReportDataQueryService = new ReportDataQueryService();

    private final IInnerTradeService iInnerTradeService = new InnerTradeServiceImpl();

    /**
     * The summary configuration supplies the summary hierarchy, which is used to walk parent
     * summary organizations and to build the ancestor provider used in matching.
     */
    private final ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);

    private final ISumPlanRepository iSumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);

    /**
     * Builds one check request per detail report that has at least one applicable rule. Non-detail
     * reports are dropped first, so an input made only of main or summary reports returns an empty
     * list without any rule query.
     */
    @Override
    public List<ReportInnerTradeRuleCheckDTO> initRuleCheck(ReportInnerTradeRuleCheckParamDTO checkParam) {
        List<VerifyReport> verifyReports = checkParam.getVerifyReports();
        // 过滤出明细表
        verifyReports = verifyReports.stream()
                .filter(d -> d.getTemplate().getTemplateType().isDetail())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(verifyReports)) {
            // A capacity of zero keeps the empty result small; callers only test it for emptiness.
            return new ArrayList<>(0);
        }
        // Rules are loaded once per system and split by report type, so reports that share a
        // system and period type reuse the same rule list.
        Map<String, List<InnerTradeRule>> verifyRuleMap = getVerifyRuleMap(verifyReports);
        return getReportRuleChecks(checkParam, verifyReports, verifyRuleMap);
    }

    /**
     * Central matching entry, shared by rule checks, pool submission and plan change. Report,
     * system and summary config are loaded only when absent and are written back onto the DTO, so
     * a caller that reuses the DTO avoids reloading them. It returns the match records of every
     * applicable rule; an empty list means that no dimension scope remains or that there is
     * nothing to compare.
     */
    @Override
    public List<ReportInnerTradePoolMatchDataDTO> matchInnerAuditPoolData(ReportInnerTradeRuleCheckDTO checkDTO) {
        Report report = checkDTO.getReport();
        if (EmptyUtil.isEmpty(report)) {
            Set<Long> reportIdSet = new HashSet<>(1);
            reportIdSet.add(checkDTO.getReportId());
            // Exactly one id is passed, so the first element is the report; system, template,
            // company and period members are needed later for the query scope and for converting
            // rows.
            report = reportRepository.loadSimpleReport(reportIdSet, t -> {
                t.setNeedSystemId(true);
                t.setNeedTemplate(true);
                t.setNeedCompanyMember(true);
                t.setNeedPeriodMember(true);
            }).get(0);
            checkDTO.setReport(report);
        }
        // View mode is resolved before the system and summary config are loaded, because it only
        // rematches stored pool batches and never builds a report data query.
        if (InnerTradePoolUseTypeEnum.VIEW_DATA.getNumber().equals(checkDTO.getInnerTradePoolUseType())) {
            return matchInnerTradePoolDataByViewMode(checkDTO);
        }
        FundPlanSystem fundPlanSystem = checkDTO.getFundPlanSystem();
        if (EmptyUtil.isEmpty(checkDTO.getFundPlanSystem())) {
            // The loaded system is stored on the DTO because generateMatchData reads it from there
            // and does not take it as a parameter.
            fundPlanSystem = dimensionRepository.loadSystem(checkDTO.getSystemId());
            checkDTO.setFundPlanSystem(fundPlanSystem);
        }
        if (EmptyUtil.isEmpty(checkDTO.getSumPlanParamConfig())) {
            // When present, the summary config becomes the source of the ancestor provider in
            // generateMatchData; otherwise the organization dimension is used.
            SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(report);
            checkDTO.setSumPlanParamConfig(sumPlanParamConfig);
        }
        // Adjust mode needs the system and summary config loaded above, but it takes the other
        // side from the pool, so it returns before the page tab handling.
        if (InnerTradePoolUseTypeEnum.ADJUST_DATA.getNumber().equals(checkDTO.getInnerTradePoolUseType())) {
            return matchInnerTradePoolDataByAdjustMode(checkDTO);
        }
        // 匹配过程查询编报数据，需要根据页签维度获取对应的维度值
        Map<Long, Long> pageDim2MemberIdMap = new HashMap<>(0);
        // Page values are mapped only when more than one is supplied; with none or one, the map
        // stays empty, and the currency and subject scopes fall back to the full template member
        // scope.
        if (EmptyUtil.isNoEmpty(checkDTO.getPageDimValList()) && checkDTO.getPageDimValList().size() > 1) {
            ReportTemplate reportTemplate = report.getTemplate();
            pageDim2MemberIdMap = ReportHelper.getReportCurPageValMap(reportTemplate, checkDTO.getPageDimValList());
        }
        // 构建报表数据查询条件
        Map<Long, Integer> ruleOptionalDimIdxMap = loadRuleOptionalDimIdxMap(fundPlanSystem);
        ReportDataQueryObject curReportDataQueryParam = generateReportDataQueryObj(checkDTO, report, fundPlanSystem,
                pageDim2MemberIdMap, ruleOptionalDimIdxMap);
        // 后续无可校验数据
        if (Objects.isNull(curReportDataQueryParam)) {
            // A null query means that every rule was removed by the template or page scope, so
            // there is nothing to match.
            return new ArrayList<>(0);
        }

        // Submit and verify read the other side from the pool, where counterparties that already
        // submitted have their rows stored; every other use type queries the counterparty reports
        // directly.
        InnerTradePoolUseTypeEnum matchUseType = InnerTradePoolUseTypeEnum.getByNumber(checkDTO.getInnerTradePoolUseType());
        boolean isSubmitOrVerify = matchUseType == InnerTradePoolUseTypeEnum.SUBMIT_DATA
                || matchUseType == InnerTradePoolUseTypeEnum.VERIFY_DATA;

        List<Report> curPeriodSubmitDetailReports;
        List<InnerTradeDTO> tradeDTOList;
        if (isSubmitOrVerify) {
            // Only reports in submitted or audited status for this period go to the match handler;
            // the pool query below is limited to this organization, period and the currency scope.
            curPeriodSubmitDetailReports = loadCurrentPeriodAllSubmitDetailReport(checkDTO.getSystemId(),
                    checkDTO.getReportPeriodId());
            // 从内部交易池中查找匹配数据
            tradeDTOList = queryInternalTradeDataFromPool(curReportDataQueryParam, checkDTO);
        } else {
            // 查询当前期间所有明细表
            ReportQDTO reportQDTO = new ReportQDTO();
            // No process status filter is set here, unlike loadCurrentPeriodAllSubmitDetailReport,
            // so detail reports in any status take part.
            reportQDTO.setBodySysId(checkDTO.getSystemId());
            reportQDTO.setReportPeriodId(checkDTO.getReportPeriodId());
            reportQDTO.setReportPlanType(ReportPlanType.REPORTPLAN);
            // 只查非主表
            reportQDTO.setMainTable(false);
            reportQDTO.setTemplateType(TemplateType.DETAIL);
            curPeriodSubmitDetailReports = reportRepository.loadReportForInnerTradeMatch(reportQDTO);
            // 查询对方数据
            tradeDTOList = iInnerTradeService.queryCounterpartyReportData(checkDTO, curReportDataQueryParam);
            // Rows fetched live from counterparty reports have no batch id yet, so each one gets a
            // fresh id before matching.
            if (EmptyUtil.isNoEmpty(tradeDTOList)) {
                fillBatchId(tradeDTOList);
            }
        }
        // 查询当前报表待校验数据
        if (EmptyUtil.isEmpty(tradeDTOList) && !matchUseType.verifyOtherSideOrgNotMatchData()) {
            return new ArrayList<>(0);
        }
        // Our side is always the current report itself, limited to the dimension scope computed
        // above.
        List<ReportDataQueryResult> reportDataQueryResults = iReportDataQueryService.queryReportData(curReportDataQueryParam);
        // Converted rows start as NOT_MATCH with no batch id, so fillBatchId gives every one of
        // them a new id.
        List<InnerTradeDTO> ourSideTradeDataList = convertTradeData(report, reportDataQueryResults);
        fillBatchId(ourSideTradeDataList);
        // 匹配体系下所有可选维度与规则可选维度的关系
        Map<Integer, Long> ruleIdxOptionalDimMap = loadRuleIdxOptionalDimMap(fundPlanSystem);
        return generateMatchData(checkDTO, curReportDataQueryParam, ourSideTradeDataList, tradeDTOList,
                ruleIdxOptionalDimMap, curPeriodSubmitDetailReports);
    }

    /**
     * Writes the selected counterparty match records into the current detail report as new rows
     * and returns only the resulting data cells. The generated rows are run through the report
     * calculation executor and the spread generator, so the returned cells carry the values the
     * report model computes for those rows.
     */
    @Override
    public FpmOperateResult<List<Cell>> generateReportDataCell(ReportInnerTradeGenerateDataParamDTO generateParam) {
        FundPlanSystem fundPlanSystem = generateParam.getFundPlanSystem();
        Set<Long> reportIdSet = new HashSet<>(1);
        reportIdSet.add(generateParam.getReportId());
        Report targetReport = reportRepository.loadSimpleReport(reportIdSet, t -> {
            t.setNeedTemplate(true);
            t.setNeedCompanyMember(true);
            t.setNeedPeriodMember(true);
            t.setNeedReportPeriodType(true);
            t.setNeedReportStatus(true);
            t.setNeedSystemId(true);
        }).get(0);
        // The template from the parameter replaces the loaded one, so row limits and columns
        // follow the template the caller is working with.
        targetReport.setTemplate(generateParam.getReportTemplate());
        // 根据内部往来交易匹配数据生成待保存的报表数据
        List<ReportData> generateReportDataList = generateReportDataByCounterpartInnerTradeData(generateParam,
                targetReport, fundPlanSystem);
        // Nothing is generated when, for example, the page has no free rows; this still returns
        // success, with an empty cell list.
        if (EmptyUtil.isEmpty(generateReportDataList)) {
            return FpmOperateResult.success(new ArrayList(0));
        }
        // 重算一次报表数据
        targetReport.setReportDataList(generateReportDataList);
        // Only the generated rows are set as report data, so the executor and the resulting book
        // cover just those rows; one report yields one calc model, hence get(0).
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(fundPlanSystem, targetReport, ReportDataProcessExecutorFactory.TYPE_REPORT);
        ReportModel reportModel = reportExecutor.executeAction();
        ReportCalcModel reportCalcModel = reportModel.getReportCalcModelList().get(0);

        IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
        Book book = spreadDataGenerator.generate(reportCalcModel);
        // Cells above the first data row of an empty page are header area and are never returned.
        int emptyPageDataStartRow = ReportHelper.getPlanReportEmptyPageDataStartRow(targetReport, targetReport.getTemplate());
        // 过滤掉列维度数据和行维度数据，只保留数据单元格
        List<Cell> waitUpdateCellList = book.getSheet().getCellList().stream()
                .filter(item -> {
                    // Only data cells remain: row and column dimension header cells are excluded,
                    // and cells without a value are excluded below.
                    return item.getCellDimType() != CellDimTypeEnum.ROWDIMS && item.getCellDimType() != CellDimTypeEnum.COLDIMS;
                })
                .filter(item -> item.getRow() >= emptyPageDataStartRow)
                .filter(item -> Objects.nonNull(item.getValue()))
                // new cell value 赋值为 value
                .peek(item -> item.setNewValue(item.getValue()))
                .collect(Collectors.toList());
        return FpmOperateResult.success(waitUpdateCellList);
    }

    @Override
    public FpmOperateResult<ReportInnerTradeRuleCheckResultDTO> ruleCheck(List<ReportInnerTradeRuleCheckDTO> checkDTOList) {
        FpmOperateResult<ReportInnerTradeRuleCheckResultDTO> operateResult = FpmOperateResult.success();
        ReportInnerTradeRuleCheckResultDTO checkResult = new ReportInnerTradeRuleCheckResultDTO();
        operateResult.setData(checkResult);
        ReportInnerTradeRuleCheckDTO checkDTO = checkDTOList.get(0);
        List<ReportInnerTradePoolMatchDataDTO> matchDataList = matchInnerAuditPoolData(checkDTO);
        List<ReportInnerTradePoolMatchDataDTO> notMatchDataList = matchDataList.stream()
                .filter(data -> !Objects.equals(data.getMatchSts(), InnerTradeMatchStsEnum.MATCHED.getNumber()))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(notMatchDataList)) {
            return operateResult;
        }
        // 只返回不一致数据
        checkResult.setMatchResultList(notMatchDataList);
        // Maps subject config ids to their hard control flag. toMap has no merge function, so two
        // rules sharing a subject config id make it throw IllegalStateException.
        Map<Long, Boolean> subjectConfigForceControlAmtMap = checkDTO.getVerifyRules().stream()
                .map(InnerTradeRule::getSubjectConfigList).flatMap(Collection::stream)
                .collect(Collectors.toMap(
                        InnerTradeRuleSubjectConfig::getId,
                        InnerTradeRuleSubjectConfig::isForcedControlAmt));
        // 是否存在硬性控制不一致的记录
        boolean forceControlAmt = notMatchDataList.stream()
                .anyMatch(item -> subjectConfigForceControlAmtMap.get(item.getSubjectConfigId()));
        // Each failing record's subject config id must be a key of that map; get returns null
        // otherwise, and unboxing the null throws NullPointerException.
        checkResult.setForceControlAmt(forceControlAmt);
        // 存在不一致数据，返回校验失败
        operateResult.setSuccess(false);
        // Success false together with the unmatched records is the failure signal; no exception is
        // thrown here.
        return operateResult;
    }

    @Override
    public FpmOperateResult<Void> generateInnerTradePoolData(List<Long> reportIds) {
        ReportInnerTradeRuleCheckParamDTO checkParam = new ReportInnerTradeRuleCheckParamDTO();
        List<VerifyReport> verifyReports = reportRepository.getReportForVerifyRule(reportIds);
        checkParam.setVerifyReports(verifyReports);
        // The flags are set on both the parameter and the request, so the rule lookup and the
        // matching both see a non-form call.
        checkParam.setFromForm(false);
        checkParam.setCommit(true);
        List<ReportInnerTradeRuleCheckDTO> checkDTOList = initRuleCheck(checkParam);
        if (EmptyUtil.isEmpty(checkDTOList)) {
            return FpmOperateResult.success();
        }
        ReportInnerTradeRuleCheckDTO checkDTO = checkDTOList.get(0);
        // The use type must be set before matching, because matchInnerAuditPoolData branches on
        // it.
        checkDTO.setInnerTradePoolUseType(InnerTradePoolUseTypeEnum.SUBMIT_DATA.getNumber());
        checkDTO.setFromForm(false);
        Report report = checkDTO.getReport();
        // getReportRuleChecks does not set the report, so this load normally runs; the report is
        // needed here for its period name in the error message.
        if (EmptyUtil.isEmpty(report)) {
            Set<Long> tempReportIdSet = new HashSet<>(1);
            tempReportIdSet.add(checkDTO.getReportId());
            report = reportRepository.loadSimpleReport(tempReportIdSet, t -> {
                t.setNeedTemplate(true);
                t.setNeedCompanyMember(true);
                t.setNeedPeriodMember(true);
            }).get(0);
            checkDTO.setReport(report);
        }
        // matchInnerAuditPoolData skips its own report load because the report is now set, and it
        // fills in the system and summary config.
        List<ReportInnerTradePoolMatchDataDTO> matchDataList = matchInnerAuditPoolData(checkDTO);
        if (EmptyUtil.isEmpty(matchDataList)) {
            return FpmOperateResult.success();
        }
        // 在生成内部交易池数据前，根据匹配结果再次校验
        if (!validateBeforeSubmitInnerTradePool(checkDTO, matchDataList)) {
            // The message names the current report period; deleteInnerTradePoolData uses the same
            // message key when its lock cannot be taken.
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "当前编报期间“%1$s”的其他对手方明细表正在提交或撤销中，请稍后重新操作。", "ReportPlanSubmitService_0",
                    "tmc-fpm-business", new Object[0]),
                    report.getCurrentReportPeriod().getName()));
        }
        // All match records are stored, matched or not; only an unmatched hard-controlled record
        // blocks the save.
        iInnerTradeService.saveInnerTradeData(checkDTO.getReport(), matchDataList);
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult<Void> generateInnerTradePoolDataByPlanChange(FundPlanSystem fundPlanSystem, List<Long> reportIds) {
        List<VerifyReport> verifyReports = reportRepository.getReportForVerifyRule(reportIds);
        // Duplicate report ids keep the first verify report.
        Map<Long, VerifyReport> verifyReportMap = verifyReports.stream()
                .collect(Collectors.toMap(VerifyReport::getId, Function.identity(), (a, b) -> a));
        List<Long> reportPeriodIds = verifyReports.stream()
                .map(VerifyReport::getPeriodMember)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        // Only the report id and rule id are read from existing pool rows within this system, the
        // reports' periods and the reports themselves.
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_innertrade",
                String.join(",", "reportid", "innertraderule"),
                new QFilter[]{
                        new QFilter("bodysys", "=", fundPlanSystem.getId()),
                        new QFilter("reportperiod", "in", reportPeriodIds),
                        new QFilter("reportid", "in", reportIds),
                });
        // With no existing pool rows for any of these reports, nothing is rebuilt.
        if (EmptyUtil.isEmpty(load)) {
            return FpmOperateResult.success();
        }
        List<Long> allInnerTradeRuleIds = load.stream()
                .map(dy -> dy.getLong("innertraderule"))
                .distinct()
                .collect(Collectors.toList());
        // filterDisabled false keeps rules that were disabled after the pool rows were written, so
        // those rows can still be rematched.
        InnerCancelRuleParam innerCancelRuleParam = InnerCancelRuleParam.builder()
                .idList(allInnerTradeRuleIds)
                .filterDisabled(false)
                .build();
        List<InnerTradeRule> allInnerTradeRuleList = iInnerCancelRuleRepository.loadInnerTradeRule(innerCancelRuleParam);
        Map<Long, InnerTradeRule> innerTradeRuleMap = allInnerTradeRuleList.stream()
                .collect(Collectors.toMap(InnerTradeRule::getId, Function.identity(), (a, b) -> a));
        // Groups rule ids per report; several pool rows of one report under the same rule yield
        // that rule once.
        Map<Long, Set<Long>> reportId2RuleMap = load.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("reportid"),
                        Collectors.mapping(dy -> dy.getLong("innertraderule"),
                                Collectors.toSet())));
        Set<Long> reportIdSet = new HashSet<>(reportIds);
        // Reports are loaded once for all ids and then looked up per loop pass.
        List<Report> reports = reportRepository.loadSimpleReport(reportIdSet, t -> {
            t.setNeedSystemId(true);
            t.setNeedTemplate(true);
            t.setNeedCompanyMember(true);
            t.setNeedPeriodMember(true);
        });
        Map<Long, Report> reportMap = reports.stream()
                .collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> a));
        for (Long reportId : reportIds) {
            // A report without prior pool rows gets no new pool data on this path.
            if (!reportId2RuleMap.containsKey(reportId)) {
                continue;
            }
            Set<Long> ruleIdSet = reportId2RuleMap.get(reportId);
            // A rule id the repository did not return maps to null in this list.
            List<InnerTradeRule> rules = ruleIdSet.stream()
                    .map(innerTradeRuleMap::get)
                    .collect(Collectors.toList());
            ReportInnerTradeRuleCheckDTO checkDTO = new ReportInnerTradeRuleCheckDTO();
            VerifyReport verifyReport = verifyReportMap.get(reportId);
            checkDTO.setReportId(reportId);
            checkDTO.setReport(reportMap.get(reportId));
            // Organization, report type, period and system are taken from the verify report, the
            // same way getReportRuleChecks fills a request.
            checkDTO.setOrgId(verifyReport.getOrgMember().getId());
            checkDTO.setReportTypeId(verifyReport.getPeriodMember().getPeriodTypeId());
            checkDTO.setReportPeriodId(verifyReport.getPeriodMember().getId());
            checkDTO.setSystemId(verifyReport.getSystemId());
            // The system is passed in, so matchInnerAuditPoolData does not reload it; the summary
            // config is still loaded there.
            checkDTO.setFundPlanSystem(fundPlanSystem);
            checkDTO.setVerifyRules(rules);
            checkDTO.setInnerTradePoolUseType(InnerTradePoolUseTypeEnum.ADJUST_DATA.getNumber());
            checkDTO.setFromForm(false);
            List<ReportInnerTradePoolMatchDataDTO> matchDataList = matchInnerAuditPoolData(checkDTO);
            // An empty match result skips this report, and the remaining reports are still
            // processed.
            if (EmptyUtil.isEmpty(matchDataList)) {
                continue;
            }
            iInnerTradeService.saveInnerTradeData(checkDTO.getReport(), matchDataList);
        }
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult<Void> deleteInnerTradePoolData(List<Long> reportIds) {
        List<Report> reports = reportRepository.loadSimpleReport(new HashSet(reportIds), t -> {
            t.setNeedSystemId(true);
            t.setNeedPeriodMember(true);
            t.setNeedCompanyMember(true);
        });
        // The returned trade rows carry the report period and batch identification that the
        // grouping and deletion below rely on.
        List<InnerTradeDTO> batchIds = iInnerTradeService.loadInnerTradeDataBatchIdsByOurSideReport(reports);
        if (EmptyUtil.isNoEmpty(batchIds)) {
            // Grouping by report period gives one lock and one deletion call per period.
            Map<Long, List<InnerTradeDTO>> reportInnerTradeDataGroupMap = batchIds.stream()
                    .collect(Collectors.groupingBy(InnerTrade::getReportPeriodId));
            for (Map.Entry<Long, List<InnerTradeDTO>> group : reportInnerTradeDataGroupMap.entrySet()) {
                // The lock name is account id, a fixed name and the report period id, so
                // operations on different periods use different locks.
                String dLockName = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "detailReportInnerTradeSubmitOrUnSubmit", group.getKey());
                Supplier<FpmOperateResult<Void>> supplier = () -> {
                    iInnerTradeService.deleteInnerTradeData(group.getValue());
                    return FpmOperateResult.success();
                };
                // The wait time passed is 0L; the result is checked rather than assumed.
                FpmOperateResult<Void> processResult = CommonUtils.processInDLock(dLockName, 0L, supplier);
                if (!processResult.isSuccess()) {
                    // The period name comes from any loaded report whose current period is the
                    // group key; get() throws NoSuchElementException when none has it.
                    String reportPeriodName = reports.stream()
                            .map(Report::getCurrentReportPeriod)
                            .filter(periodMember -> Objects.equals(periodMember.getId(), group.getKey()))
                            .map(DimMember::getName)
                            .findAny()
                            .get();
                    throw new KDBizException(String.format(ResManager.loadKDString(
                                    "当前编报期间“%1$s”的其他对手方明细表正在提交或撤销中，请稍后重新操作。", "ReportPlanSubmitService_0",
                                    "tmc-fpm-business", new Object[0]),
                            reportPeriodName));
                }
            }
        }
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult<List<ReportInnerTradeQueryResultDTO>> queryInnerTradePool(ReportInnerTradeQueryDTO queryDTO) {
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(queryDTO.getSystemId());
        List<InnerTradeDTO> tradeInfoList;
        // The stored pool path can cover child organizations, while the unsaved path queries only
        // the chosen organization.
        if (!queryDTO.isIncludeUnsavedData()) {
            // 从内部交易池中查询数据
            tradeInfoList = queryInnerTradePoolData(queryDTO, fundPlanSystem);
        } else {
            // 从内部交易池和未保存的数据中查询数据
            tradeInfoList = queryInnerTradePoolWithUnsavedData(queryDTO, fundPlanSystem);
        }
        // Every currency found in the trades must have a rate, otherwise getToStaticalCurrencyRate
        // throws before any row is built.
        if (EmptyUtil.isEmpty(tradeInfoList)) {
            return FpmOperateResult.success(new ArrayList(0));
        }
        // 获取折算为统计币种的汇率
        Map<Long, BigDecimal> exchangeRateMap = getToStaticalCurrencyRate(tradeInfoList,
                queryDTO, fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY));
        // 按报告期开始日期排序，相同时按数据行期间的开始日期排序
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // The comparator needs every trade's report period id and row period id to be a member of
        // this dimension.
        Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList(PeriodMember.class).stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        Map<Long, List<InnerTradeDTO>> reportPeriodGroupMap = tradeInfoList.stream()
                .sorted((a1, a2) -> {
                    PeriodMember reportPeriodMem1 = periodMemberMap.get(a1.getReportPeriodId());
                    PeriodMember reportPeriodMem2 = periodMemberMap.get(a2.getReportPeriodId());
                    // Example: report periods starting in March and April order March first; two
                    // trades in the same report period fall back to their rows' own period start
                    // dates.
                    int result = reportPeriodMem1.getStartDate().compareTo(reportPeriodMem2.getStartDate());
                    if (result == 0) {
                        // 报告期开始日期相同时，按数据行的期间开始日期排序
                        Long periodMemId1 = (Long) DimensionInfoHelper.getMainDimVal(a1.getReportData().getDimList(),
                                a1.getReportData().getDimValList(),
                                DimensionType.PERIOD);
                        Long periodMemId2 = (Long) DimensionInfoHelper.getMainDimVal(a2.getReportData().getDimList(),
                                a2.getReportData().getDimValList(),
                                DimensionType.PERIOD);
                        PeriodMember periodMem1 = periodMemberMap.get(periodMemId1);
                        PeriodMember periodMem2 = periodMemberMap.get(periodMemId2);
                        return periodMem1.getStartDate().compareTo(periodMem2.getStartDate());
                    }
                    return result;
                })
                .collect(Collectors.groupingBy(InnerTrade::getReportPeriodId));
        // Both flags apply per batch in buildInnerTradeQueryResult.
        boolean showZeroDifferenceAmount = queryDTO.isShowZeroDifferenceAmount();
        // All batch amounts are converted into this unit before they are summed.
        AmountUnit targetAmtUnit = AmountUnit.getByNumber(queryDTO.getAmountUnit());
        List<ReportInnerTradeQueryResultDTO> dataResultList = new ArrayList<>(tradeInfoList.size() / 2);
        for (Map.Entry<Long, List<InnerTradeDTO>> reportPeriodGroup : reportPeriodGroupMap.entrySet()) {
            List<InnerTradeDTO> curPeriodTradeDataList = reportPeriodGroup.getValue();
            // A batch groups our side and other side rows that were matched together, and each
            // batch becomes at most one result row.
            Map<Long, List<InnerTradeDTO>> batchIdGroupMap = curPeriodTradeDataList.stream()
                    .collect(Collectors.groupingBy(InnerTrade::getBatchId));
            for (Map.Entry<Long, List<InnerTradeDTO>> batchIdGroup : batchIdGroupMap.entrySet()) {
                List<InnerTradeDTO> curBatchTradeDataList = batchIdGroup.getValue();
                ReportInnerTradeQueryResultDTO dataResult = buildInnerTradeQueryResult(curBatchTradeDataList,
                        exchangeRateMap, targetAmtUnit, showZeroDifferenceAmount);
                // A null result means the batch was filtered out by the zero rules.
                if (EmptyUtil.isNoEmpty(dataResult)) {
                    dataResultList.add(dataResult);
                }
            }
        }
        // Subject names are filled after all rows exist, so the subject dimension is read once.
        fillInnerTradeQueryResultSubjectName(dataResultList,
                fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS));
        return FpmOperateResult.success(dataResultList);
    }

    @Override
    public FpmOperateResult<Void> updateApprovedInnerTradeData(Long systemId, Long sumRecordId) {
        logger.info("更新核定后内部交易数据匹配状态-{}", sumRecordId);
        SumPlanRecord sumPlanRecord = iSumPlanRepository.loadSumPlanRecord(sumRecordId);
        // An unknown record id is not an error; the call simply does nothing.
        if (EmptyUtil.isEmpty(sumPlanRecord)) {
            return FpmOperateResult.success();
        }
        Set<Long> reportIdSet = new HashSet<>(1);
        // Only the first original report is loaded; it serves to look up the summary parameter
        // config.
        reportIdSet.add(sumPlanRecord.getOriginalReportIdList().get(0));
        Report sumReport = reportRepository.loadSimpleReport(reportIdSet, t -> {
            t.setNeedSystemId(true);
            t.setNeedTemplate(true);
            t.setNeedCompanyMember(true);
            t.setNeedPeriodMember(true);
        }).get(0);
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(sumReport);
        // Collects every organization below this one in the summary hierarchy, so their records
        // can be included.
        List<Long> allSubSumOrgIds = SumPlanRelationHelper.listAllSubSumOrgId(sumPlanRecord.getOrgId(), sumPlanParamConfig);
        // Sub-summary records count only when audited.
        List<SumPlanRecord> allSumRecords = iSumPlanRepository.loadSumPlanRecord(allSubSumOrgIds, sumPlanRecord.getReportPeriodId())
                .stream()
                .filter(record -> record.getStatus() == BillStatus.AUDITED)
                .collect(Collectors.toList());
        // The triggering record is added regardless of its own status.
        allSumRecords.add(sumPlanRecord);
        List<InnerTradeDTO> innerTradeDataList = queryApprovalRelateedInnerTradeDataList(allSumRecords);
        if (EmptyUtil.isEmpty(innerTradeDataList)) {
            return FpmOperateResult.success();
        }
        // Rule ids come from the pool rows themselves, so rules disabled since then are still
        // applied.
        List<Long> allInnerTradeRuleIds = innerTradeDataList.stream()
                .map(InnerTrade::getInnerTradeRuleId)
                .distinct()
                .collect(Collectors.toList());
        InnerCancelRuleParam innerCancelRuleParam = InnerCancelRuleParam.builder()
                .idList(allInnerTradeRuleIds)
                .filterDisabled(false)
                .build();
        List<InnerTradeRule> allInnerTradeRuleList = iInnerCancelRuleRepository.loadInnerTradeRule(innerCancelRuleParam);
        List<Report> currentPeriodAllSubmitDetailReports = loadCurrentPeriodAllSubmitDetailReport(
                sumPlanRecord.getSystemId(), sumPlanRecord.getReportPeriodId());
        InnerTradePoolMatchDataHandler innerTradePoolMatchDataHandler = new InnerTradePoolMatchDataHandler(
                InnerTradePoolUseTypeEnum.VIEW_DATA,
                allInnerTradeRuleList, null, currentPeriodAllSubmitDetailReports);
        List<ReportInnerTradePoolMatchDataDTO> matchDataList = innerTradePoolMatchDataHandler.process(innerTradeDataList);
        logger.info("核定后，待更新的内部交易批次数据-{}", matchDataList.size());
        // Both the rows and the match records are passed so the service can map each record back
        // to its rows.
        iInnerTradeService.updateInnerTradeMatchSts(innerTradeDataList, matchDataList);
        return FpmOperateResult.success();
    }

    /**
     * Keys the enabled rules by system and report type using getRuleKey. One repository call is
     * made per system with all of its report types, and a rule is kept under every report type in
     * its own list. A report type that no rule names gets an empty list, while a system whose
     * query returns no rules gets no key at all.
     */
    private Map<String, List<InnerTradeRule>> getVerifyRuleMap(Collection<VerifyReport> verifyReports) {
        // 按体系分组，再按报告类型分组
        Map<Long, Map<Long, List<VerifyReport>>> reportGroupMap = new HashMap<>(2, 1.0f);
        // Two-level grouping: system id, then period type id of the report's period member.
        for (VerifyReport verifyReport : verifyReports) {
            Map<Long, List<VerifyReport>> reportType2ReportMap = reportGroupMap.computeIfAbsent(verifyReport.getSystemId(),
                    val -> new HashMap<>(2, 1.0f));
            Long reportTypeId = verifyReport.getPeriodMember().getPeriodTypeId();
            List<VerifyReport> reportList = reportType2ReportMap.computeIfAbsent(reportTypeId,
                    val -> new ArrayList<>(10));
            reportList.add(verifyReport);
        }
        // 统计分组下的规则配置
        Map<String, List<InnerTradeRule>> verifyRuleMap = new HashMap<>(reportGroupMap.size());
        // Each system's rules are loaded with filterDisabled true, so disabled rules never reach a
        // check request.
        for (Map.Entry<Long, Map<Long, List<VerifyReport>>> entry : reportGroupMap.entrySet()) {
            Long systemId = entry.getKey();
            InnerCancelRuleParam innerCancelRuleParam = InnerCancelRuleParam.builder()
                    .systemId(systemId)
                    .reportTypeIdList(new ArrayList<>(entry.getValue().keySet()))
                    .filterDisabled(true)
                    .build();
            List<InnerTradeRule> verifyRules = iInnerCancelRuleRepository.loadInnerTradeRule(innerCancelRuleParam);
            if (EmptyUtil.isEmpty(verifyRules)) {
                continue;
            }
            for (Map.Entry<Long, List<VerifyReport>> reportType2ReportMapEntry : entry.getValue().entrySet()) {
                Long reportTypeId = reportType2ReportMapEntry.getKey();
                // Example: a rule whose report types are [7, 9] is stored under both keys 100#7
                // and 100#9 for system 100.
                List<InnerTradeRule> curReportTypeRules = verifyRules.stream()
                        .filter(rule -> rule.getReportTypeIdList().contains(reportTypeId))
                        .collect(Collectors.toList());
                verifyRuleMap.put(getRuleKey(systemId, reportTypeId), curReportTypeRules);
            }
        }
        return verifyRuleMap;
    }

    /**
     * System 100 with report type 7 gives the key 100#7; both parts are written with
     * String.valueOf, so null becomes the text null.
     */
    private String getRuleKey(Long systemId, Long reportTypeId) {
        return String.join("#", String.valueOf(systemId), String.valueOf(reportTypeId));
    }

    /**
     * Creates one request per report, narrowing the rules to those whose organization list
     * contains a summary ancestor of the report's organization; a rule with no organization list
     * applies everywhere. Reports left with no rule produce no request.
     */
    private List<ReportInnerTradeRuleCheckDTO> getReportRuleChecks(ReportInnerTradeRuleCheckParamDTO checkParam,
                                                                   List<VerifyReport> verifyReports,
                                                                   Map<String, List<InnerTradeRule>> verifyRuleMap) {
        List<ReportInnerTradeRuleCheckDTO> ruleChecks = new ArrayList<>(verifyReports.size());
        // Reports are grouped by period member id, and the summary config is fetched at the start
        // of each group.
        Map<Long, List<VerifyReport>> verifyReportMap = verifyReports.stream()
                .collect(Collectors.groupingBy(report -> report.getPeriodMember().getId()));
        for (Map.Entry<Long, List<VerifyReport>> entry : verifyReportMap.entrySet()) {
            SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(entry.getValue().get(0).getId());
            // 报表主体会有重复情况，用一个map过滤
            Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap = Objects.isNull(sumPlanParamConfig) ?
                    Collections.emptyMap() :
                    sumPlanParamConfig.getConfigInfoList().stream()
                            .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
            // Duplicate organization members in the config keep the first entry; with a null
            // config the map is empty.
            List<VerifyReport> curPeriodReports = entry.getValue();
            for (VerifyReport report : curPeriodReports) {
                Long systemId = report.getSystemId();
                PeriodMember periodMember = report.getPeriodMember();
                Long reportTypeId = periodMember.getPeriodTypeId();
                // The key must be built exactly as in getVerifyRuleMap, or no rules would be
                // found.
                List<InnerTradeRule> verifyRules = verifyRuleMap.get(getRuleKey(systemId, reportTypeId));
                if (EmptyUtil.isEmpty(verifyRules)) {
                    continue;
                }
                // 只校验汇总关系之内的组织主体
                Long reportOrgId = report.getOrgMember().getId();
                // The report's organization is compared against each rule's organization list
                // through the summary hierarchy.
                List<InnerTradeRule> curVerifyRules = verifyRules.stream()
                        .filter(rule -> {
                            if (EmptyUtil.isEmpty(rule.getOrgIdList())) {
                                return true;
                            } else {
                                // 匹配汇总关系及其所有祖级汇总主体
                                List<Long> allParentSumOrgs = SumPlanRelationHelper.listAllParentSumOrgId(reportOrgId, sumPlanParamConfigInfoMap);
                                // Example: for a rule with organization list [A], the rule applies
                                // to the report when A appears in the parent summary list returned
                                // for its organization; the list is computed again for each rule.
                                return rule.getOrgIdList().stream()
                                        .anyMatch(allParentSumOrgs::contains);
                            }
                        })
                        .collect(Collectors.toList());
                // A report with no surviving rule produces no request, so it is not checked at
                // all.
                if (EmptyUtil.isEmpty(curVerifyRules)) {
                    continue;
                }
                ReportInnerTradeRuleCheckDTO checkDTO = new ReportInnerTradeRuleCheckDTO();
                checkDTO.setReportId(report.getId());
                checkDTO.setBillNo(report.getNumber());
                checkDTO.setOrgId(report.getOrgMember().getId());
                checkDTO.setReportTypeId(reportTypeId);
                checkDTO.setReportPeriodId(periodMember.getId());
                checkDTO.setSystemId(systemId);
                checkDTO.setVerifyRules(curVerifyRules);
                ruleChecks.add(checkDTO);
            }
        }
        return ruleChecks;
    }

    /**
     * Builds the query for our side rows of the current report. The period dimension takes all of
     * the report's current periods; every other main dimension takes the union of the member
     * scopes that each rule allows within the template. Rules that fit neither template nor page
     * are removed from checkDTO's rule list as a side effect, and the method returns null once no
     * rule remains. A dimension that yields an empty set is left out, so it does not restrict the
     * query.
     */
    private ReportDataQueryObject generateReportDataQueryObj(ReportInnerTradeRuleCheckDTO checkDTO,
                                                             Report report,
                                                             FundPlanSystem fundPlanSystem,
                                                             Map<Long, Long> pageDim2MemberIdMap,
                                                             Map<Long, Integer> ruleOptionalDimIdxMap) {
        ReportTemplate reportTemplate = report.getTemplate();
        // Only main dimensions of the system are considered; detail and virtual dimensions never
        // restrict this query.
        List<Dimension> systemMainDimList = fundPlanSystem.getDimList().stream()
                .filter(dim -> dim.getDimType().isMainDimensionType())
                .collect(Collectors.toList());
        List<Dimension> dimList = new ArrayList<>(systemMainDimList.size());
        List<List<Object>> dimValLst = new ArrayList<>(systemMainDimList.size());
        // 根据表模板和内部交易规则，综合确定报表查询条件范围；无可用规则时不再查询
        List<InnerTradeRule> innerTradeRules = checkDTO.getVerifyRules();
        // Dimensions are handled in the system's order, and the rule pruning inside the loop
        // carries over from one dimension to the next.
        for (Dimension mainDim : systemMainDimList) {
            // Period is never narrowed by rules; every current period of the report is queried.
            if (mainDim.getDimType().isPeriodDim()) {
                // 报告期维度取报表当前所有期间
                List<Object> memberScope = report.getCurrentAllPeriodMembers().stream()
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                dimList.add(mainDim);
                dimValLst.add(memberScope);
                continue;
            }
            // 当前模板中是否使用到指定的维度
            Optional<TemplateDim> tplOpt = reportTemplate.getAllTemplateDim().stream()
                    .filter(tpl -> Objects.equals(tpl.getDimensionId(), mainDim.getId()))
                    .findAny();
            // tplOpt is empty when the template does not use this dimension. The call removes
            // rules from the same list that checkDTO holds, so the caller and later steps see only
            // the surviving rules.
            Set<Long> dimValSet = filterAndGetRuleConfigDimVal(mainDim, tplOpt.orElse(null),
                    innerTradeRules, pageDim2MemberIdMap, ruleOptionalDimIdxMap);
            // Checked after every dimension; once the rule list becomes empty, the remaining
            // dimensions are not processed and the whole query is abandoned.
            if (innerTradeRules.isEmpty()) {
                return null;
            }
            // An empty set leaves the dimension unconstrained instead of producing a query that
            // matches nothing.
            if (!dimValSet.isEmpty()) {
                dimList.add(mainDim);
                dimValLst.add(new ArrayList(dimValSet));
            }
        }
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setDimIdList(dimList);
        queryObject.setDimValList(dimValLst);
        // Our side query always covers this one report.
        List<Long> reportIds = new ArrayList<>(1);
        reportIds.add(checkDTO.getReportId());
        queryObject.setReportIdS(reportIds);
        // 仅查有数维度值
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        queryObject.setQueryDetail(Boolean.TRUE);
        queryObject.setNeedSourceIdEntry(false);
        return queryObject;
    }

    /**
     * 以报表维度的单一维度值和所有内部交易规则为过滤条件，获取同时满足所有规则配置维度值
     *
     * @param dimension            体系维度
     * @param tplDim               报表配置维度，可为null
     * @param innerTradeRules      当前报表应用的所有内部交易规则
     * @param pageDim2MemberIdMap  页签维度对应成员Id
     * @param ruleOptionalDimIdxMap 体系可选维度索引
     * @return 匹配条件
     */
    private Set<Long> filterAndGetRuleConfigDimVal(Dimension dimension,
                                                   TemplateDim tplDim,
                                                   List<InnerTradeRule> innerTradeRules,
                                                   Map<Long, Long> pageDim2MemberIdMap,
                                                   Map<Long, Integer> ruleOptionalDimIdxMap) {
        // The result is the union over surviving rules, not their intersection: with template
        // currencies {1,2,3}, rule A allowing {1} and rule B allowing {2,5}, the result is {1,2},
        // and a rule allowing only {5} is removed.
        boolean existTpl = Objects.nonNull(tplDim);
        // Size hint only; without a template dimension the set starts empty.
        Set<Long> applyMemberScopeSet = existTpl ? new HashSet<>(tplDim.getMemberScope().size()) : new HashSet<>(0);
        Iterator<InnerTradeRule> ruleIterator = innerTradeRules.iterator();
        while (ruleIterator.hasNext()) {
            InnerTradeRule rule = ruleIterator.next();
            // The currency and subject branches read tplDim without a null check, so they need the
            // template to contain these dimensions.
            if (dimension.getDimType().isCurrencyDim()) {
                // 币种的查询可以区分页签
                List<Long> applyCurrencyIds = pageDim2MemberIdMap.containsKey(tplDim.getDimensionId()) ?
                        Collections.singletonList(pageDim2MemberIdMap.get(tplDim.getDimensionId()))
                        : tplDim.getMemberScope();
                // A page tab value narrows the scope to that single currency. A rule with no
                // currency list keeps the whole scope.
                if (EmptyUtil.isNoEmpty(rule.getApplyCurrencyList())) {
                    Set<Long> memberScopeSet = new HashSet<>(applyCurrencyIds);
                    applyCurrencyIds = rule.getApplyCurrencyList().stream()
                            .filter(memberScopeSet::contains)
                            .collect(Collectors.toList());
                    if (EmptyUtil.isEmpty(applyCurrencyIds)) {
                        // Removing through the iterator drops the rule for every later dimension
                        // and for matching.
                        ruleIterator.remove();
                        continue;
                    }
                }
                applyMemberScopeSet.addAll(applyCurrencyIds);
            } else if (dimension.getDimType().isCompany()
                    || dimension.getDimType().isSettlementType()
                    || dimension.getDimType().isCustomDim()) {
                // 公司/结算方式/自定义维度按规则配置的可选维度值过滤
                List<Long> ruleMemberScope = listRuleOptionalDimVal(rule, dimension.getId(), ruleOptionalDimIdxMap);
                // The rule's values for this dimension are empty when the dimension is not among
                // the first three optional dimensions or when the rule sets nothing for it.
                if (existTpl) {
                    List<Long> applyMemberScope = tplDim.getMemberScope();
                    if (EmptyUtil.isNoEmpty(ruleMemberScope)) {
                        Set<Long> memberScopeSet = new HashSet<>(applyMemberScope);
                        // Only values both allowed by the rule and present in the template scope
                        // remain.
                        applyMemberScope = ruleMemberScope.stream()
                                .filter(memberScopeSet::contains)
                                .collect(Collectors.toList());
                        if (EmptyUtil.isEmpty(applyMemberScope)) {
                            ruleIterator.remove();
                            continue;
                        }
                        // 页签维度应是所选维度的子集
                        if (pageDim2MemberIdMap.containsKey(dimension.getId())
                                && !applyMemberScope.contains(pageDim2MemberIdMap.get(dimension.getId()))) {
                            // A rule whose allowed values exclude the current page value cannot
                            // apply on this page, so it is removed.
                            ruleIterator.remove();
                            continue;
                        }
                    }
                    // When the rule sets no values, the full template scope is added; the page
                    // value is not applied in this case, unlike the currency and subject branches.
                    applyMemberScopeSet.addAll(applyMemberScope);
                } else {
                    // Without a template dimension, a rule that sets no values is kept and adds
                    // nothing, so the dimension stays out of the query.
                    if (EmptyUtil.isNoEmpty(ruleMemberScope)) {
                        // 报表无此维度，但规则有设置，该规则不使用
                        ruleIterator.remove();
                    }
                }
            } else if (dimension.getDimType().isSubjectDim()) {
                // The subject scope is the page's subject when it is a tab, otherwise the
                // template's subjects.
                List<Long> applyMemberScope = pageDim2MemberIdMap.containsKey(tplDim.getDimensionId()) ?
                        Collections.singletonList(pageDim2MemberIdMap.get(tplDim.getDimensionId()))
                        : tplDim.getMemberScope();
                // Collects both the inflow and outflow subject ids of every subject config, so a
                // rule applies when any configured subject is in scope.
                List<Long> ruleMemberScope = rule.getSubjectConfigList().stream()
                        .map(config -> {
                            List<Long> inFlowSubjectIds = config.getInSubjectOrderList().stream()
                                    .map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId)
                                    .collect(Collectors.toList());
                            List<Long> outFlowSubjectIds = config.getOutSubjectOrderList().stream()
                                    .map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId)
                                    .collect(Collectors.toList());
                            inFlowSubjectIds.addAll(outFlowSubjectIds);
                            return inFlowSubjectIds;
                        })
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                // The order follows the rule's subjects and may repeat ids; the result set removes
                // repeats.
                applyMemberScope = ruleMemberScope.stream()
                        .filter(applyMemberScope::contains)
                        .collect(Collectors.toList());
                // A rule none of whose subjects are in scope cannot produce data on this report,
                // so it is dropped.
                if (EmptyUtil.isEmpty(applyMemberScope)) {
                    ruleIterator.remove();
                    continue;
                }
                applyMemberScopeSet.addAll(applyMemberScope);
            }
        }
        return applyMemberScopeSet;
    }

    /**
     * 获取体系下所有非系统维度及序号的映射
     *
     * @param fundPlanSystem 体系
     * @return ruleOptionalDimIdxMap => (dimId, idx)
     */
    private static Map<Long, Integer> loadRuleOptionalDimIdxMap(FundPlanSystem fundPlanSystem) {
        // Sorting by id gives an index that does not depend on the system's dimension order:
        // optional dimensions with ids 30, 10 and 20 get indexes 2, 0 and 1. The filter and sort
        // must stay identical to loadRuleIdxOptionalDimMap.
        List<Dimension> ruleOptionalDimList = fundPlanSystem.getDimList().stream()
                .filter(dim -> dim.getDimType().isMainDimensionType())
                .filter(dim -> !dim.getDimType().isSystemDim())
                .sorted(Comparator.comparing(Dimension::getId))
                .collect(Collectors.toList());
        Map<Long, Integer> map = new HashMap<>(4, 1.0f);
        // Each dimension's index is its position in the sorted list.
        IntStream.range(0, ruleOptionalDimList.size())
                .forEach(i -> {
                    Dimension optionalDim = ruleOptionalDimList.get(i);
                    map.put(optionalDim.getId(), i);
                });
        return map;
    }

    /**
     * 获取体系下所有非系统维度序号与维度ID的映射
     *
     * @param fundPlanSystem 体系
     * @return ruleIdxOptionalDimMap => (idx, dimId)
     */
    private static Map<Integer, Long> loadRuleIdxOptionalDimMap(FundPlanSystem fundPlanSystem) {
        // Inverse of loadRuleOptionalDimIdxMap; if the two used different filtering or ordering,
        // filterByRule would read the wrong dimension.
        List<Dimension> ruleOptionalDimList = fundPlanSystem.getDimList().stream()
                .filter(dim -> dim.getDimType().isMainDimensionType())
                .filter(dim -> !dim.getDimType().isSystemDim())
                .sorted(Comparator.comparing(Dimension::getId))
                .collect(Collectors.toList());
        Map<Integer, Long> map = new HashMap<>(4, 1.0f);
        IntStream.range(0, ruleOptionalDimList.size())
                .forEach(i -> {
                    Dimension optionalDim = ruleOptionalDimList.get(i);
                    map.put(i, optionalDim.getId());
                });
        return map;
    }

    /**
     * 获取规则配置的可选维度值
     *
     * @param rule                内部交易规则
     * @param optionalDimId       当前维度ID
     * @param ruleOptionalDimIdxMap 体系可选维度索引
     * @return 可选维度值
     */
    private static List<Long> listRuleOptionalDimVal(InnerTradeRule rule,
                                                     Long optionalDimId,
                                                     Map<Long, Integer> ruleOptionalDimIdxMap) {
        List<Long> optionalDimValList = new ArrayList<>(0);
        // A dimension absent from the index map has no rule values.
        if (!ruleOptionalDimIdxMap.containsKey(optionalDimId)) {
            return optionalDimValList;
        }
        int idx = ruleOptionalDimIdxMap.get(optionalDimId);
        // Only indexes 0 to 2 have rule lists, so a fourth or later optional dimension can never
        // be configured in a rule.
        switch (idx) {
            case 0:
                // The rule's own list is returned and may be null or empty; the caller checks it
                // with EmptyUtil.
                return rule.getOtherOptionalDimList();
            case 1:
                return rule.getOtherOptionalDim1List();
            case 2:
                return rule.getOtherOptionalDim2List();
            default:
                return optionalDimValList;
        }
    }

    /**
     * Reads pool rows for this system, report type, period and organization. Only the currency
     * condition is copied from the report query, so subjects and the other dimensions are not
     * restricted here and are narrowed later by the per-rule filters and the match handler.
     */
    private List<InnerTradeDTO> queryInternalTradeDataFromPool(ReportDataQueryObject curReportDataQueryParam,
                                                               ReportInnerTradeRuleCheckDTO checkDTO) {
        InnerTradeQueryDTO innerTradeQueryDTO = new InnerTradeQueryDTO();
        innerTradeQueryDTO.setSystemId(checkDTO.getSystemId());
        innerTradeQueryDTO.setReportTypeId(checkDTO.getReportTypeId());
        innerTradeQueryDTO.setReportPeriodIds(Collections.singletonList(checkDTO.getReportPeriodId()));
        innerTradeQueryDTO.setReportOrgIds(Collections.singletonList(checkDTO.getOrgId()));
        // 仅保留币种维度条件
        List<Dimension> dimList = new ArrayList<>(2);
        // Query dimensions and values are parallel lists, so index i of one belongs with index i
        // of the other.
        List<List<Object>> dimValList = new ArrayList<>(2);
        for (int i = 0; i < curReportDataQueryParam.getDimIdList().size(); i++) {
            if (curReportDataQueryParam.getDimIdList().get(i).getDimType().isCurrencyDim()) {
                dimList.add(curReportDataQueryParam.getDimIdList().get(i));
                dimValList.add(curReportDataQueryParam.getDimValList().get(i));
            }
        }
        innerTradeQueryDTO.setDimIdList(dimList);
        innerTradeQueryDTO.setDimValList(dimValList);
        // Detail rows are requested because matching needs each row's dimension values.
        innerTradeQueryDTO.setQueryDetail(true);
        return iInnerTradeService.queryInternalTradeData(innerTradeQueryDTO);
    }

    /**
     * Same filtering as filterApplyRuleTradeData, applied to our side rows; a rule with no
     * currency or optional dimension restriction returns the input list itself.
     */
    private List<InnerTradeDTO> filterApplyRuleData(InnerTradeRule rule,
                                                    Map<Integer, Long> ruleIdxOptionalDimMap,
                                                    List<InnerTradeDTO> tradeDataList) {
        if (notFilterApplyRuleData(rule)) {
            return tradeDataList;
        }
        List<InnerTradeDTO> filterDataList = new ArrayList<>(tradeDataList.size());
        for (InnerTradeDTO tradeData : tradeDataList) {
            ReportDataQueryResult reportData = tradeData.getReportData();
            if (filterByRule(rule, reportData, ruleIdxOptionalDimMap)) {
                filterDataList.add(tradeData);
            }
        }
        return filterDataList;
    }

    /**
     * 过滤内部交易报表数据，筛选符合 内部交易规则配置 要求的报表数据
     *
     * @param rule                内部交易规则
     * @param ruleIdxOptionalDimMap 体系可选维度索引
     * @param internalTradeDataList 内部交易明细
     * @return 适用配置的内部交易报表数据
     */
    private List<InnerTradeDTO> filterApplyRuleTradeData(InnerTradeRule rule,
                                                         Map<Integer, Long> ruleIdxOptionalDimMap,
                                                         List<InnerTradeDTO> internalTradeDataList) {
        // The input list is returned as it is, not copied, when the rule restricts nothing.
        if (notFilterApplyRuleData(rule)) {
            return internalTradeDataList;
        }
        List<InnerTradeDTO> filterDataList = new ArrayList<>(internalTradeDataList.size());
        for (InnerTradeDTO tradeData : internalTradeDataList) {
            if (filterByRule(rule, tradeData.getReportData(), ruleIdxOptionalDimMap)) {
                filterDataList.add(tradeData);
            }
        }
        return filterDataList;
    }

    /**
     * 根据规则查询条件过滤内部交易报表数据
     *
     * @param rule                内部交易规则
     * @param data                当前内部往来交易数据
     * @param ruleIdxOptionalDimMap 体系可选维度索引
     * @return boolean
     */
    private boolean filterByRule(InnerTradeRule rule,
                                 ReportDataQueryResult data,
                                 Map<Integer, Long> ruleIdxOptionalDimMap) {
        // Every configured restriction must hold and unset ones are skipped. Example: a rule with
        // currencies {1} and values {40} on optional dimension 0 rejects a row in currency 1 that
        // has 41 on that dimension, at the second check.
        if (EmptyUtil.isNoEmpty(rule.getApplyCurrencyList())) {
            Long currencyId = (Long) DimensionInfoHelper.getMainDimVal(data.getDimList(), data.getDimValList(),
                    DimensionType.CURRENCY);
            if (!rule.getApplyCurrencyList().contains(currencyId)) {
                return false;
            }
        }
        if (EmptyUtil.isNoEmpty(rule.getOtherOptionalDimList())) {
            // Index 0 maps back to the lowest-id optional dimension, the same one whose values
            // listRuleOptionalDimVal reads from getOtherOptionalDimList.
            Long dimId = ruleIdxOptionalDimMap.get(0);
            Long dimVal = (Long) DimensionInfoHelper.getDimVal(data.getDimList(), data.getDimValList(), dimId);
            if (!rule.getOtherOptionalDimList().contains(dimVal)) {
                return false;
            }
        }
        if (EmptyUtil.isNoEmpty(rule.getOtherOptionalDim1List())) {
            Long dimId = ruleIdxOptionalDimMap.get(1);
            Long dimVal = (Long) DimensionInfoHelper.getDimVal(data.getDimList(), data.getDimValList(), dimId);
            if (!rule.getOtherOptionalDim1List().contains(dimVal)) {
                return false;
            }
        }
        if (EmptyUtil.isNoEmpty(rule.getOtherOptionalDim2List())) {
            Long dimId = ruleIdxOptionalDimMap.get(2);
            Long dimVal = (Long) DimensionInfoHelper.getDimVal(data.getDimList(), data.getDimValList(), dimId);
            // The last check decides the result directly.
            return rule.getOtherOptionalDim2List().contains(dimVal);
        }
        return true;
    }

    /**
     * True only when all four restriction lists are empty, so filtering can be skipped.
     */
    private boolean notFilterApplyRuleData(InnerTradeRule rule) {
        return !EmptyUtil.isNoEmpty(rule.getApplyCurrencyList())
                && !EmptyUtil.isNoEmpty(rule.getOtherOptionalDimList())
                && !EmptyUtil.isNoEmpty(rule.getOtherOptionalDim1List())
                && !EmptyUtil.isNoEmpty(rule.getOtherOptionalDim2List());
    }

    /**
     * 【内部交易】根据内部往来交易匹配数据生成待保存的报表数据
     *
     * @param generateParam    生成参数
     * @param targetReport     当前报表
     * @param fundPlanSystem 体系
     * @return 待保存的报表数据
     */
    private List<ReportData> generateReportDataByCounterpartInnerTradeData(ReportInnerTradeGenerateDataParamDTO generateParam,
                                                                           Report targetReport,
                                                                           FundPlanSystem fundPlanSystem) {
        ReportTemplate targetReportTemplate = targetReport.getTemplate();
        // curPageDataMaxRow is the last row already used on the page, so new rows start just below
        // it.
        int currPageMaxRow = generateParam.getCurPageDataMaxRow();
        // 从当前页数据最大行的下一行与空白页数据起始行中取较大者开始写
        int emptyPageDataStartRow = ReportHelper.getPlanReportEmptyPageDataStartRow(targetReport, targetReportTemplate);
        // Example: page max row 12 and empty page start row 5 give a start of 13; with page max
        // row 2 the start is 5.
        int pageDataStartRow = Math.max(currPageMaxRow + 1, emptyPageDataStartRow);
        int pageDataMaxRow = ReportHelper.getPlanReportPageDataMaxRow(targetReport, targetReportTemplate);
        // When the page has no free row left, nothing is generated.
        if (pageDataStartRow > pageDataMaxRow) {
            return new ArrayList<>(0);
        }
        // 待生成的内部往来交易匹配数据
        List<ReportInnerTradePoolMatchDataDTO> waitGenerateDataList = generateParam.getWaitGenerateDataList();
        // 加载应用规则，用做 对方单位字段映射 配置校验
        InnerCancelRuleParam innerCancelRuleParam = InnerCancelRuleParam.builder()
                .systemId(fundPlanSystem.getId())
                .idList(waitGenerateDataList.stream()
                        .map(ReportInnerTradePoolMatchDataDTO::getMatchRuleId)
                        .collect(Collectors.toList()))
                .build();
        // Only the rules referenced by the records are loaded, scoped to this system; the
        // counterparty data provider uses them to decide which dimensions come from counterparty
        // fields.
        List<InnerTradeRule> innerTradeRules = iInnerCancelRuleRepository.loadInnerTradeRule(innerCancelRuleParam);
        // 组装当前对方报表的原始数据
        Map<Long, ReportData> allReportOrgDataMap = loadCounterpartyReportData(waitGenerateDataList);

        // 取出明细表的维度值及排序
        Pair<TemplateDim, Map<Long, Integer>> targetTemplateDetailColMap = getTemplateDimMapPairByDetail(targetReport, targetReportTemplate);

        // 待生成的报表数据维度
        List<TemplateDim> finalTplDimList = targetReportTemplate.getAllTemplateDim().stream()
                // 排除掉明细表的金额维度
                .filter(item -> DetailDimType.PLAN_AMOUNT != item.getDetailDimType())
                .filter(item -> !item.getDimType().isVirtualDim())
                .collect(Collectors.toList());
        // The provider is built once and shared by every record, since it only depends on the
        // rules, the records and the loaded source rows.
        InnerTradeCounterpartyDataProvider counterpartyDataProvider = new InnerTradeCounterpartyDataProvider(fundPlanSystem,
                innerTradeRules, waitGenerateDataList, allReportOrgDataMap);
        // 按对方报表分组
        Map<Long, List<ReportInnerTradePoolMatchDataDTO>> waitGenerateDataGroupMap = waitGenerateDataList.stream()
                .collect(Collectors.groupingBy(ReportInnerTradePoolMatchDataDTO::getReportOrgReportId));
        // Generated period values must be among these periods of the target report.
        Set<Long> targetReportPeriodIdSet = targetReport.getCurrentAllPeriodMembers().stream()
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // finalTplDimList excludes amount columns and virtual dimensions, and its order is the
        // order of each generated row's values. The target template must contain a subject
        // dimension; get() throws otherwise.
        TemplateDim targetReportSubjectTpl = finalTplDimList.stream()
                .filter(tpl -> tpl.getDimType().isSubjectDim())
                .findAny()
                .get();
        Set<Long> targetReportSubjectIdSet = new HashSet<>(targetReportSubjectTpl.getMemberScope());
        Map<Long, Long> targetReportPageDim2MemberIdMap = ReportHelper.getReportCurPageValMap(targetReportTemplate, generateParam.getPageDimValList());
        // Capacity assumes at most one row per record.
        List<ReportData> generateReportDataList = new ArrayList<>(waitGenerateDataList.size());
        for (Map.Entry<Long, List<ReportInnerTradePoolMatchDataDTO>> group : waitGenerateDataGroupMap.entrySet()) {
            List<ReportInnerTradePoolMatchDataDTO> curWaitGenerateDataList = group.getValue();
            // Records are grouped by counterparty report, and the first record's first source row
            // is taken as representative of that report's dimensions.
            ReportData curReportGeneralReportData = allReportOrgDataMap.get(curWaitGenerateDataList.get(0).getReportOrgDataIds().get(0));
            // 对方报表使用的维度
            Set<Long> curReportTplDimIdSet = curReportGeneralReportData.getDimList().stream()
                    .map(TemplateDim::getDimensionId)
                    .collect(Collectors.toSet());
            for (ReportInnerTradePoolMatchDataDTO matchData : curWaitGenerateDataList) {
                List<Long> currReportOrgDataIds = matchData.getReportOrgDataIds();
                // 超出当前页最大行时不再生成
                if (pageDataStartRow > pageDataMaxRow) {
                    // Once the page is full, the remaining records are skipped, though the loop
                    // still runs to the end.
                    continue;
                }
                // 生成的行明细维度值，按照表模板的维度顺序排列
                ReportData curReportOrgData = allReportOrgDataMap.get(currReportOrgDataIds.get(0));
                // Filled by addGenerateDataDimVal; a rejected record leaves a partial list that is
                // simply discarded.
                List<Object> finalDataDimValList = new ArrayList<>(finalTplDimList.size());
                boolean addDimValResult = addGenerateDataDimVal(finalTplDimList, finalDataDimValList,
                        matchData, curReportTplDimIdSet, curReportOrgData, targetReportPeriodIdSet,
                        targetReportSubjectIdSet, targetReportPageDim2MemberIdMap, counterpartyDataProvider);
                if (!addDimValResult) {
                    // A record whose main dimension values fall outside the target scope is
                    // skipped and uses no row.
                    continue;
                }
                ReportData reportData = new ReportData();
                reportData.setDirty(Boolean.TRUE);
                reportData.setReportId(targetReport.getId());
                reportData.setDimList(finalTplDimList);
                reportData.setDimValList(finalDataDimValList);
                // Generated rows are assigned to the report's first period member.
                reportData.setReportPeriodId(targetReport.getPeriodMemberList().get(0).getId());
                reportData.setMainTable(targetReportTemplate.isMainTable());
                reportData.setAmountUnit(targetReportTemplate.getAmountUnit());
                // The counterparty's planned amount is written without conversion and labelled
                // with the target template's amount unit.
                reportData.setPlanAmt(matchData.getReportOrgPlanAmt());
                reportData.setRow(pageDataStartRow);
                // The row counter advances only when a row is actually produced, so rows stay
                // contiguous.
                pageDataStartRow++;
                // 设置列值
                if (null != targetTemplateDetailColMap) {
                    // The pair is null for non-detail templates, and rows then keep their default
                    // column.
                    TemplateDim left = targetTemplateDetailColMap.getLeft();
                    // Without an expanded column, every amount goes to the single plan amount
                    // column, found by its dimension id.
                    if (left.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                        // 需要取出金额维度的维度ID
                        reportData.setCol(targetTemplateDetailColMap.getRight().get(left.getDimensionId()));
                    } else {
                        // With an expanded column such as period, the row's value on that
                        // dimension picks the column.
                        Object dimValByDimType = reportData.getDimValByDimType(left.getDimType());
                        // 取出当前行明细维度的值对应的列值
                        Integer colNum = targetTemplateDetailColMap.getRight().get((Long) dimValByDimType);
                        // Example: colMap {p1:3, p2:4} sends a row in p2 to column 4; a value
                        // missing from the map keeps the row's current col.
                        int col = Objects.nonNull(colNum) ? colNum : reportData.getCol();
                        reportData.setCol(col);
                    }
                }
                generateReportDataList.add(reportData);
            }
        }
        return generateReportDataList;
    }

    /**
     * 添加待生成报表数据的维度值
     *
     * @param finalTplDimList             生成的报表数据索引 => 模板维度对象
     * @param finalDataDimValList         生成后的维度值
     * @param matchData                   匹配到的数据
     * @param counterpartyReportTplDimIdSet 对手方报表维度ID集合
     * @param counterpartyData            对手方要同步的原始数据
     * @param targetReportPeriodIdSet       应用组织生效的期间成员ID
     * @param targetReportSubjectIdSet     应用组织的所有科目ID
     * @param targetReportPageDim2MemberIdMap 目标报表页签维度对应成员Id
     * @param counterpartyDataProvider    对手方数据提供者
     * @return boolean
     */
    private boolean addGenerateDataDimVal(List<TemplateDim> finalTplDimList,
                                          List<Object> finalDataDimValList,
                                          ReportInnerTradePoolMatchDataDTO matchData,
                                          Set<Long> counterpartyReportTplDimIdSet,
                                          ReportData counterpartyData,
                                          Set<Long> targetReportPeriodIdSet,
                                          Set<Long> targetReportSubjectIdSet,
                                          Map<Long, Long> targetReportPageDim2MemberIdMap,
                                          InnerTradeCounterpartyDataProvider counterpartyDataProvider) {
        // Values are appended in finalTplDimList order, so each pass must add exactly one entry or
        // return false.
        for (TemplateDim tplDim : finalTplDimList) {
            // Page tab dimensions always take the target page's value, overriding the counterparty
            // data.
            if (targetReportPageDim2MemberIdMap.containsKey(tplDim.getDimensionId())) {
                finalDataDimValList.add(targetReportPageDim2MemberIdMap.get(tplDim.getDimensionId()));
                continue;
            }
            // 维度不在对方报表中
            if (!counterpartyReportTplDimIdSet.contains(tplDim.getDimensionId())) {
                // A dimension the counterparty report lacks gets null; this branch continues
                // before the main dimension check, so null is accepted here.
                finalDataDimValList.add(null);
                continue;
            }
            // 若当前维度配置了对手方字段映射，则从对手方数据提供者取值
            Object dimVal;
            // Dimensions mapped to counterparty fields come from the provider; a counterparty name
            // column also passes the source row's CONNTERPARTY_TYPE value.
            if (counterpartyDataProvider.isConfigCounterFieldDim(matchData.getSubjectConfigId(), tplDim.getDimensionId())) {
                dimVal = tplDim.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME ?
                        counterpartyDataProvider.getCounterpartyData(matchData.getSubjectConfigId(), matchData.getReportOrgId(),
                                (String) counterpartyData.getDimValByDimType(DimensionType.DETAILDIM, DetailDimType.CONNTERPARTY_TYPE))
                        : counterpartyDataProvider.getCounterpartyData(matchData.getSubjectConfigId(), matchData.getReportOrgId());
            } else if (tplDim.getDimType().isSubjectDim()) {
                // 取对应组织科目中属于目标报表科目范围的任一科目
                Optional<Long> subjectIdOpt = matchData.getCorrespondenceOrgSubjectIds().stream()
                        .filter(targetReportSubjectIdSet::contains)
                        .findAny();
                // Without a subject that overlaps the target scope the value is null, which
                // rejects the row below because subject is a main dimension.
                dimVal = subjectIdOpt.orElse(null);
            } else {
                // Any other dimension copies the counterparty row's value as it is.
                dimVal = counterpartyData.getDimValByDimensionId(tplDim.getDimensionId());
            }
            // A main dimension must have a value inside the target scope.
            if (tplDim.getDimType().isMainDimensionType()) {
                if (Objects.isNull(dimVal)) {
                    logger.info("generateReportDataCell，主维度值不在当前模板配置范围内，dimId：{}",
                            tplDim.getDimensionId());
                    return false;
                }
                // 科目已按目标报表科目范围取值
                if (!tplDim.getDimType().isSubjectDim()) {
                    // Periods are checked against the target report's current periods, other
                    // dimensions against the template member scope; subjects were checked when
                    // they were chosen.
                    boolean notInTplDimMemberScope = tplDim.getDimType().isPeriodDim() ?
                            !targetReportPeriodIdSet.contains(dimVal)
                            : !tplDim.getMemberScope().contains(dimVal);
                    if (notInTplDimMemberScope) {
                        logger.info("generateReportDataCell，主维度值不在当前模板配置范围内，dimVal：{}",
                                dimVal);
                        return false;
                    }
                }
            }
            finalDataDimValList.add(dimVal);
        }
        return true;
    }

    /**
     * Finds the column for generated amounts. With an expanded column dimension, each member maps
     * to consecutive columns starting at that dimension's position among the visible columns; the
     * report's detail periods are used for a period dimension, the member scope otherwise. Without
     * an expanded dimension, the plan amount dimension id maps to its own column. Returns null for
     * non-detail templates.
     */
    private Pair<TemplateDim, Map<Long, Integer>> getTemplateDimMapPairByDetail(Report report, ReportTemplate template) {
        if (template.getTemplateType() != TemplateType.DETAIL) {
            return null;
        }
        // The first expanded column dimension, in the template's column list order, decides the
        // layout.
        Optional<TemplateDim> first = template.getColDimList().stream()
                .filter(TemplateDim::isExpand)
                .findFirst();
        // 因部分维度列不可见，找到指定维度时需要过滤掉不可见维度
        List<TemplateDim> sortedDimList = template.getColDimList().stream()
                .filter(TemplateDim::isVisible)
                .sorted(Comparator.comparing(TemplateDim::getSequence, Integer::compareTo))
                .collect(Collectors.toList());
        // Visible columns sorted by sequence are the reference for positions, so hidden columns do
        // not shift them.
        boolean hasExpend = first.isPresent();
        Pair<TemplateDim, Map<Long, Integer>> detailColMap;
        if (hasExpend) {
            TemplateDim templateDim = first.get();
            // 展开维度在可见列中的位置
            int col = sortedDimList.indexOf(templateDim);
            // Example: visible columns [org, subject, period] with period expanded into members a
            // and b give a at column 2 and b at column 3.
            List<Long> memberScope = templateDim.getMemberScope();
            Map<Long, Integer> colMap = new HashMap<>(16);
            // 报告期维度按当前报告期明细期间排列
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                // The report's current detail periods define the order, which can differ from the
                // template scope.
                List<Long> detailPeriodIds = report.getCurrentReportPeriodDetail().stream()
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                if (!EmptyUtil.isEmpty(detailPeriodIds)) {
                    for (Long memberId : detailPeriodIds) {
                        colMap.put(memberId, col++);
                    }
                }
            }
            // Falls back to the member scope when the dimension is not period or the report has no
            // detail periods.
            if (colMap.isEmpty()) {
                for (Long memberId : memberScope) {
                    colMap.put(memberId, col++);
                }
            }
            detailColMap = Pair.of(templateDim, colMap);
        } else {
            // 无展开维度时取金额维度列
            TemplateDim templateDim = template.getColDimList().stream()
                    .filter(item -> DetailDimType.PLAN_AMOUNT == item.getDetailDimType())
                    .findFirst().get();
            // 金额维度在可见列中的位置
            int col = sortedDimList.indexOf(templateDim);
            // Detail templates are expected to have a plan amount column; get() throws otherwise.
            Map<Long, Integer> colMap = new HashMap<>(16);
            colMap.put(templateDim.getDimensionId(), col);
            detailColMap = Pair.of(templateDim, colMap);
        }
        return detailColMap;
    }

    /**
     * 组装当前对方报表的原始数据
     *
     * @param waitGenerateDataList 待生成的内部往来交易匹配数据
     * @return 根据明细ID分组的报表数据
     */
    private Map<Long, ReportData> loadCounterpartyReportData(List<ReportInnerTradePoolMatchDataDTO> waitGenerateDataList) {
        // All source rows referenced by the records are loaded in one query by id, with duplicate
        // ids removed; duplicates in the result keep the first row.
        List<Long> allReportOrgDataIds = waitGenerateDataList.stream()
                .map(ReportInnerTradePoolMatchDataDTO::getReportOrgDataIds)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setIdList(allReportOrgDataIds);
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        queryObject.setQueryDetail(Boolean.TRUE);
        queryObject.setNeedSourceIdEntry(false);
        List<ReportDataQueryResult> reportOrgDataQueryResults = iReportDataQueryService.queryReportData(queryObject);
        // The query results are converted into report data so their dimension values can be read
        // by type or dimension id.
        List<ReportData> reportOrgDataList = ReportHelper.convert(reportOrgDataQueryResults);
        return reportOrgDataList.stream()
                .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
    }

    /**
     * 内部交易池查询方式
     */
    private List<InnerTradeDTO> queryInnerTradePoolData(ReportInnerTradeQueryDTO queryDTO,
                                                        FundPlanSystem fundPlanSystem) {
        // Summary-level pool query (queryDetail false) over the chosen periods.
        InnerTradeQueryDTO innerTradeQueryDTO = new InnerTradeQueryDTO();
        innerTradeQueryDTO.setSystemId(queryDTO.getSystemId());
        innerTradeQueryDTO.setReportTypeId(queryDTO.getReportTypeId());
        innerTradeQueryDTO.setReportPeriodIds(queryDTO.getPeriodIds());
        innerTradeQueryDTO.setQueryDetail(false);
        // 有下级组织时按所有下级组织查询，否则按所选组织查询
        Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        // When the chosen organization has child members, the query uses their ids instead of the
        // organization's own id.
        List<Long> allChildOrgIds = orgDim.getDimMemberById(queryDTO.getReportOrgId()).getAllChildMember().stream()
                .map(DimMember::getId)
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(allChildOrgIds)) {
            innerTradeQueryDTO.setReportOrgIds(allChildOrgIds);
        } else {
            List<Long> orgIds = new ArrayList<>(1);
            orgIds.add(queryDTO.getReportOrgId());
            innerTradeQueryDTO.setReportOrgIds(orgIds);
        }
        // Currencies restrict the query only when given; otherwise all currencies are returned.
        if (EmptyUtil.isNoEmpty(queryDTO.getCurrencyIds())) {
            Dimension currencyDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
            List<Dimension> dimIdList = new ArrayList<>(1);
            dimIdList.add(currencyDim);
            List<List<Object>> dimValList = new ArrayList<>(1);
            dimValList.add(new ArrayList<>(queryDTO.getCurrencyIds()));
            innerTradeQueryDTO.setDimIdList(dimIdList);
            innerTradeQueryDTO.setDimValList(dimValList);
        }
        // Match status numbers become enums; when none are given, all statuses are returned.
        if (EmptyUtil.isNoEmpty(queryDTO.getMatchStatus())) {
            innerTradeQueryDTO.setMatchStsEnums(queryDTO.getMatchStatus().stream()
                    .map(InnerTradeMatchStsEnum::getByNumber)
                    .collect(Collectors.toList()));
        }
        return iInnerTradeService.queryInternalTradeData(innerTradeQueryDTO);
    }

    /**
     * 内部交易池和待保存的数据联合查询
     */
    private List<InnerTradeDTO> queryInnerTradePoolWithUnsavedData(ReportInnerTradeQueryDTO queryDTO,
                                                                   FundPlanSystem fundPlanSystem) {
        // Rebuilds the pool view from live report data instead of stored rows. For each period it
        // finds the chosen organization's detail reports, matches them against counterparties in
        // VIEW_DATA mode with the enabled rules, and copies batch id, counterparty organization
        // and match status from each match record onto the rows involved. Only the chosen
        // organization is queried, not its children.
        Long systemId = queryDTO.getSystemId();
        // 选择的是具体主体，没有穿透
        Long reportOrgId = queryDTO.getReportOrgId();
        List<Long> periodIds = queryDTO.getPeriodIds();
        Set<Long> queryOrgIdSet = Collections.singleton(reportOrgId);
        List<InnerTradeDTO> allTradeData = new ArrayList<>();
        // Periods are processed independently; rows from all of them end up in one list.
        for(Long periodId : periodIds) {
            // 获取所有明细表
            ReportQDTO reportQDTO = new ReportQDTO();
            reportQDTO.setBodySysId(systemId);
            reportQDTO.setReportPeriodId(periodId);
            reportQDTO.setReportPlanType(ReportPlanType.REPORTPLAN);
            reportQDTO.setMainTable(Boolean.FALSE);
            reportQDTO.setTemplateType(TemplateType.DETAIL);
            // All detail reports of the period are loaded, whatever their status, because they are
            // also passed to matching.
            List<Report> allDetailReports = reportRepository.loadSimpleReport(reportQDTO, t -> {
                t.setNeedSystemId(true);
                t.setNeedTemplate(true);
                t.setNeedCompanyMember(true);
                t.setNeedPeriodMember(true);
            });
            if (EmptyUtil.isEmpty(allDetailReports)) continue;
            // 筛选指定组织ID的报表
            List<Report> fullOurSideReports = allDetailReports.stream()
                    .filter(r -> queryOrgIdSet.contains(r.getCompanyMemberList().get(0).getId()))
                    .collect(Collectors.toList());
            // The first company member decides which organization a report belongs to.
            if (EmptyUtil.isEmpty(fullOurSideReports)) continue;
            // 从规则配置中匹配出对方数据
            for (Report fullReport : fullOurSideReports) {
                Long ourOrgId = fullReport.getCompanyMemberList().get(0).getId();
                Long reportTypeId = fullReport.getCurrentReportPeriod().getPeriodTypeId();
                InnerCancelRuleParam ruleParam = InnerCancelRuleParam.builder()
                        .systemId(systemId)
                        .reportTypeIdList(Collections.singletonList(reportTypeId))
                        .filterDisabled(true)
                        .build();
                // Rules are reloaded for every report, even when several share a report type.
                List<InnerTradeRule> verifyRules = iInnerCancelRuleRepository.loadInnerTradeRule(ruleParam);
                if (EmptyUtil.isEmpty(verifyRules)) continue;
                // 构建 ReportInnerTradeRuleCheckDTO
                ReportInnerTradeRuleCheckDTO checkDTO = new ReportInnerTradeRuleCheckDTO();
                checkDTO.setSystemId(systemId);
                checkDTO.setOrgId(ourOrgId);
                checkDTO.setReportTypeId(reportTypeId);
                checkDTO.setReportPeriodId(periodId);
                checkDTO.setReportId(fullReport.getId());
                checkDTO.setReport(fullReport);
                checkDTO.setFundPlanSystem(fundPlanSystem);
                checkDTO.setVerifyRules(verifyRules);
                // No summary config is set on these requests, so generateMatchData builds its
                // ancestor provider from the organization dimension.
                checkDTO.setInnerTradePoolUseType(InnerTradePoolUseTypeEnum.VIEW_DATA.getNumber());
                // 加载可选维度与规则配置关系
                Map<Long, Integer> ruleOptionalDimIdxMap = loadRuleOptionalDimIdxMap(fundPlanSystem);
                // 构建报表数据查询条件
                ReportDataQueryObject curReportDataQueryParam = generateReportDataQueryObj(checkDTO, fullReport,
                        fundPlanSystem, new HashMap<>(0), ruleOptionalDimIdxMap);
                // An empty page map means no tab narrows the scope. checkDTO's rule list may have
                // been reduced during the call; null means that no rule applies.
                if (Objects.isNull(curReportDataQueryParam)) {
                    continue;
                }
                // 对方数据
                List<InnerTradeDTO> otherSideTradeDataList = iInnerTradeService.queryCounterpartyReportData(checkDTO,
                        curReportDataQueryParam);
                if (EmptyUtil.isEmpty(otherSideTradeDataList)) {
                    continue;
                }

                // 我方数据
                List<ReportDataQueryResult> ourReportDataResults = iReportDataQueryService.queryReportData(curReportDataQueryParam);
                // Our rows are converted from the live query, with the report's current period and
                // first company member.
                List<InnerTradeDTO> ourSideTradeDataList = convertTradeData(fullReport, ourReportDataResults);
                // Both sides need batch ids before matching; rows that already hold one keep it.
                fillBatchId(ourSideTradeDataList);
                fillBatchId(otherSideTradeDataList);
                // 匹配体系下所有可选维度与规则可选维度的关系
                Map<Integer, Long> ruleIdxOptionalDimMap = loadRuleIdxOptionalDimMap(fundPlanSystem);
                // Every detail report of the period is passed, regardless of status.
                List<ReportInnerTradePoolMatchDataDTO> matchDataList = generateMatchData(checkDTO, curReportDataQueryParam, ourSideTradeDataList,
                        otherSideTradeDataList, ruleIdxOptionalDimMap, allDetailReports);
                // 按匹配结果回填批次、对方组织及匹配状态
                Map<Long, InnerTradeDTO> ourSideDataMap = ourSideTradeDataList.stream()
                        .collect(Collectors.toMap(InnerTrade::getReportDataId, Function.identity(), (a, b) -> a));
                // Duplicate report data ids keep the first row.
                Map<Long, InnerTradeDTO> otherSideDataMap = otherSideTradeDataList.stream()
                        .collect(Collectors.toMap(InnerTrade::getReportDataId, Function.identity(), (a, b) -> a));
                // reportOrgDataIds point to other side rows and correspondenceOrgDataIds to our
                // side rows, and each copied row takes the opposite side's organization as its
                // counterparty. A row appearing in several records is added once per record,
                // carrying the last record's values.
                for (ReportInnerTradePoolMatchDataDTO matchData : matchDataList) {
                    Long batchId = matchData.getBatchId();
                    String matchSts = matchData.getMatchSts();
                    if (EmptyUtil.isNoEmpty(matchData.getReportOrgDataIds())) {
                        for (Long reportOrgDataId : matchData.getReportOrgDataIds()) {
                            InnerTradeDTO dto = otherSideDataMap.get(reportOrgDataId);
                            if (dto != null) {
                                dto.setBatchId(batchId);
                                dto.setCorrespondenceOrgId(matchData.getCorrespondenceOrgId());
                                dto.setMatchStsEnum(InnerTradeMatchStsEnum.getByNumber(matchSts));
                                allTradeData.add(dto);
                            }
                        }
                    }
                    if (EmptyUtil.isNoEmpty(matchData.getCorrespondenceOrgDataIds())) {
                        for (Long reportOrgDataId : matchData.getCorrespondenceOrgDataIds()) {
                            InnerTradeDTO dto = ourSideDataMap.get(reportOrgDataId);
                            if (dto != null) {
                                dto.setBatchId(batchId);
                                dto.setCorrespondenceOrgId(matchData.getReportOrgId());
                                dto.setMatchStsEnum(InnerTradeMatchStsEnum.getByNumber(matchSts));
                                allTradeData.add(dto);
                            }
                        }
                    }
                }
            }
        }
        return allTradeData;
    }

    /**
     * 内部交易查询结果构建
     */
    private ReportInnerTradeQueryResultDTO buildInnerTradeQueryResult(List<InnerTradeDTO> curBatchTradeDataList,
                                                                      Map<Long, BigDecimal> exchangeRateMap,
                                                                      AmountUnit targetAmtUnit,
                                                                      boolean showZeroDifferenceAmount) {
        // 按我方、对方组织分别汇总批次内明细金额
        BigDecimal ourSidePlanAmt = BigDecimal.ZERO;
        // Our side is the organization of the batch's first row, and the other side is that row's
        // counterparty organization; rows of any third organization are ignored. Each amount is
        // converted to the target unit before summing.
        Long ourSideOrgId = curBatchTradeDataList.get(0).getReportOrgId();
        Set<Long> ourSideSubjectIdSet = new HashSet<>(curBatchTradeDataList.size());
        BigDecimal otherSidePlanAmt = BigDecimal.ZERO;
        Long otherSideOrgId = curBatchTradeDataList.get(0).getCorrespondenceOrgId();
        Set<Long> otherSideSubjectIdSet = new HashSet<>(curBatchTradeDataList.size());
        for (InnerTradeDTO tradeData : curBatchTradeDataList) {
            if (Objects.equals(ourSideOrgId, tradeData.getReportOrgId())) {
                BigDecimal curOurSidePlanAmt = AmountUnitUtils.convertAmt(tradeData.getReportData().getAmountUnit(),
                        targetAmtUnit, tradeData.getReportData().getPlanAmt());
                ourSidePlanAmt = ourSidePlanAmt.add(curOurSidePlanAmt);
                Long subjectId = (Long) DimensionInfoHelper.getMainDimVal(tradeData.getReportData().getDimList(),
                        tradeData.getReportData().getDimValList(), DimensionType.SUBJECTS);
                ourSideSubjectIdSet.add(subjectId);
            }
            if (Objects.equals(otherSideOrgId, tradeData.getReportOrgId())) {
                BigDecimal curOtherSidePlanAmt = AmountUnitUtils.convertAmt(tradeData.getReportData().getAmountUnit(),
                        targetAmtUnit, tradeData.getReportData().getPlanAmt());
                otherSidePlanAmt = otherSidePlanAmt.add(curOtherSidePlanAmt);
                Long subjectId = (Long) DimensionInfoHelper.getMainDimVal(tradeData.getReportData().getDimList(),
                        tradeData.getReportData().getDimValList(), DimensionType.SUBJECTS);
                otherSideSubjectIdSet.add(subjectId);
            }
        }
        // The difference is absolute: our 100 and other 80 give 20, and so do 80 and 100.
        BigDecimal diffAmt = ourSidePlanAmt.subtract(otherSidePlanAmt).abs();
        // A zero difference with zero on both sides is always hidden; a zero difference with equal
        // non-zero amounts is shown only when requested.
        if (NumberUtils.equalsZero(diffAmt)) {
            // 均为零数据不展示
            if (NumberUtils.equalsZero(ourSidePlanAmt) && NumberUtils.equalsZero(otherSidePlanAmt)) {
                return null;
            }
            // 差额为0, 未选中展示0差额
            if (!showZeroDifferenceAmount) {
                return null;
            }
        }
        ReportInnerTradeQueryResultDTO tradeQueryResult = new ReportInnerTradeQueryResultDTO();
        tradeQueryResult.setReportPeriodId(curBatchTradeDataList.get(0).getReportPeriodId());
        tradeQueryResult.setOurSideOrgId(ourSideOrgId);
        tradeQueryResult.setOtherSideOrgId(otherSideOrgId);
        tradeQueryResult.setOurSideSubjectIds(ourSideSubjectIdSet);
        tradeQueryResult.setOtherSideSubjectIds(otherSideSubjectIdSet);
        tradeQueryResult.setOurSidePlanAmt(ourSidePlanAmt);
        tradeQueryResult.setOtherSidePlanAmt(otherSidePlanAmt);
        tradeQueryResult.setDiffAmt(diffAmt);
        // Status is taken from the batch's first row.
        tradeQueryResult.setMatchSts(curBatchTradeDataList.get(0).getMatchStsEnum().getNumber());
        ReportDataQueryResult tempData = curBatchTradeDataList.get(0).getReportData();
        Long currencyId = (Long) DimensionInfoHelper.getMainDimVal(tempData.getDimList(), tempData.getDimValList(),
                DimensionType.CURRENCY);
        // The rate is taken from the first row's currency, so each batch is treated as a single
        // currency; for example a difference of 20 at rate 7 gives 140.
        tradeQueryResult.setOurSidePlanAmtAfterConvert(ourSidePlanAmt.multiply(exchangeRateMap.get(currencyId)));
        tradeQueryResult.setOtherSidePlanAmtAfterConvert(otherSidePlanAmt.multiply(exchangeRateMap.get(currencyId)));
        tradeQueryResult.setDiffAmtAfterConvert(diffAmt.multiply(exchangeRateMap.get(currencyId)));
        // The period shown is the first row's own period, not the report period.
        Long periodId = (Long) DimensionInfoHelper.getMainDimVal(tempData.getDimList(), tempData.getDimValList(),
                DimensionType.PERIOD);
        tradeQueryResult.setPeriodId(periodId);
        return tradeQueryResult;
    }

    private void fillInnerTradeQueryResultSubjectName(List<ReportInnerTradeQueryResultDTO> dataResultList, Dimension subjectDim) {
        // Duplicate member ids keep the first member.
        Map<Long, DimMember> subjectMemberMap = subjectDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        for (ReportInnerTradeQueryResultDTO data : dataResultList) {
            String ourSideSubjectName = "";
            String otherSideSubjectName = "";
            // Each side's subject names are joined with a full-width semicolon, and an empty set
            // gives an empty string.
            if (EmptyUtil.isNoEmpty(data.getOurSideSubjectIds())) {
                ourSideSubjectName = data.getOurSideSubjectIds().stream()
                        .map(subjectMemberMap::get)
                        .map(DimMember::getName)
                        .collect(Collectors.joining("；"));
            }
            if (EmptyUtil.isNoEmpty(data.getOtherSideSubjectIds())) {
                otherSideSubjectName = data.getOtherSideSubjectIds().stream()
                        .map(subjectMemberMap::get)
                        .map(DimMember::getName)
                        .collect(Collectors.joining("；"));
            }
            data.setOurSideSubjectName(ourSideSubjectName);
            data.setOtherSideSubjectName(otherSideSubjectName);
        }
    }

    /**
     * Maps each currency member used by the trades to its rate into the statistical currency,
     * looked up through the member's source currency id. A source equal to the statistical
     * currency gets rate 1 without a lookup. Missing rates are collected for all currencies, then
     * raised together as one business exception with one message per line.
     */
    private Map<Long, BigDecimal> getToStaticalCurrencyRate(List<InnerTradeDTO> tradeDataList,
                                                            ReportInnerTradeQueryDTO queryDTO,
                                                            Dimension currencyDim) {
        Set<Long> allCurrencyMemberIdSet = tradeDataList.stream()
                .map(InnerTradeDTO::getReportData)
                .map(data -> DimensionInfoHelper.getMainDimVal(data.getDimList(), data.getDimValList(),
                        DimensionType.CURRENCY))
                .map(o -> (Long) o)
                .collect(Collectors.toSet());
        // Only currency members present in the data are resolved; duplicates keep the first source
        // id.
        Map<Long, Long> currencyMember2SourceIdMap = currencyDim.getAllDimMemberList().stream()
                .filter(member -> allCurrencyMemberIdSet.contains(member.getId()))
                .collect(Collectors.toMap(DimMember::getId, DimMember::getSourceId, (a, b) -> a));
        Map<Long, BigDecimal> exchangeRateMap = new HashMap<>(currencyMember2SourceIdMap.size());
        List<String> errorMsgList = new ArrayList<>(5);
        for (Map.Entry<Long, Long> entry : currencyMember2SourceIdMap.entrySet()) {
            Long currencyMemberId = entry.getKey();
            Long sourceId = entry.getValue();
            if (Objects.equals(sourceId, queryDTO.getStatisticalCurrencyId())) {
                exchangeRateMap.put(currencyMemberId, BigDecimal.ONE);
                continue;
            }
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(
                    queryDTO.getExchangeRateTableId(), sourceId,
                    queryDTO.getStatisticalCurrencyId(), queryDTO.getExchangeRateDate());
            // A missing rate does not stop the loop, so every missing pair is reported at once.
            if (exchangeRate == null) {
                DynamicObject sourceCurrency = BusinessDataServiceHelper.loadSingleFromCache(sourceId, "bd_currency", "name");
                DynamicObject targetCurrency = BusinessDataServiceHelper.loadSingleFromCache(queryDTO.getStatisticalCurrencyId(),
                        "bd_currency", "name");
                errorMsgList.add(String.format(
                        ResManager.loadKDString("“%1$s”和“%2$s”币种之间缺少转换汇率，请先进行维护。",
                                "AnalysisReportBizService_2",
                                "tmc-fpm-business", new Object[0]),
                        sourceCurrency.getString("name"),
                        targetCurrency.getString("name")));
                continue;
            }
            exchangeRateMap.put(currencyMemberId, exchangeRate);
        }
        if (EmptyUtil.isNoEmpty(errorMsgList)) {
            throw new KDBizException(String.join("\n", errorMsgList));
        }
        return exchangeRateMap;
    }

    /**
     * 获取当前期间内所有已提交及已审批的状态的明细表（非主表）
     */
    private List<Report> loadCurrentPeriodAllSubmitDetailReport(Long systemId, Long reportPeriodId) {
        // Same filter as the live counterparty query in matchInnerAuditPoolData, plus process
        // status SUBMIT or AUDIT.
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setBodySysId(systemId);
        reportQDTO.setReportPeriodId(reportPeriodId);
        List<ReportProcessStatus> processStatusList = new ArrayList<>(2);
        processStatusList.add(ReportProcessStatus.SUBMIT);
        processStatusList.add(ReportProcessStatus.AUDIT);
        reportQDTO.setProcessStatusList(processStatusList);
        reportQDTO.setReportPlanType(ReportPlanType.REPORTPLAN);
        // 只查非主表
        reportQDTO.setMainTable(Boolean.FALSE);
        reportQDTO.setTemplateType(TemplateType.DETAIL);
        return reportRepository.loadReportForInnerTradeMatch(reportQDTO);
    }

    /**
     * 查看模式：直接查询内部交易池批次数据进行匹配
     */
    private List<ReportInnerTradePoolMatchDataDTO> matchInnerTradePoolDataByViewMode(ReportInnerTradeRuleCheckDTO checkDTO) {
            // 直接查询内部交易批次数据进行匹配
            InnerTradeQueryDTO innerTradeQueryDTO = new InnerTradeQueryDTO();
            // Summary-level pool rows for our organization and period; matching is redone by
            // InnerTradePoolMatchDataHandler with the rules stored on those rows, disabled ones
            // included.
            innerTradeQueryDTO.setSystemId(checkDTO.getSystemId());
            innerTradeQueryDTO.setReportTypeId(checkDTO.getReportTypeId());
            innerTradeQueryDTO.setReportPeriodIds(Collections.singletonList(checkDTO.getReportPeriodId()));
            innerTradeQueryDTO.setReportOrgIds(Collections.singletonList(checkDTO.getOrgId()));
            innerTradeQueryDTO.setQueryDetail(false);
            List<InnerTradeDTO> innerTradeDataList = iInnerTradeService.queryInternalTradeData(innerTradeQueryDTO);
            // With no stored rows there is nothing to rematch, so no rule or report is loaded.
            if (EmptyUtil.isEmpty(innerTradeDataList)) {
                return new ArrayList<>(0);
            }

            // 查询规则并构建匹配数据对象
            List<Long> allInnerTradeRuleIds = innerTradeDataList.stream()
                    .map(InnerTrade::getInnerTradeRuleId)
                    .distinct()
                    .collect(Collectors.toList());
            InnerCancelRuleParam innerCancelRuleParam = InnerCancelRuleParam.builder()
                    .idList(allInnerTradeRuleIds)
                    .filterDisabled(false)
                    .build();
            List<InnerTradeRule> allInnerTradeRuleList = iInnerCancelRuleRepository.loadInnerTradeRule(innerCancelRuleParam);
            List<Report> currentPeriodAllSubmitDetailReports = loadCurrentPeriodAllSubmitDetailReport(checkDTO.getSystemId(), checkDTO.getReportPeriodId());
            InnerTradePoolUseTypeEnum useTypeEnum = InnerTradePoolUseTypeEnum.getByNumber(checkDTO.getInnerTradePoolUseType());
            // The handler gets the use type from the request, so callers other than view mode
            // could reuse this path.
            InnerTradePoolMatchDataHandler innerTradePoolMatchDataHandler = new InnerTradePoolMatchDataHandler(
                    useTypeEnum,
                    allInnerTradeRuleList, checkDTO.getReport(), currentPeriodAllSubmitDetailReports);
            return innerTradePoolMatchDataHandler.process(innerTradeDataList);
    }

    /**
     * 调整模式：对方数据取自内部交易池，我方数据按报表加载或生成，再进行匹配
     */
    private List<ReportInnerTradePoolMatchDataDTO> matchInnerTradePoolDataByAdjustMode(ReportInnerTradeRuleCheckDTO checkDTO) {
        // 对方数据从交易池查询
        InnerTradeQueryDTO innerTradeQueryDTO = new InnerTradeQueryDTO();
        // The other side comes from the pool with details, limited by onlySearchOtherSideData; our
        // side is loaded or created for the current report.
        innerTradeQueryDTO.setSystemId(checkDTO.getSystemId());
        innerTradeQueryDTO.setReportTypeId(checkDTO.getReportTypeId());
        innerTradeQueryDTO.setReportPeriodIds(Collections.singletonList(checkDTO.getReportPeriodId()));
        innerTradeQueryDTO.setReportOrgIds(Collections.singletonList(checkDTO.getOrgId()));
        innerTradeQueryDTO.setQueryDetail(Boolean.TRUE);
        innerTradeQueryDTO.setOnlySearchOtherSideData(Boolean.TRUE);
        List<InnerTradeDTO> otherSideTradeDataList = iInnerTradeService.queryInternalTradeData(innerTradeQueryDTO);
        List<InnerTradeDTO> ourSideTradeDataList = iInnerTradeService.loadOrCreateInternalTradeData(checkDTO.getReport());
        // Our rows without a batch id get new ones before matching.
        fillBatchId(ourSideTradeDataList);
        // 构建本方报表数据查询条件
        Map<Long, Integer> ruleOptionalDimIdxMap = loadRuleOptionalDimIdxMap(checkDTO.getFundPlanSystem());
        // Still built, although our data comes from loadOrCreateInternalTradeData, because
        // generateMatchData reads the period and currency scope from it and because building it
        // prunes the rule list.
        ReportDataQueryObject curReportDataQueryParam = generateReportDataQueryObj(checkDTO, checkDTO.getReport(), checkDTO.getFundPlanSystem(), new HashMap<>(0), ruleOptionalDimIdxMap);
        if (Objects.isNull(curReportDataQueryParam)) {
           // No surviving rule means nothing is matched, even though both sides were already
           // loaded.
           return new ArrayList<>(0);
        }

        List<Report> curPeriodSubmitDetailReports = loadCurrentPeriodAllSubmitDetailReport(checkDTO.getSystemId(), checkDTO.getReportPeriodId());

        // 匹配体系下所有可选维度与规则可选维度的关系
        Map<Integer, Long> ruleIdxOptionalDimMap = loadRuleIdxOptionalDimMap(checkDTO.getFundPlanSystem());
        return generateMatchData(checkDTO, curReportDataQueryParam, ourSideTradeDataList,
                otherSideTradeDataList, ruleIdxOptionalDimMap, curPeriodSubmitDetailReports);
    }

    /**
     * 查询与指定编制汇总批次有关联的内部交易批次数据
     */
    private List<InnerTradeDTO> queryApprovalRelateedInnerTradeDataList(List<SumPlanRecord> sumPlanRecords) {
        // Collects the report data ids behind the approved amounts of these records and fetches
        // every pool row that shares a batch with them, using the system and period of the first
        // record. Any empty stage returns an empty list.
        List<Long> allSumRecordIds = sumPlanRecords.stream()
                .map(SumPlanRecord::getId)
                .collect(Collectors.toList());
        logger.info("开始查询所有汇总编制记录：{}的核定记录", allSumRecordIds.size());
        List<ApprovedAmountAmtDetailInfo> detailInfoList = iSumPlanRepository.loadApprovedAmtBySumIds(allSumRecordIds, true);
        if (EmptyUtil.isEmpty(detailInfoList)) {
            return new ArrayList<>(0);
        }
        // Approved details without a report data id are ignored, and repeats are removed.
        List<Long> approvedReportDataIds = detailInfoList.stream()
                .map(ApprovedAmountAmtDetailInfo::getReportDataId)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(approvedReportDataIds)) {
            return new ArrayList<>(0);
        }
        logger.info("开始查询所有末级参与核定的计划编制数据:{}", approvedReportDataIds.size());
        List<InnerTradeDTO> innerTradeDataList = iInnerTradeService.querySameBatchAllInnerTradeData(
                sumPlanRecords.get(0).getSystemId(), sumPlanRecords.get(0).getReportPeriodId(), approvedReportDataIds);
        if (EmptyUtil.isEmpty(innerTradeDataList)) {
            return new ArrayList<>(0);
        }
        logger.info("核定关联的内部往来交易数据:{}", innerTradeDataList.size());
        return innerTradeDataList;
    }

    /**
     * 进行我方数据与对方数据的匹配
     *
     * @param checkDTO                   入参
     * @param curReportDataQueryParam    本方数据查询参数
     * @param ourSideTradeDataList       本方数据
     * @param otherSideTradeDataList     对方数据
     * @param ruleIdxOptionalDimMap      匹配体系下所有可选维度与规则可选维度的关系
     * @param curPeriodSubmitDetailReports 当前期间内的明细表
     * @return 匹配结果数据
     */
    private List<ReportInnerTradePoolMatchDataDTO> generateMatchData(ReportInnerTradeRuleCheckDTO checkDTO,
                                                                     ReportDataQueryObject curReportDataQueryParam,
                                                                     List<InnerTradeDTO> ourSideTradeDataList,
                                                                     List<InnerTradeDTO> otherSideTradeDataList,
                                                                     Map<Integer, Long> ruleIdxOptionalDimMap,
                                                                     List<Report> curPeriodSubmitDetailReports) {
        // Period and currency scope are read from the query object; a dimension missing from it
        // leaves an empty list for the handler.
        List<Long> periodIds = Collections.emptyList();
        List<Long> currencyIds = Collections.emptyList();
        for (int i = 0; i < curReportDataQueryParam.getDimIdList().size(); i++) {
            Dimension dimension = curReportDataQueryParam.getDimIdList().get(i);
            if (dimension.getDimType().isPeriodDim()) {
                periodIds = curReportDataQueryParam.getDimValList().get(i).stream()
                        .map(o -> (Long) o)
                        .collect(Collectors.toList());
            }
            if (dimension.getDimType().isCurrencyDim()) {
                currencyIds = curReportDataQueryParam.getDimValList().get(i).stream()
                        .map(o -> (Long) o)
                        .collect(Collectors.toList());
            }
        }

        // The ancestor provider is built from the summary config when present, otherwise from the
        // organization dimension, and is shared by all rules.
        SummaryConfigMultiTreeLCAProvider lcaProvider;
        if (EmptyUtil.isNoEmpty(checkDTO.getSumPlanParamConfig())) {
            lcaProvider = new SummaryConfigMultiTreeLCAProvider(checkDTO.getSumPlanParamConfig());
        } else {
            Dimension orgDimension = checkDTO.getFundPlanSystem().getMainDimensionByDimType(DimensionType.ORG);
            lcaProvider = new SummaryConfigMultiTreeLCAProvider(orgDimension);
        }

        // The compare data provider is also shared, and it is used both for counterparty field
        // filtering and inside each handler.
        InnerTradeCompareDataProvider compareDataProvider = new InnerTradeCompareDataProvider(checkDTO.getFundPlanSystem());

        // 获取当前组织主体的成员信息
        Dimension orgDim = checkDTO.getFundPlanSystem().getMainDimensionByDimType(DimensionType.ORG);
        // Our organization member supplies the name and number compared against counterparty
        // fields.
        DimMember ourOrgMember = orgDim.getDimMemberById(checkDTO.getOrgId());

        List<InnerTradeRule> innerTradeRules = checkDTO.getVerifyRules();
        InnerTradePoolUseTypeEnum useTypeEnum = InnerTradePoolUseTypeEnum.getByNumber(checkDTO.getInnerTradePoolUseType());
        List<ReportInnerTradePoolMatchDataDTO> allMatchDataList = new ArrayList<>(otherSideTradeDataList.size() / 2);
        // Each rule matches independently on its own filtered subsets, so one row can appear in
        // the records of several rules.
        for (InnerTradeRule rule : innerTradeRules) {
            List<InnerTradeDTO> applyRuleOtherSideTradeDataList = filterApplyRuleTradeData(rule, ruleIdxOptionalDimMap,
                    otherSideTradeDataList);

            // Counterparty field filtering applies to the other side only.
            applyRuleOtherSideTradeDataList = filterByCounterpartyField(applyRuleOtherSideTradeDataList, rule, compareDataProvider, ourOrgMember);

            List<InnerTradeDTO> applyRuleOurSideTradeDataList = filterApplyRuleData(rule, ruleIdxOptionalDimMap,
                    ourSideTradeDataList);

            // A new handler per rule carries that rule with the shared providers, report and
            // submitted reports.
            InnerTradeMatchDataHandlerConstructDTO constructDTO = new InnerTradeMatchDataHandlerConstructDTO();
            constructDTO.setMatchUseType(useTypeEnum);
            constructDTO.setFundPlanSystem(checkDTO.getFundPlanSystem());
            constructDTO.setInnerTradeRule(rule);
            constructDTO.setLcaProvider(lcaProvider);
            constructDTO.setCompareDataProvider(compareDataProvider);
            constructDTO.setReport(checkDTO.getReport());
            constructDTO.setOurSideTradeDataList(applyRuleOurSideTradeDataList);
            constructDTO.setOtherSideTradeDataList(applyRuleOtherSideTradeDataList);
            constructDTO.setSubmitDetailReports(curPeriodSubmitDetailReports);
            InnerTradeMatchDataHandler dataHandler = new InnerTradeMatchDataHandler(constructDTO);
            List<ReportInnerTradePoolMatchDataDTO> matchDataList = dataHandler.process(currencyIds, periodIds);
            allMatchDataList.addAll(matchDataList);
        }
        return allMatchDataList;
    }

    /**
     * 根据对手方单位字段配置，过滤对方报表数据
     *
     * @param otherSideTradeDataList 初步过滤后的对方内部往来交易数据
     * @param rule 内部交易规则
     * @param compareDataProvider 对比数据提供者
     * @param ourOrgMember 我方组织成员
     * @return 过滤后的对方内部往来交易数据
     */
    private List<InnerTradeDTO> filterByCounterpartyField(List<InnerTradeDTO> otherSideTradeDataList,
                                                         InnerTradeRule rule,
                                                         InnerTradeCompareDataProvider compareDataProvider,
                                                         DimMember ourOrgMember) {
        // Keeps the other side rows whose mapped counterparty field equals our organization's name
        // or number, plus any row with a non-empty id. When no subject config has a scheme with
        // entries, the input list is returned unchanged.
        if (EmptyUtil.isEmpty(otherSideTradeDataList) || EmptyUtil.isEmpty(rule.getSubjectConfigList())) {
            return otherSideTradeDataList;
        }

        // 收集对手方单位字段及其匹配方案
        Set<String> otherSideFields = new HashSet<>(4);
        Map<String, AccurateMatchScheme> fieldSchemeMap = new HashMap<>(4);
        for (InnerTradeRuleSubjectConfig config : rule.getSubjectConfigList()) {
            AccurateMatchScheme scheme = config.getScheme();
            if (EmptyUtil.isEmpty(scheme) || EmptyUtil.isEmpty(scheme.getSchemeEntrys())) {
                continue;
            }
            for (AccurateMatchScheme.AccurateMatchSchemeEntry entry : scheme.getSchemeEntrys()) {
                otherSideFields.add(entry.getOtherSideField());
                // When two configs use the same other side field, the later scheme replaces the
                // earlier one.
                fieldSchemeMap.put(entry.getOtherSideField(), scheme);
            }
        }


        if (EmptyUtil.isEmpty(otherSideFields)) {
            return otherSideTradeDataList;
        }

        // 我方组织主体名称及编码
        String ourOrgName = ourOrgMember.getName();
        String ourOrgNumber = ourOrgMember.getNumber();

        // 获取需要保留数据的reportDataId集合
        Set<Long> matchedReportDataIds = new HashSet<>(otherSideTradeDataList.size());
        for (Map.Entry<String, AccurateMatchScheme> entry : fieldSchemeMap.entrySet()) {
            String otherSideField = entry.getKey();
            AccurateMatchScheme scheme = entry.getValue();

            // 查找对应的匹配关系和属性名称
            MatchRelationEnum matchRelation = MatchRelationEnum.EQUAL;
            // Defaults apply when no entry matches: EQUAL relation on the name attribute.
            String attr = "name";
            for (AccurateMatchScheme.AccurateMatchSchemeEntry schemeEntry : scheme.getSchemeEntrys()) {
                if (Objects.equals(schemeEntry.getOtherSideField(), otherSideField)) {
                    matchRelation = schemeEntry.getRelation();
                    attr = schemeEntry.getAttr();
                    break;
                }
            }

            // 根据属性名称选择比较的值（"name"用组织名称，否则用组织编码）
            String ourOrgMatchVal = "name".equalsIgnoreCase(attr) ? ourOrgName : ourOrgNumber;
            // Any attr other than name, compared case-insensitively, uses the organization number;
            // an empty value skips the field.
            if (EmptyUtil.isEmpty(ourOrgMatchVal)) {
                continue;
            }

            // 从对方数据中提取业务匹配字段值，并与我方组织主体进行比较
            List<ReportDataQueryResult> reportDataList = otherSideTradeDataList.stream()
                    .map(InnerTradeDTO::getReportData)
                    .collect(Collectors.toList());

            // Compare values are built for every other side row once per field; each map carries
            // the row id under the key id.
            List<Map<String, Object>> dataMaps = compareDataProvider.buildCompareDataMap(reportDataList, scheme);

            // 检查每个对方数据的业务匹配字段是否与我方组织主体一致
            MatchRelationEnum finalMatchRelation = matchRelation;
            // Rows without a value for the field are never matched by it.
            for (Map<String, Object> dataMap : dataMaps) {
                Object otherSideVal = dataMap.get(otherSideField);
                if (EmptyUtil.isEmpty(otherSideVal)) {
                    continue;
                }

                String otherSideValStr = String.valueOf(otherSideVal);
                boolean matched = false;
                // Only EQUAL can produce a match; any other relation leaves matched false, so
                // those rows survive only through the id condition below.
                if (finalMatchRelation == MatchRelationEnum.EQUAL) {
                    matched = Objects.equals(ourOrgMatchVal, otherSideValStr);
                }

                if (matched) {
                    // A row matched by any field is kept.
                    matchedReportDataIds.add((Long) dataMap.get("id"));
                }
            }
        }

        // 过滤出符合条件的对方数据
        return otherSideTradeDataList.stream()
                .filter(dto -> matchedReportDataIds.contains(dto.getReportDataId()) || EmptyUtil.isNoEmpty(dto.getId()))
                .collect(Collectors.toList());
    }


    /**
     * 将报表数据转换为内部交易数据
     *
     * @param report      报表
     * @param queryResult 报表查询结果
     * @return 内部交易数据
     */
    private List<InnerTradeDTO> convertTradeData(Report report, List<ReportDataQueryResult> queryResult) {
        // Each row receives the report's system, report type, current period, first company member
        // and report id, with NOT_MATCH status and no batch id.
        List<InnerTradeDTO> tradeDTOList = new ArrayList<>(queryResult.size());
        for (ReportDataQueryResult reportData : queryResult) {
            InnerTradeDTO tradeDTO = new InnerTradeDTO();
            tradeDTO.setSystemId(report.getSystemId());
            tradeDTO.setReportTypeId(report.getCurrentReportPeriod().getPeriodTypeId());
            tradeDTO.setReportPeriodId(report.getCurrentReportPeriod().getId());
            tradeDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
            tradeDTO.setReportId(report.getId());
            tradeDTO.setReportDataId(reportData.getId());
            tradeDTO.setReportData(reportData);
            tradeDTO.setMatchStsEnum(InnerTradeMatchStsEnum.NOT_MATCH);
            tradeDTOList.add(tradeDTO);
        }
        return tradeDTOList;
    }

    /**
     * Counts the rows without a batch id, fetches that many global ids in one call and assigns
     * them in list order; rows that already hold an id are untouched. Example: batch ids [null,
     * 55, null] request two ids and fill the first and third rows.
     */
    private void fillBatchId(List<InnerTradeDTO> tradeDTOList) {
        long needFillSize = tradeDTOList.stream()
                .filter(Objects::nonNull)
                .map(InnerTrade::getBatchId)
                .filter(EmptyUtil::isEmpty)
                .count();
        long[] batchIdArray = GlobalIdUtil.genGlobalLongIds((int) (needFillSize));
        int idx = 0;
        for (InnerTradeDTO tradeData : tradeDTOList) {
            if (EmptyUtil.isEmpty(tradeData.getBatchId())) {
                tradeData.setBatchId(batchIdArray[idx++]);
            }
        }
    }

    /**
     * 在生成内部交易池数据前，根据匹配结果数据做最后的校验
     */
    private boolean validateBeforeSubmitInnerTradePool(ReportInnerTradeRuleCheckDTO checkDTO,
                                                       List<ReportInnerTradePoolMatchDataDTO> matchDataList) {
        // Returns false only when a record is unmatched, has a report org report, is non-zero on
        // at least one side and belongs to a hard-controlled subject config. Unlike ruleCheck,
        // records without a counterparty report or with zero on both sides are ignored.
        List<ReportInnerTradePoolMatchDataDTO> notMatchDataList = matchDataList.stream()
                .filter(data -> !Objects.equals(data.getMatchSts(), InnerTradeMatchStsEnum.MATCHED.getNumber()))
                // 排除无应用组织报表的数据及双方金额均为零的数据
                .filter(data -> EmptyUtil.isNoEmpty(data.getReportOrgReportId()))
                .filter(data -> !NumberUtils.equalsZero(data.getReportOrgPlanAmt()) || !NumberUtils.equalsZero(data.getCorrespondenceOrgPlanAmt()))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(notMatchDataList)) {
            return true;
        }
        // Same mapping as in ruleCheck, with the same duplicate-key and missing-key behaviour.
        Map<Long, Boolean> subjectConfigForceControlAmtMap = checkDTO.getVerifyRules().stream()
                .map(InnerTradeRule::getSubjectConfigList).flatMap(Collection::stream)
                .collect(Collectors.toMap(
                        InnerTradeRuleSubjectConfig::getId,
                        InnerTradeRuleSubjectConfig::isForcedControlAmt));
        // 是否存在硬性控制不一致的记录
        boolean forceControlAmt = notMatchDataList.stream()
                .anyMatch(item -> subjectConfigForceControlAmtMap.get(item.getSubjectConfigId()));
        // True lets the submit go on to save the pool data.
        return !forceControlAmt;
    }

}
