/*
 * Answers two kinds of balance query for fund-plan controls. queryBalance converts logged
 * execution parameters into ControlExecuteParam objects and loads the control strategies for their
 * systems into the shared ControlContext. It then runs ordered post-processors and a chain of
 * execute strategies whose validate step must succeed. After that, each parameter's matched report
 * rows are summed into one row and grouped by system-dimension key into BalanceResultInfo
 * builders. queryBalanceDetail starts from saved report rows, finds the subject's detail-control
 * basis in the strategy for the row's period type and org, queries the report's data with
 * conditions built from those rows, and keeps rows whose detail values match a source row. A
 * missing strategy is reported through BalanceResult.fail or an empty success list.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResultMainInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections4.MapUtils;

/**
 * Holds no per-call state in fields: the repositories and the query service are fetched from
 * FpmServiceFactory when an instance is built, and all call-specific data lives in the
 * ControlContext or in local variables.
 */
public class ControlBizService implements IControlBizService {

    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IControlRepository controlRepo = FpmServiceFactory.getBizService(IControlRepository.class);
    /**
     * Assigned in the constructor and used both for loading rows by id in queryReportData and for
     * the cross-system query in queryBalanceDetail.
     */
    private IReportDataQueryService reportDataQueryService;

    private IReportRepository repository = FpmServiceFactory.getBizService(IReportRepository.class);;

    private static Log logger = LogFactory.getLog(ControlBizService.class);

    public ControlBizService() {
        reportDataQueryService =
                FpmServiceFactory.getBizService(IReportDataQueryService.class);
    }


