/*
 * Applies internal offset records to analysis report rows in place. It first checks the header's
 * offset state, then builds a dimension filter from the report template and queries offset results
 * through the offset service. When detail periods are off, it folds detail-period records into
 * their parent period. For each offset record it subtracts the offset amount from the report rows
 * that match the record's dimension combination, and from every row whose subject is an ancestor
 * of the record's subject. All period conversion reads periodMemberMap and reportPeriodTypeMap, so
 * initPeriodMemberMap must run before any of it.
 */
package kd.tmc.fpm.business.domain.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.interior.offset.InnerCancelInfo;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQResult;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQueryParam;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.IBodySystemRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.BodySystemRepository;
import kd.tmc.fpm.business.mvc.service.interior.offset.IInternalOffsetService;
import kd.tmc.fpm.business.mvc.service.interior.offset.impl.InternalOffsetServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * @description 关联抵消处理
 */
public class InnerCancelProcessServiceImpl implements IVirtualDimMemberProcessService {
    private static Log logger = LogFactory.getLog(InnerCancelProcessServiceImpl.class);
    /**
     * Source of the offset query results. It is created once per instance, and the query is called
     * once per processVirtualDimMember run.
     */
    private IInternalOffsetService offsetService;

    /**
     * 分析报告表头
     */
    private AnalysisHeader header;

    /**
     * 资金计划体系
     */
    private FundPlanSystem system;

    /**
     * 分析报告
     */
    private AnalysisReport analysisReport;

    /**
     * 体系仓库对象
     */
    private IBodySystemRepository iBodySystemRepository;

    /**
     * 维度仓库对象
     */
    private IDimensionRepository iDimensionRepository;

    /**
     * 期间成员map
     */
    private Map<Long, PeriodMember> periodMemberMap;

    /**
     * 报表期间类型map
     */
    private Map<Long, ReportPeriodType> reportPeriodTypeMap;

    /**
     * Stores the header, report and system, and creates the repositories. The two period maps stay
     * null until processVirtualDimMember calls initPeriodMemberMap, so
     * transferInnerCancelInfoPeriodMemberId cannot be used before that.
     */
    public InnerCancelProcessServiceImpl(AnalysisHeader header, AnalysisReport analysisReport, FundPlanSystem system) {
        this.offsetService = new InternalOffsetServiceImpl();
        this.header = header;
        this.system = system;
        this.analysisReport = analysisReport;
        this.iBodySystemRepository = new BodySystemRepository();
        this.iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    }

