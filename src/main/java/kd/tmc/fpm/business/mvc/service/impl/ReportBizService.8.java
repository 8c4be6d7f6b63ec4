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
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.tmc.fpm.extpoint.IReportBizSDKService;
import kd.sdk.tmc.fpm.param.BaseDataParam;
import kd.sdk.tmc.fpm.param.ReportMergeSmartValParam;
import kd.sdk.tmc.fpm.param.ReportMergeSmartValResult;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy.DimMemberMappingStrategy;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

public class ReportBizService implements IReportBizService {
    private static Log logger = LogFactory.getLog(ReportBizService.class);
    /**
     * Repository obtained from the service factory when the instance is created; here it only
     * loads the approved-amount record of a summary record.
     */
    private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    /**
     * Persists the task record that asyncUpdateUnCompleteApprovedRecordIfNeed builds before the
     * record is published over MQ.
     */
    private TaskHandleService taskHandleService;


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


}