    @Override
    public BalanceResult queryBalance(ControlContext controlContext, List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList, Map<String, BalanceResultInfo.DimensionAndDetailType> configMap){
        logger.info("执行控制参数转换:{}。。。。。", CommonUtils.getSubListForSize(executeServiceLogParamDTOList, 20));
        List<ControlExecuteParam> controlExecuteParamList = ConverterUtils.convertList(ControlExecuteParam.class, executeServiceLogParamDTOList);
        controlContext.setCheckDetailControl(true);

        Set<Long> systemIds = controlExecuteParamList.stream().map(ControlExecuteParam::getSystemId)
                .collect(Collectors.toSet());

        // The set is empty only when the converted list is empty, because a null system id still
        // adds a null element; with nothing to control, the result is a success without infos.
        if (EmptyUtil.isEmpty(systemIds)) {
            return BalanceResult.success();
        }

        // Strategies are registered in the context before the post-processors run, so that
        // processors and the later getControlStrategy(systemId, periodTypeId, orgId) lookups can
        // find them.
        List<ControlStrategy> controlStrategies = controlRepo.loadStrategy(systemIds, true);
        controlContext.addControlStrategy(controlStrategies);

        invokeControlParamProcessor(controlContext, controlExecuteParamList);

        // Post-processors may remove parameters from the shared list, so emptiness is checked
        // again after they run.
        if(EmptyUtil.isEmpty(controlExecuteParamList)){
            return BalanceResult.success();
        }
        logger.info("符合条件的数据:{}。。。。。", CommonUtils.getSubListForSize(executeServiceLogParamDTOList, 20));


        // The strategy chain is built from the context alone, so the parameter list must be on the
        // context before the chain is created and beforeDoControl is called.
        controlContext.setControlExecuteParamList(controlExecuteParamList);
        NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy = getMatchInfoBackFillControlExecuteStrategy(controlContext);
        matchInfoBackFillControlExecuteStrategy.beforeDoControl();

        // There are two failure levels: an unsuccessful operate result joins its messages with
        // ";", while a successful one can still carry a failed ControlResult with its own message.
        FpmOperateResult<ControlResult> validate = matchInfoBackFillControlExecuteStrategy.validate();
        if (!validate.isSuccess()) {
            String errMsg = String.join(";", validate.getMessageList());
            logger.error(errMsg);
            return BalanceResult.fail(errMsg);
        }

        ControlResult controlResult = validate.getData();
        if (controlResult.isFailed()) {
            String errMsg = controlResult.getErrMsg();
            logger.error(errMsg);
            return BalanceResult.fail(errMsg);
        }

        // Rows are grouped by the values of the system dimensions only. The first parameter with a
        // given key creates the list and its builder, and later parameters with the same key only
        // add their row to that list.
        Map<DimensionInfoBean, List<ReportData>> systemDimReportDataListMap = new HashMap<>(controlExecuteParamList.size());
        List<BalanceResultInfo.BalanceResultInfoBuilder> balanceResultInfoBuilderList = new ArrayList<>(controlExecuteParamList.size());
        // 体系的自定义维度序号，每个体系查一次
        Map<Long, Map<Integer, Long>> systemSeqCustomDimMap = new HashMap<>(4);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            ReportData reportData = controlExecuteParam.getReportData();
            // Parameters without report data contribute nothing, neither a row nor a builder.
            if(EmptyUtil.isEmpty(reportData)){
                continue;
            }
            Long systemId = controlExecuteParam.getSystemId();

            FundPlanSystem system = controlContext.getSystem(systemId);

            ControlTime controlTime = controlContext.getControlTime(systemId);
            // A missing control time is only logged. getNeedCheckStrategy then returns false, so a
            // missing strategy is replaced by a virtual one instead of failing.
            if (EmptyUtil.isEmpty(controlTime)) {
                logger.info("体系{}，不存在有效的控制执行时机", system.getName());
            }

            Long reportOrgId = controlExecuteParam.getReportOrgId();
            Long periodTypeId = controlExecuteParam.getReportTypeId();
            // 获取控制策略
            ControlStrategy controlStrategy = controlContext.getControlStrategy(systemId, periodTypeId, reportOrgId);

            // Example: if the control time lists report types {10, 11} and this parameter has type
            // 12 with no strategy, needCheckStrategy is false and a virtual current-control
            // strategy is made. It is also added to the context for later parameters with the same
            // system and report type.
            boolean needCheckStrategy = getNeedCheckStrategy(controlContext, controlExecuteParam);
            if (EmptyUtil.isEmpty(controlStrategy) && !needCheckStrategy) {

                logger.info("体系：{}，编报类型：{}，不在执行控制时机配置的受控及预占的编报类型范围内，不存在控制策略，不校验，自动生成虚拟的控制策略"
                        , system.getName(), periodTypeId);
                controlStrategy = generateControlStrategy(system, periodTypeId);

                controlContext.addControlStrategy(Collections.singletonList(controlStrategy));
            }
            // Reached only when the report type must be checked and no strategy exists. The org
            // and report type names for the message come from the system, and Optional.get throws
            // NoSuchElementException if either is missing. Returning here discards the builders
            // collected for earlier parameters.
            if (Objects.isNull(controlStrategy)) {
                Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
                DimMember orgMember = orgDimension.getAllDimMemberList()
                        .stream()
                        .filter(dimMember -> Objects.equals(reportOrgId, dimMember.getId()))
                        .findFirst()
                        .get();
                ReportPeriodType periodType = system.getReportTypeList()
                        .stream()
                        .filter(reportPeriodType -> Objects.equals(periodTypeId, reportPeriodType.getReportPeriodId()))
                        .findFirst()
                        .get();
                String errorMessage = String.format(ResManager.loadKDString("体系“%1$s”编报主体“%2$s”编报类型“%3$s”没有有效的控制"
                                + "策略。", "ControlBizService_0", "tmc-fpm-business", new Object[0]),
                        system.getName(),
                        orgMember.getName(),
                        periodType.getName());
                logger.info(errorMessage);
                return BalanceResult.fail(errorMessage);
            }

            // Replaces the raw report data with a single row whose amounts are the sum of the
            // matched rows for this parameter.
            reportData = getReportData(controlContext, controlExecuteParam, controlStrategy);

            DimensionInfoBean curDataSystemDimensionInfo = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData,
                    td -> td.getDimType().isSystemDim());