    @Override
    public void processVirtualDimMember(List<ReportData> reportData) {
        // Rows are left untouched, and no repository load happens, unless the header's offset
        // state passes checkOffset.
        if (!InternalOffsetStateType.checkOffset(header.getInternalOffsetState())) {
            logger.info("未查询抵消前数据，不进行抵消");
            return;
        }
        // Must come before the filter loop and before any period transfer, because both read the
        // period member map and the report period type map.
        this.initPeriodMemberMap();
        ReportTemplate analysisTemplate = analysisReport.getTemplate();
        List<TemplateDim> allTemplateDim = analysisTemplate.getAllTemplateDim();
        List<ReportDataQParam.DimBaseInfo> dimIdList = new ArrayList<>(allTemplateDim.size());
        List<List<Object>> dimValList = new ArrayList<>(allTemplateDim.size());
        for (TemplateDim templateDim : allTemplateDim) {
            // A dimension joins the query filter only if it has a non-empty scope, is visible, is
            // not virtual and is not ORG. ORG values come later from each record's sum org member
            // in innerCancelByRecord.
            if (CollectionUtils.isEmpty(templateDim.getMemberScope())
                    || !templateDim.isVisible()
                    || templateDim.getDimType().isVirtualDim()
                    || DimensionType.ORG == templateDim.getDimType()) {
                continue;
            }

            ReportDataQParam.DimBaseInfo dim = new ReportDataQParam.DimBaseInfo();
            dim.setId(templateDim.getDimensionId());
            dim.setDimType(templateDim.getDimType());
            dimIdList.add(dim);

            // The scope is copied into a new list, so adding child period ids below does not
            // change the template's own member scope.
            List<Object> dimVal = new ArrayList<>(templateDim.getMemberScope());
            // Example: if the scope holds one period member whose getAllChildMember returns two
            // members, the value list ends with the scope id followed by those two child ids.
            // Records stored on child periods then also match the filter.
            if (DimensionType.PERIOD == templateDim.getDimType()) {
                // 期间维度需要加入范围内期间成员的所有子期间成员id
                List<Long> scopeIds = this.periodMemberMap.values().stream()
                        .filter(item -> templateDim.getMemberScope().contains(item.getId()))
                        .map(DimMember::getAllChildMember)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                dimVal.addAll(scopeIds);
            }

            // dimIdList and dimValList grow in step, so the i-th value list always belongs to the
            // i-th dimension.
            dimValList.add(dimVal);
        }

        logger.info("查询抵消数据维度，dimIdList：{} , dimValList:{}", dimIdList.toString(), dimValList.toString());
        // The two lists are filled together, so both are empty when every template dimension was
        // skipped; the query is then not run.
        if (CollectionUtils.isEmpty(dimIdList) || CollectionUtils.isEmpty(dimValList)) {
            logger.info("查询抵消数据维度时，组装维度组合为空，停止查询抵消数据");
            return;
        }

        InternalOffsetQueryParam internalOffsetQueryParam = new InternalOffsetQueryParam();
        internalOffsetQueryParam.setSystemId(system.getId());
        internalOffsetQueryParam.setSystem(system);
        internalOffsetQueryParam.setDimIdList(dimIdList);
        internalOffsetQueryParam.setDimValList(dimValList);

        // 获取抵消结果
        FpmOperateResult<List<InternalOffsetQResult>> internalOffsetData = offsetService.queryInternalOffsetData(internalOffsetQueryParam);
        // A null or empty result means there is nothing to offset, and the method returns before
        // building the index.
        List<InternalOffsetQResult> data = internalOffsetData.getData();
        if (CollectionUtils.isEmpty(data)) {
            logger.info("当前无抵消记录.");
            return;
        }
        // 将抵消记录为空的数据过滤掉
        List<InternalOffsetQResult> qResultList = data.stream()
                .filter(item -> !CollectionUtils.isEmpty(item.getInnerCancelInfoList()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(qResultList)) {
            logger.info("当前无抵消记录.");
            return;
        }
        // 未开启明细期间时按父期间聚合关联抵消数据
        if (!this.header.isContainDetailReportType()) {
            // Merging relies on the period maps and replaces each record's period value with its
            // parent. Later lookups therefore key on the parent period, the only level present
            // when detail periods are off.
            qResultList = this.mergeOffsetResultByParentPeriod(qResultList);
        }
        // 构建报告数据的索引
        QueryIndexInfo<Object, ReportData> dataIndex = QueryIndexInfoMapGenerator.buildReportDataIndex(reportData, system);
        // 遍历抵消记录执行抵消
        for (InternalOffsetQResult offsetData : qResultList) {
            // Records are applied one after another against the same index. Two records that reach
            // the same row subtract from it cumulatively.
            List<InnerCancelInfo> innerCancelInfoList = offsetData.getInnerCancelInfoList();
            if (CollectionUtils.isEmpty(innerCancelInfoList)) {
                continue;
            }
            // 按单条记录关联抵消
            this.innerCancelByRecord(dataIndex, offsetData, innerCancelInfoList);
        }
    }

    /**
     * 按照「维度组合 + 父期间」聚合关联抵消数据.
     * <p>
     * 聚合策略说明：
     * <ul>
     *   <li>期间维度值将明细期间转换为其父期间（根据 {@link #transferInnerCancelInfoPeriodMemberId(Long)} 逻辑）</li>
     *   <li>维度组合 + 转换后期间 + 报表期间 作为聚合key</li>
     *   <li>若同组合存在父期间记录，则以父期间记录的抵消记录为准，明细期间记录不再合并</li>
     *   <li>若组合仅有明细期间记录，则按汇总组织成员合并其抵消金额（换算金额单位）</li>
     * </ul>
     * </p>
     * 
     * @param qResultList 抵消查询结果记录
     * @return 按父期间聚合后的抵消记录
     */
    private List<InternalOffsetQResult> mergeOffsetResultByParentPeriod(List<InternalOffsetQResult> qResultList) {
        // key：维度组合 + 父期间；value：聚合后的抵消结果记录
        Map<MergeKey, InternalOffsetQResult> mergedMap = new LinkedHashMap<>();
        // 记录父期间已有真实抵消记录的key，用于判断明细期间是否参与合并
        Set<MergeKey> parentPeriodKeys = new HashSet<>();
        // Records are visited in input order. Because mergedMap is a LinkedHashMap, the output
        // keeps the order in which each key was first seen.
        for (InternalOffsetQResult offsetData : qResultList) {
            List<TemplateDim> dimList = offsetData.getDimList();
            List<Object> dimValList = offsetData.getDimValList();
            List<Long> transferredDimIdList = new ArrayList<>(dimList.size());
            List<Object> transferredDimValList = new ArrayList<>(dimValList.size());
            // Set when at least one period value was replaced by a parent id, which marks the
            // record as a detail-period record.
            boolean isDetailPeriodRecord = false;
            // 构建聚合key：期间维度替换为其父期间id
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Object dimVal = dimValList.get(i);
                transferredDimIdList.add(templateDim.getDimensionId());
                if (templateDim.getDimType() == DimensionType.PERIOD) {
                    // The cast assumes period dimension values are Long member ids; any other type
                    // fails here with a ClassCastException.
                    Long originalPeriodId = (Long) dimVal;
                    Long transferredPeriodId = this.transferInnerCancelInfoPeriodMemberId(originalPeriodId);
                    transferredDimValList.add(transferredPeriodId);
                    // Example: if leaf period 301 maps to parent 30, the values differ, so the
                    // record is a detail record and its key uses 30. A parent-period record keeps
                    // its own id and stays a non-detail record.
                    if (!originalPeriodId.equals(transferredPeriodId)) {
                        isDetailPeriodRecord = true;
                    }
                } else {
                    transferredDimValList.add(dimVal);
                }
            }
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(transferredDimIdList, transferredDimValList);
            // The report period id is part of the key, so identical dimension values under
            // different report periods are never merged.
            MergeKey mergeKey = new MergeKey(dimensionInfoBean, offsetData.getReportPeriodId());
            InternalOffsetQResult existingResult = mergedMap.get(mergeKey);
            if (existingResult == null) {
                // The first record seen for a key becomes the base object. Its id, report id,
                // report period and dimension lists are kept for the merged result, and the period
                // values it carries are the transferred parent ids.
                InternalOffsetQResult mergedResult = new InternalOffsetQResult();
                mergedResult.setId(offsetData.getId());
                mergedResult.setReportId(offsetData.getReportId());
                mergedResult.setReportPeriodId(offsetData.getReportPeriodId());
                mergedResult.setDimIdList(offsetData.getDimIdList());
                mergedResult.setDimList(dimList);
                mergedResult.setDimValList(transferredDimValList);
                // 复制抵消记录列表，避免合并追加时修改原始列表
                mergedResult.setInnerCancelInfoList(new ArrayList<>(offsetData.getInnerCancelInfoList()));
                mergedMap.put(mergeKey, mergedResult);
                // Only a non-detail record marks the key as having a real parent-period record,
                // which stops later detail records from adding to it.
                if (!isDetailPeriodRecord) {
                    parentPeriodKeys.add(mergeKey);
                }
                continue;
            }
            // A parent-period record that arrives after detail records replaces the amounts merged
            // so far, so the parent wins whatever the input order is. The base object's id and
            // other fields stay those of the first record.
            if (!isDetailPeriodRecord) {
                // 父期间记录优先作为基准记录
                existingResult.setInnerCancelInfoList(new ArrayList<>(offsetData.getInnerCancelInfoList()));
                parentPeriodKeys.add(mergeKey);
                continue;
            }
            // Example for one sum org: detail A with 10 and then detail B with 5 give 15. If a
            // parent record with 12 comes later, the result becomes 12, and any detail record
            // after it is ignored.
            if (!parentPeriodKeys.contains(mergeKey)) {
                // 父期间无记录时，合并明细期间的抵消记录
                this.mergeInnerCancelInfoList(existingResult.getInnerCancelInfoList(), offsetData.getInnerCancelInfoList());
            }
        }
        // One record per key remains, carrying either the parent-period cancel list or the summed
        // detail-period cancel list.
        List<InternalOffsetQResult> mergedList = new ArrayList<>(mergedMap.values());
        logger.info("未开启明细期间，抵消数据按父期间聚合，聚合前：{}条，聚合后：{}条", qResultList.size(), mergedList.size());
        return mergedList;
    }

