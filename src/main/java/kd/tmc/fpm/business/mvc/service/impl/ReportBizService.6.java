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
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.dto.BizBillInReportDTO;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ReportBizService implements IReportBizService {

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

}