            List<ReportData> reportDataList = systemDimReportDataListMap.computeIfAbsent(curDataSystemDimensionInfo, val -> new LinkedList<>());
            // A non-empty list means an earlier parameter had the same system-dimension key.
            // Example: params A and B share a key and have row ids 1 and 2; A creates [1] and a
            // builder, and B appends 2 and skips to the next parameter, so no second builder is
            // made. A repeated id is not added twice.
            if (EmptyUtil.isNoEmpty(reportDataList)) {
                ReportData finalReportData = reportData;
                boolean noneExist = reportDataList.stream()
                        .map(ReportData::getId)
                        .noneMatch(id -> Objects.equals(id, finalReportData.getId()));
                if (noneExist) {
                    reportDataList.add(reportData);
                }
                continue;
            }
            reportDataList.add(reportData);

            // The detail is matched on the subject value. It is null when the strategy has no
            // detail for that subject, which is always the case for a virtual strategy because its
            // detail list is empty.
            Object dimValByDimType = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);

            ControlStrategyDetail controlStrategyDetail = controlStrategy.getControlStrategyDetails().stream()
                    .filter(detail -> Objects.equals(dimValByDimType, detail.getSubjectId()))
                    .findFirst()
                    .orElse(null);
            balanceResultInfoBuilderList.add(BalanceResultInfo.builder()
                    .fundPlanSystem(system)
                    .reportDataList(reportDataList)
                    .controlStrategyDetail(controlStrategyDetail)
                    .periodControlStrategy(controlStrategy.getPeriodControlStrategyType())
                    .dimensionConfig(configMap)
                    .seqCustomDimMap(systemSeqCustomDimMap.computeIfAbsent(systemId, new CustomDimSeqServiceImpl()::loadSeqCustomDimMap)));
        }
        // Builders are built only after the loop has finished adding rows to the grouped lists,
        // each one with a fresh BalanceResultMainInfo.
        List<BalanceResultInfo> balanceResultInfoList = balanceResultInfoBuilderList.stream()
                .map(builder -> builder.build(new BalanceResultMainInfo()))
                .collect(Collectors.toList());

        return BalanceResult.success(balanceResultInfoList);
    }

    /**
     * Sums the rows found by getReportDataList into one document-level row. If nothing usable is
     * found, the parameter's own report data is returned unchanged.
     */
    private ReportData getReportData(ControlContext controlContext, ControlExecuteParam controlExecuteParam, ControlStrategy controlStrategy) {

        List<ReportData> list = getReportDataList(controlContext, controlExecuteParam);

        // Rows are partitioned by the main-table flag and then by report id. Non-main rows are
        // preferred, and main-table rows are used only when there are no non-main rows.
        Map<Boolean, Map<Long,List<ReportData>>> mainReportGroupMap = list.stream().collect(Collectors.groupingBy(ReportData::isMainTable,
                Collectors.groupingBy(ReportData::getReportId)));
        Map<Long, List<ReportData>> reportDataMap = mainReportGroupMap.get(false);
        if (!MapUtils.isNotEmpty(reportDataMap)) {
            reportDataMap = mainReportGroupMap.get(true);
        }
        if (MapUtils.isEmpty(reportDataMap)) {
            return controlExecuteParam.getReportData();
        }
        // Only the first report group returned by the map's iterator is used, so when rows of
        // several reports match, only one report's rows are summed.
        list = reportDataMap.entrySet().iterator().next().getValue();

        if (EmptyUtil.isEmpty(list)) {
            return controlExecuteParam.getReportData();
        }

        // Example: matched rows with amounts 100 and 50 give a copy of the first row whose amounts
        // are cleared and then increased by both rows, ending at 150.
        ReportData rd = list.get(0);
        ReportData reportData = new ReportData(rd);
        // The id becomes the first source id when the row has one, so the summed row identifies
        // the source record rather than the stored row.
        reportData.setId(EmptyUtil.isEmpty(rd.getSourceIdList()) ? rd.getId() : rd.getSourceIdList().get(0));
        // 合计金额，得到单据级的数据
        reportData.clearAmt();
        list.forEach(reportData::add);

        return reportData;
    }

    /**
     * Builds the lookup key from the parameter's dimension info and searches an index built over
     * its matched rows. It then narrows the hits to rows whose detail values equal the parameter's
     * values for the detail dimensions that actually occur on those hits.
     */
    private List<ReportData> getReportDataList(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {
        QueryIndexInfo<Long, ReportData> queryIndexInfo = getQueryIndexInfo(controlContext, controlExecuteParam);

        FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());

        ControlStrategyDetailControlInfo controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
        DetailControlInfo detailControlInfo = controlStrategyDetailControlInfo.getDetailControlInfo(controlExecuteParam);


        Long subjectId = controlExecuteParam.getSubjectId();
        // 如果存在明细项控制基准，那么需要移除非控制基准的明细维度，归纳到控制维度上
        Set<Long> optionalDimIds = detailControlInfo.getOptionalDimIds(subjectId);


        // Works on a copy so that the parameter's own dimension info is not altered by the
        // removals and the period replacement.
        DimensionInfoBean copy = controlExecuteParam.getDimensionInfoBean().copy();
        List<Long> dimensionIdList = copy.getDimensionIdList();
        Set<Long> waitDelete = new HashSet<>(4);
        // Only positions 4 and above are candidates. Example: with ids [a,b,c,d,e,f] and optional
        // {f}, e is removed and a to d are always kept.
        for (int i = dimensionIdList.size() - 1; i >= 4; i--) {
            Long dimensionId = dimensionIdList.get(i);
            if (!optionalDimIds.contains(dimensionId)) {
                waitDelete.add(dimensionId);
            }
        }
        waitDelete.forEach(copy::removeDimensionInfo);

        ReportData reportData = controlExecuteParam.getReportData();
        // 当期控制，当期维度需要替换当前日期对应的期间维度
        Object periodMemId = reportData.getDimValByDimType(DimensionType.PERIOD);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Under current-period control, a row booked on a period other than its report period is
        // looked up under the report period instead.
        if (detailControlInfo.getControlStrategy()
                .getPeriodControlStrategyType() == PeriodControlStrategyType.CURRENT_CONTROL
                && !Objects.equals(periodMemId, reportData.getReportPeriodId())) {
            copy.replaceValueIfContains(periodDim.getId(), reportData.getReportPeriodId());
        }

        // The lookup uses the trimmed and possibly period-replaced key against the index from
        // getQueryIndexInfo.
        List<ReportData> list = queryIndexInfo.findList(copy);


        // 查询语句中，已经过滤了绝大部分明细项,但因为部分配置会出现无效明细字段，需要明细项二次过滤(需要过滤无效明细项及无效明细维度值)

        Set<Long> detailDimIds = detailControlInfo.getDetailDimIds(subjectId);
        BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();


        // Collects every detail dimension id that the bitmap records for any hit row.
        Set<Long> allDetailDimIds = list.stream()
                .map(rd -> detailDimBitMap.getKeys(rd.getId()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // 取交集，过滤掉无效的控制基准
        detailDimIds.removeIf(t -> !allDetailDimIds.contains(t));

        // With no usable basis dimension left, the hits are returned without a detail-value
        // filter.
        if (EmptyUtil.isNoEmpty(detailDimIds)) {
            Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, detailDimIds);
            Predicate<ReportData> detailFieldMatchFilter = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
            list = list.stream()
                    .filter(detailFieldMatchFilter)
                    .collect(Collectors.toList());
        }

        return list;
    }

    /**
     * Indexes the union of the matched, same-report and optional candidate rows. Duplicates are
     * dropped by id first, so a row present in several lists is indexed once.
     */
    private QueryIndexInfo<Long, ReportData> getQueryIndexInfo(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {
        List<ReportData> matchedReportDataList = new ArrayList<>(controlExecuteParam.getMatchedReportDataList());
        matchedReportDataList.addAll(controlExecuteParam.getMatchedSameReportDataList());
        matchedReportDataList.addAll(controlExecuteParam.getOptionalMaybeNeedReportDataList());

        matchedReportDataList = CommonUtils.getDistinctList(matchedReportDataList, ReportData::getId);

        FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
        return QueryIndexInfoMapGenerator
                .buildReportDataIndex(matchedReportDataList, system);
    }

    /**
     * Builds a chain of wrapped strategies: the innermost is an anonymous
     * AbstractControlExecuteStrategy over the context, wrapped by the detail current-control fill
     * step, wrapped by the balance-query backfill step that queryBalance calls.
     */
    private NewMatchInfoBackFillControlExecuteStrategy getMatchInfoBackFillControlExecuteStrategy(ControlContext controlContext) {
        return new NewMatchInfoBackFillBalanceQueryControlExecuteStrategy(new DetailCurrentControlDataFillControlExecuteStrategy(
                new AbstractControlExecuteStrategy(controlContext) {
                }));
    }

    /**
     * Sorts the context's processor list in place by ascending order value and runs each on the
     * same parameter list. Every processor sees the changes made by the ones before it.
     */
    private void invokeControlParamProcessor(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        List<IControlExecuteParamPostProcessor> controlExecuteParamPostProcessorList = controlContext.getControlExecuteParamPostProcessorList();

        if (EmptyUtil.isEmpty(controlExecuteParamPostProcessorList)) {
            return;
        }
        controlExecuteParamPostProcessorList.sort(Comparator.comparing(IControlExecuteParamPostProcessor::getOrder));
        for (IControlExecuteParamPostProcessor controlExecuteParamPostProcessor : controlExecuteParamPostProcessorList) {
            controlExecuteParamPostProcessor.postProcess(controlContext, controlExecuteParamList);
        }
    }

    @Override
    public BalanceResult queryBalanceDetail(QueryDetailParam queryDetailParam) {
        Long reportId = queryDetailParam.getReportId();
        Report report = repository
                .getReportForControl(Collections.singleton(reportId))
                .get(reportId);
        // 从单据中获取到明细字段之前，其余的单据维度，这里也认为是查询条件
        List<ReportData> reportMainDataList = queryReportData(queryDetailParam);
        if (CollectionUtils.isEmpty(reportMainDataList)) {
            return BalanceResult.success(Collections.emptyList());
        }
        FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());


        // The basis is taken from the first row only, so all requested rows are treated as sharing
        // its period, org and subject strategy.
        List<ControlStrategyDetail.DetailControlBasis> subjectDetailControlBasis = getSubjectDetailControlBasis(report,
                reportMainDataList.get(0), fundPlanSystem);
        if (CollectionUtils.isEmpty(subjectDetailControlBasis)) {
            return BalanceResult.success(Collections.emptyList());
        }

        Map<String, BalanceResultInfo.DimensionAndDetailType> dimensionConfig = filterByDetailControlBasis(queryDetailParam
                , subjectDetailControlBasis, fundPlanSystem);

        Set<Long> detailControlDimIdSet = subjectDetailControlBasis.stream()
                .map(ControlStrategyDetail.DetailControlBasis::getDimensionId)
                .collect(Collectors.toSet());


        // The period requested by the caller, which can differ from the period stored on the rows.
        Object periodMemId = queryDetailParam.getDimensionValMap().get(new BalanceResultInfo.DimensionAndDetailType(DimensionType.PERIOD));

        // The merge function keeps the first dimension when ids repeat, so building the map cannot
        // fail on duplicates.
        Map<Long, Dimension> dimensionMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));

        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        List<TemplateDim> dimList = reportMainDataList.get(0).getDimList();
        List<Object> dataDimValList = reportMainDataList.get(0).getDimValList();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            Long dimensionId = templateDim.getDimensionId();
            Dimension dimension = dimensionMap.get(dimensionId);

            // When the requested period differs from the row's, the condition becomes the list of
            // that period member's children. Example: a requested quarter whose row sits on a
            // month yields the ids of the quarter's months. get throws if the requested period is
            // not a member of the dimension.
            if (dimType.isPeriodDim() && !Objects.equals(periodMemId, dataDimValList.get(i))) {
                DimMember periodDimMem = dimension.getAllDimMemberList().stream().filter(dimMember -> Objects.equals(periodMemId, dimMember.getId())).findFirst().get();
                dimValueListInfo.addDimensionListValue(dimension, periodDimMem.getChildren().stream().map(DimMember::getId).collect(Collectors.toList()));
            } else if (dimType.isSystemDim()) {
                dimValueListInfo.addDimensionValue(dimension, dataDimValList.get(i));
            } else if (detailControlDimIdSet.contains(dimensionId)) {
                // Values of extra-field detail dimensions are turned into strings with
                // String.valueOf, which gives "null" for a null value, so they compare as text.
                boolean isDetailExtraField = dimension.getDimType().isDetailDim() && dimension.getDetailDimType().isExtraField();


                List<Object> dimValList = new ArrayList<>(reportMainDataList.size());
                reportMainDataList.forEach(reportData -> {
                    Object dimVal = reportData.getDimValByDimensionId(dimensionId);
                    dimValList.add(isDetailExtraField ? String.valueOf(dimVal) : dimVal);
                });
                dimValueListInfo.addDimensionListValue(dimension, dimValList);
            }
        }

        if (dimValueListInfo.isEmpty()) {
            return BalanceResult.success(Collections.emptyList());
        }

        // Queries only this report, returns dimension values only where they are not empty, and
        // skips the source-id entries.
        List<ReportData> reportDataList = reportDataQueryService.queryReportDataForAllSystem(t -> {
            t.setDimIdList(dimValueListInfo.getDimensionList());
            t.setDimValList(dimValueListInfo.getDimValueList());
            t.setReportIdS(Collections.singletonList(report.getId()));
            t.setNeedDimIfValueIsNotEmpty(true);
            t.setNeedSourceIdEntry(false);
        });


        // Main dimensions are made visible on both the source rows and the result rows before the
        // detail filters are built and the results are wrapped.
        reportMainDataList.stream()
                .map(ReportData::getDimList)
                .flatMap(Collection::stream)
                .filter(tpl -> tpl.getDimType().isMainDimensionType())
                .forEach(tpl -> tpl.setVisible(true));

        reportDataList.stream()
                .map(ReportData::getDimList)
                .flatMap(Collection::stream)
                .filter(tpl -> tpl.getDimType().isMainDimensionType())
                .forEach(tpl -> tpl.setVisible(true));

        // One filter is built per source row from its basis-dimension values. A result row is kept
        // if it matches at least one source row.
        List<Predicate<ReportData>> detailFieldMatchFilterList = reportMainDataList.stream()
                .map(reportData -> DimensionInfoHelper.getDetailDimValueMap(reportData, detailControlDimIdSet))
                .map(DimensionInfoHelper::getDetailFieldMatchFilter)
                .collect(Collectors.toList());
        reportDataList = reportDataList.stream()
                .filter(reportData -> detailFieldMatchFilterList.stream().anyMatch(detailFieldMatchFilter -> detailFieldMatchFilter.test(reportData)))
                .collect(Collectors.toList());

        // The sequence-to-custom-dimension map is loaded once per call and shared by every result
        // info.
        Map<Integer, Long> seqCustomDimMap = new CustomDimSeqServiceImpl().loadSeqCustomDimMap(fundPlanSystem.getId());


        List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            balanceResultInfoList.add(BalanceResultInfo.builder()
                    .fundPlanSystem(fundPlanSystem)
                    .reportData(reportData)
                    .dimensionConfig(dimensionConfig)
                    .seqCustomDimMap(seqCustomDimMap).build());
        }
        return BalanceResult.success(balanceResultInfoList);
    }

    /**
     * Returns a copy of the caller's config map that keeps the entries whose type is among the
     * basis types. When any basis is a detail dimension, non-detail entries are copied directly.
     * A counterparty-name entry also pulls in the first entry typed CONNTERPARTY_TYPE.
     */
    private Map<String, BalanceResultInfo.DimensionAndDetailType> filterByDetailControlBasis(QueryDetailParam queryDetailParam, List<ControlStrategyDetail.DetailControlBasis> subjectDetailControlBasis
            , FundPlanSystem fundPlanSystem) {
        // Set inside the stream mapping as soon as any basis dimension is a detail dimension, and
        // read in the loop below.
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        Set<BalanceResultInfo.DimensionAndDetailType> detailTypes = subjectDetailControlBasis.stream()
                .map(basis -> {
                    if (basis.getDimensionType() != DimensionType.DETAILDIM) {
                        return new BalanceResultInfo.DimensionAndDetailType(basis.getDimensionType());
                    } else {
                        atomicBoolean.set(true);
                        Optional<Dimension> first = fundPlanSystem.getDetailDimList()
                                .stream()
                                .filter(detail -> Objects.equals(detail.getId(), basis.getDimensionId()))
                                .findFirst();
                        // Optional.get throws if the basis dimension id is not among the system's
                        // detail dimensions.
                        return new BalanceResultInfo.DimensionAndDetailType(DimensionType.DETAILDIM, first.get().getDetailDimType());
                    }
                })
                .collect(Collectors.toSet());

        Map<String, BalanceResultInfo.DimensionAndDetailType> map = new HashMap<>(8);

        Map<String, BalanceResultInfo.DimensionAndDetailType> configMap = queryDetailParam.getConfigMap();
        for (Map.Entry<String, BalanceResultInfo.DimensionAndDetailType> entry : configMap.entrySet()) {
            BalanceResultInfo.DimensionAndDetailType detailType = entry.getValue();
            if (atomicBoolean.get() && detailType.getDimensionType() != DimensionType.DETAILDIM) {
                map.put(entry.getKey(), detailType);
                continue;
            }
            if (!detailTypes.contains(detailType)) {
                continue;
            }
            // 如果包含往来单位，自动把往来单位类型入参接口
            if (detailType.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
                Optional<String> first = configMap.entrySet().stream()
                        .filter(en -> en.getValue().getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE)
                        .map(Map.Entry::getKey)
                        .findFirst();
                if (first.isPresent()) {
                    String key = first.get();
                    map.put(key, configMap.get(key));
                }
            }
            map.put(entry.getKey(), detailType);
        }
        return map;
    }

    /**
     * Loads the strategy for the system, the period type of the row's period member and the row's
     * org. It returns the subject detail's basis list only when detail control is on and the list
     * is non-empty, otherwise an empty list.
     */
    private List<ControlStrategyDetail.DetailControlBasis> getSubjectDetailControlBasis(Report report, ReportData reportMainData
            , FundPlanSystem fundPlanSystem) {
        // 获取控制策略
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        Object currPeriodMemberId = reportMainData.getDimValByDimType(DimensionType.PERIOD, null);
        // The period member is cast to PeriodMember to read its period type. get throws if the
        // row's period value is not a member of the period dimension.
        PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList().stream()
                .filter(item -> item.getId().equals(currPeriodMemberId))
                .findFirst()
                .get();
        Long reportOrgId = (Long) reportMainData.getDimValByDimType(DimensionType.ORG, null);


        ControlStrategy strategy = controlRepo.loadStrategy(report.getSystemId(), currPeriodMember.getPeriodTypeId(), reportOrgId, true);
        if (EmptyUtil.isEmpty(strategy)) {
            // A blank ReportPeriodType stands in when the type is not found, so building the log
            // line cannot fail.
            ReportPeriodType reportPeriodType = fundPlanSystem.getReportTypeList().stream()
                    .filter(rt -> Objects.equals(rt.getReportPeriodId(), currPeriodMember.getPeriodTypeId()))
                    .findFirst()
                    .orElseGet(ReportPeriodType::new);

            logger.info("体系【{}】，编报类型【{}】没有对应的控制策略", fundPlanSystem.getName(), reportPeriodType.getName());
            return Collections.emptyList();
        }

        Object dimValByDimType = reportMainData.getDimValByDimType(DimensionType.SUBJECTS, null);

        ControlStrategyDetail controlStrategyDetail = strategy.getControlStrategyDetails().stream()
                .filter(detail -> Objects.equals(dimValByDimType, detail.getSubjectId()))
                .findFirst()
                .orElse(null);
        List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList;
        // The basis list is assigned inside the condition and is returned only when all three
        // checks pass.
        if (Objects.isNull(controlStrategyDetail) || !controlStrategyDetail.getDetailControl()
                || CollectionUtils.isEmpty(detailControlBasisList = controlStrategyDetail.getDetailControlBasisList())) {
            logger.info("计划科目：{},没有开启按明细项控制，或未配置明细控制项", Objects.isNull(controlStrategyDetail) ? "" : controlStrategyDetail.getSubjectName());
            return Collections.emptyList();
        }
        return detailControlBasisList;
    }


    /**
     * Loads only the given row ids, keeping dimensions that have values and skipping source-id
     * entries, and converts the query results to ReportData.
     */
    private List<ReportData> queryReportData(QueryDetailParam queryDetailParam) {
        ReportDataQueryObject queryDataObject = new ReportDataQueryObject();
        queryDataObject.setIdList(queryDetailParam.getReportDataIds());
        queryDataObject.setNeedDimIfValueIsNotEmpty(true);
        queryDataObject.setNeedSourceIdEntry(false);
        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryDataObject);
        return ReportHelper.convert(reportDataQueryResults);
    }

    /**
     * Decides whether a parameter without a strategy must fail or may use a virtual one. No
     * control time gives false, an empty controlled list gives true, and otherwise the result
     * depends on list membership. Example: list [10, 11] with report type 11 gives true.
     */
    private boolean getNeedCheckStrategy(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {
        Long systemId = controlExecuteParam.getSystemId();
        ControlTime controlTime = controlContext.getControlTime(systemId);

        if (Objects.isNull(controlTime)) {
            return false;
        }


        FundPlanSystem system = controlContext.getSystem(systemId);

        List<Long> controlledReportTypeIds = controlTime.getControledReportTypeIds();

        // 未配置受控且预占的编报类型时，所有编报类型都受控且预占
        if (EmptyUtil.isEmpty(controlledReportTypeIds)) {
            logger.info("体系{}，执行控制时机没有配置受控及预占的编报类型，所有编报类型都校验控制策略", system.getName());
            return true;
        }

        // 是否在受控的编报类型中
        Long periodTypeId = controlExecuteParam.getReportTypeId();

        return controlledReportTypeIds.contains(periodTypeId);
    }

    /**
     * Builds an in-memory strategy with id 0 for a report type that the control time does not
     * check. Its single report type copies number, name and period types from the system's report
     * type. get throws if the system has no such type.
     */
    private ControlStrategy generateControlStrategy(FundPlanSystem fundPlanSystem, Long periodTypeId) {
        ControlStrategy controlStrategy = new ControlStrategy();

        controlStrategy.setId(0L);
        controlStrategy.setSystemId(fundPlanSystem.getId());
        controlStrategy.setName("");
        controlStrategy.setNumber("");
        controlStrategy.setUnAvailableWarn(0);
        controlStrategy.setEnable(Boolean.TRUE);
        ReportType reportType = new ReportType();
        List<ReportPeriodType> reportTypeList = fundPlanSystem.getReportTypeList();
        ReportPeriodType reportPeriodType = reportTypeList.stream()
                .filter(rpd -> Objects.equals(rpd.getReportPeriodId(), periodTypeId))
                .findFirst()
                .get();
        reportType.setId(periodTypeId);
        reportType.setNumber(reportPeriodType.getNumber());
        reportType.setName(reportPeriodType.getName());
        reportType.setPeriodType(reportPeriodType.getPeriodType());
        reportType.setDetailPeriodType(reportPeriodType.getDetailPeriodType());
        controlStrategy.setReportType(Collections.singletonList(reportType));
        // Current control makes getReportDataList replace the period with the report period for
        // rows booked on another period.
        controlStrategy.setPeriodControlStrategyType(PeriodControlStrategyType.CURRENT_CONTROL);
        // An empty detail list means no subject detail matches, so the builder in queryBalance
        // gets a null strategy detail.
        controlStrategy.setControlStrategyDetails(Collections.emptyList());
        controlStrategy.setApplyReportOrgs(Collections.emptyList());
        return controlStrategy;
    }
}