    /**
     * 维度组合 + 父期间的聚合key.
     */
    private static class MergeKey {
        /**
         * Key equality combines the dimension bean and the report period id through
         * Objects.equals. Two records share a key only when both parts compare equal.
         */
        private final DimensionInfoBean dimensionInfoBean;
        private final Long reportPeriodId;

        MergeKey(DimensionInfoBean dimensionInfoBean, Long reportPeriodId) {
            this.dimensionInfoBean = dimensionInfoBean;
            this.reportPeriodId = reportPeriodId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            MergeKey mergeKey = (MergeKey) o;
            return Objects.equals(dimensionInfoBean, mergeKey.dimensionInfoBean)
                    && Objects.equals(reportPeriodId, mergeKey.reportPeriodId);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so keys that are equal always land in the
            // same hash bucket.
            return Objects.hash(dimensionInfoBean, reportPeriodId);
        }
    }

    /**
     * 将明细期间的关联抵消记录合并到聚合后的抵消记录中.
     * <p>
     * 按汇总组织成员维持一条记录，金额累加.
     * 合并时明细期间金额换算到目标记录的金额单位后再累加.
     * </p>
     *
     * @param targetList 聚合后的抵消记录列表
     * @param sourceList 明细期间的抵消记录列表
     */
    private void mergeInnerCancelInfoList(List<InnerCancelInfo> targetList, List<InnerCancelInfo> sourceList) {
        // Each source row is merged into at most one target, the first one with the same sum org
        // member id. Objects.equals is used, so two null ids also count as the same org.
        for (InnerCancelInfo source : sourceList) {
            boolean merged = false;
            for (InnerCancelInfo target : targetList) {
                if (!Objects.equals(target.getSumOrgMemberId(), source.getSumOrgMemberId())) {
                    continue;
                }
                // 明细期间的抵消金额换算到目标记录的金额单位后累加
                BigDecimal convertedSourceAmt = AmountCurrencyRateHelper.convertAmt(
                        CommonUtils.getValueIfNull(source.getOffsetAmt()),
                        AmountUnit.convert(source.getAmountUnit()),
                        AmountUnit.convert(target.getAmountUnit()));
                BigDecimal mergedAmt = CommonUtils.getValueIfNull(target.getOffsetAmt()).add(convertedSourceAmt);
                target.setOffsetAmt(mergedAmt);
                merged = true;
                // Stops after the first match, so duplicate org rows already present in the target
                // list are never both increased.
                break;
            }
            if (!merged) {
                // 目标列表无同一汇总组织成员记录时直接追加
                targetList.add(source);
            }
        }
    }

    /**
     * 按单条抵消记录执行关联抵消.
     *
     * @param dataIndex       报表数据索引
     * @param offsetData      抵消查询结果
     * @param innerCancelInfoList 抵消记录明细
     */
    private void innerCancelByRecord(QueryIndexInfo<Object, ReportData> dataIndex,
                                     InternalOffsetQResult offsetData,
                                     List<InnerCancelInfo> innerCancelInfoList) {
        // Each cancel row is matched separately, because rows differ by sum org member, and that
        // member replaces the ORG dimension value.
        for (InnerCancelInfo innerCancelInfo : innerCancelInfoList) {
            Long sumOrgMemberId = innerCancelInfo.getSumOrgMemberId();
            List<TemplateDim> dimList = offsetData.getDimList();
            List<Object> dimValList = offsetData.getDimValList();

            // 构建查询维度与维度取值
            List<Long> dimensionIdList = new ArrayList<>(dimList.size());
            List<Object> dimensionValueList = new ArrayList<>(dimList.size());
            // Detail dimensions are skipped, and the lists are built from the last dimension to
            // the first, so their order is the reverse of dimList.
            for (int i = dimList.size() - 1; i >= 0; i--) {
                TemplateDim templateDim = dimList.get(i);
                if (!templateDim.isDetailDim()) {
                    dimensionIdList.add(templateDim.getDimensionId());
                    if (templateDim.getDimType() == DimensionType.ORG) {
                        // The summary org from the cancel row is used instead of the record's own
                        // org value, so the amount is taken off that summary org's rows.
                        dimensionValueList.add(sumOrgMemberId);
                    } else if (templateDim.getDimType() == DimensionType.PERIOD) {
                        // When detail periods are off, the period value is raised to its parent
                        // again. This matches the parent-level keys of the report rows.
                        dimensionValueList.add(transferInnerCancelInfoPeriodMemberId((Long) dimValList.get(i)));
                    } else {
                        dimensionValueList.add(dimValList.get(i));
                    }
                }
            }

            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(dimensionIdList, dimensionValueList);

            // Exact-combination rows are looked up first, before upperFind hands this same bean to
            // replaceDimValue. Ancestor rows are filtered by report period as well.
            List<ReportData> indexList = dataIndex.findList(dimensionInfoBean);
            // 过滤掉报告期间与抵消记录报告期间不一致的数据
            indexList.removeIf(rd -> !Objects.equals(rd.getReportPeriodId(), offsetData.getReportPeriodId()));

            // Rows of every ancestor subject are collected as well, so summary subject rows
            // receive the same offset as the record's own subject row.
            List<ReportData> findList = this.upperFind(dataIndex, dimensionInfoBean, offsetData);
            findList.removeIf(rd -> !Objects.equals(rd.getReportPeriodId(), offsetData.getReportPeriodId()));
            if (!CollectionUtils.isEmpty(indexList)) {
                findList.addAll(indexList);
            }

            findList.forEach(item -> {
                AmountUnit amountUnit = item.getAmountUnit();
                // The offset amount is converted from the cancel row's unit into the report row's
                // unit. Every row found is reduced in its own unit.
                BigDecimal offsetAmt = AmountCurrencyRateHelper.convertAmt(innerCancelInfo.getOffsetAmt(),
                        AmountUnit.convert(innerCancelInfo.getAmountUnit()),
                        AmountUnit.convert(amountUnit));
                // 计划数据计算
                BigDecimal planAmt = CommonUtils.getValueIfNull(item.getPlanAmt());
                // The plan amount is reduced by the full offset with no floor, so it may become
                // negative.
                planAmt = planAmt.subtract(offsetAmt);
                // 实际数据计算
                BigDecimal actAmt = CommonUtils.getValueIfNull(item.getActAmt());
                actAmt = actAmt.subtract(offsetAmt);
                // A shortfall in the actual amount is taken from the locked amount. Example:
                // actual 30 and offset 50 give -20; a lock of 15 becomes -5, which is clamped to
                // 0, and the actual is set to 0.
                if (NumberUtils.lessThan(actAmt, BigDecimal.ZERO)) {
                    BigDecimal lockAmt = CommonUtils.getValueIfNull(item.getLockAmt());
                    lockAmt = lockAmt.add(actAmt);
                    if (NumberUtils.lessThan(lockAmt, BigDecimal.ZERO)) {
                        lockAmt = BigDecimal.ZERO;
                    }
                    actAmt = BigDecimal.ZERO;
                    item.setLockAmt(lockAmt);
                }
                item.setActAmt(actAmt);
                item.setPlanAmt(planAmt);
            });
        }
    }

    /**
     * Expects the record to contain at least one SUBJECTS dimension; get(0) throws if it has none.
     * Only the first subject dimension is used.
     */
    private List<ReportData> upperFind(QueryIndexInfo<Object, ReportData> dataIndex,
                                       DimensionInfoBean dimensionInfoBean,
                                       InternalOffsetQResult offsetData) {
        List<ReportData> findResultList = new ArrayList<>(16);
        // 获取当前维度组合
        List<TemplateDim> dimList = offsetData.getDimList();
        List<Object> dimValList = offsetData.getDimValList();
        List<TemplateDim> subjectTemplateDim = dimList.stream().filter(item -> DimensionType.SUBJECTS == item.getDimType()).collect(Collectors.toList());
        // 获取科目成员维度值
        TemplateDim templateDim = subjectTemplateDim.get(0);
        // indexOf finds the subject dimension's position, so its value can be read from the value
        // list at the same index.
        int subjectIndex = dimList.indexOf(templateDim);
        Object subjectMemberId = dimValList.get(subjectIndex);
        // 获取科目维度
        Dimension subjectDim = system.getMainDimensionByDimensionId(templateDim.getDimensionId());
        // 通过科目成员向上查找关联科目
        this.findBySubjectMember(dataIndex, dimensionInfoBean, subjectDim, (Long) subjectMemberId, findResultList);
        return findResultList;
    }

    /**
     * Walks up the subject's parent chain. At each level it replaces the subject value in the bean
     * with the parent's id and collects the rows found. Example: with C under B under A, starting
     * at C it looks up B, then A, and stops because A has no parent.
     */
    private void findBySubjectMember(QueryIndexInfo<Object, ReportData> dataIndex,
                                     DimensionInfoBean dimensionInfoBean,
                                     Dimension subjectDim,
                                     Long subjectMemberId, List<ReportData> findResultList) {
        // The cast assumes every member of the subject dimension is an AccountMember.
        AccountMember accountMember = (AccountMember) subjectDim.getDimMemberById(subjectMemberId);
        DimMember parent = accountMember.getParent();
        if (Objects.isNull(parent)) {
            return;
        }
        AccountMember associateAccount = (AccountMember) parent;
        // 将当前科目成员替换为关联科目成员
        DimensionInfoHelper.replaceDimValue(dimensionInfoBean, subjectDim.getId(), associateAccount.getId());

        List<ReportData> resultList = dataIndex.findList(dimensionInfoBean);
        if (!CollectionUtils.isEmpty(resultList)) {
            findResultList.addAll(resultList);
        }
        // 递归实现向上查找
        this.findBySubjectMember(dataIndex, dimensionInfoBean, subjectDim, associateAccount.getId(), findResultList);
    }

    /**
     * 转换期间成员id
     * <p>
     * 说明：用于在未开启明细期间时，将关联抵消记录的期间成员id，转换为非最细期间类型的父期间.
     * </p>
     *
     * @param periodMemberId 期间成员id
     * @return 期间成员id
     */
    private Long transferInnerCancelInfoPeriodMemberId(Long periodMemberId) {
        // With detail periods on, period ids are used as they stand and the maps are not read.
        if (header.isContainDetailReportType()) {
            return periodMemberId;
        }
        // The id must be in periodMemberMap, and its period type must be in reportPeriodTypeMap; a
        // missing entry causes a NullPointerException in the next step.
        PeriodMember periodMember = periodMemberMap.get(periodMemberId);
        ReportPeriodType reportPeriodType = reportPeriodTypeMap.get(periodMember.getPeriodTypeId());
        // Only a leaf member whose report period type declares a detail period type is raised. It
        // goes up one level to its direct parent and is not walked further.
        if (Objects.nonNull(reportPeriodType.getDetailPeriodType()) && periodMember.isLeaf()) {
            return periodMember.getParentId();
        }
        return periodMemberId;
    }

    /**
     * The system and period dimension are reloaded through the repositories rather than taken from
     * this.system, so the maps reflect the stored period members and report types.
     */
    private void initPeriodMemberMap() {
        Dimension periodDim = this.system.getMainDimensionByDimType(DimensionType.PERIOD);
        DynamicObject dynamicObject = this.iBodySystemRepository.loadBodySystem(system.getId());
        Dimension dbPeriodDim = this.iDimensionRepository.loadDimension(periodDim.getId(), DimensionType.PERIOD);
        List<Dimension> dimList = new ArrayList<>(1);
        dimList.add(dbPeriodDim);
        FundPlanSystem dbSystem = DimensionPOConverter.convertToSystem(dynamicObject, dimList);
        // The map is keyed by report period id, and duplicate ids keep the first entry instead of
        // throwing.
        this.reportPeriodTypeMap = dbSystem.getReportTypeList().stream().collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity(), (a, b) -> a));
        // Holds every period member of the loaded period dimension by id, and duplicate ids keep
        // the first member.
        this.periodMemberMap = dbPeriodDim.getAllDimMemberList(PeriodMember.class).stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
    }
}
