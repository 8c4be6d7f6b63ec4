/*
 * Computes and reads internal offsets. For a summary plan record of summary org S, the enabled
 * internal offset rules of the system (purpose INNER_CANCEL, applying to the record's report type
 * and to S) are applied to the report data, in the rule's currencies, of the audited plan reports of
 * every org below S in the period:
 * for each subject config, the rows of inflow subjects are compared with the rows of outflow
 * subjects of the same period and currency through the rule's accurate match scheme (without a
 * scheme the whole period and currency slice is one group). A matched group cancels the smaller
 * of its two sides' plan amounts, spread over the rows of each side in order, and each offset row is stored as an inner cancel record carrying S and the amount (unit
 * ONE). A new calculation replaces the record's earlier offsets.
 */
package kd.tmc.fpm.business.mvc.service.interior.offset.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.compare.CompareEngine;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.interior.offset.InnerCancelInfo;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQResult;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQueryParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.interior.offset.IInternalOffsetService;
import kd.tmc.fpm.business.service.interior.offset.service.compare.provider.impl.InternalOffsetCompareDataProvider;
import kd.tmc.fpm.business.service.interior.offset.service.compare.strategy.InternalOffsetCompareStrategy;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * calculateInternalOffset deletes the record's stored offsets, computes new ones through
 * offsetBySubjectConfig, saves them and rereads them through loadInternalOffsetData. Both readers
 * rebuild results with toResults, so a caller sees stored rows grouped per report data row
 * whichever method it calls.
 */
public class InternalOffsetServiceImpl implements IInternalOffsetService {

    private static final Log logger = LogFactory.getLog(InternalOffsetServiceImpl.class);

    /**
     * Each stored row ties one report data row to one sum plan record. The same data row may have
     * several stored rows, which toResults folds into one result.
     */
    public static final String ENTITY = "fpm_innercancelrecord";

    private static final String RULE_ENTITY = "fpm_internalcancelrule";

    /**
     * These are the columns loaded for both readers. toResults reads dimids, dimvals, reportid,
     * reportperiodid, sumorgid, offsetamt and amountunit from them by name, so each must stay
     * listed.
     */
    private static final String FIELDS = "id,sumplanrecordid,systemid,cancelruleid,reportid,reportperiodid,reportdataid,dimids,dimvals,sumorgid,offsetamt,amountunit";

    @Override
    public FpmOperateResult<List<InternalOffsetQResult>> queryInternalOffsetData(InternalOffsetQueryParam param) {
        FpmAssertUtil.isNotNull(param, "param is null");
        // The id comes from the param first and from its system object otherwise. The system
        // object is loaded from the repository only when the param lacks it.
        Long systemId = param.getSystemId() != null ? param.getSystemId() : param.getSystem().getId();
        FundPlanSystem system = param.getSystem() != null ? param.getSystem() : dimRepo().loadSystem(systemId);
        // Loads every offset record of the system, across all sum plan records, before any
        // dimension filtering.
        List<InternalOffsetQResult> results = toResults(TmcDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("systemid", "=", systemId)}), system);
        // A missing id list or value list becomes empty, which leaves every result in.
        List<ReportDataQParam.DimBaseInfo> dims = CommonUtils.getOrDefault(param.getDimIdList(), new ArrayList<>(0));
        List<List<Object>> dimVals = CommonUtils.getOrDefault(param.getDimValList(), new ArrayList<>(0));
        // Pair i of dims and dimVals checks a result only if that result stores the dimension id,
        // so a dimension the result lacks never excludes it. Pairs past the shorter list are
        // ignored: with dims [A, B] and one value list, only A is checked.
        List<InternalOffsetQResult> matched = results.stream().filter(r -> {
            for (int i = 0; i < dims.size() && i < dimVals.size(); i++) {
                int idx = r.getDimIdList().indexOf(dims.get(i).getId());
                // A result whose value at that dimension is null is dropped, since containsVal
                // returns false for null.
                if (idx >= 0 && !containsVal(dimVals.get(i), r.getDimValList().get(idx))) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
        return FpmOperateResult.success(matched);
    }

    @Override
    public List<InternalOffsetQResult> loadInternalOffsetData(Long sumPlanRecordId, FundPlanSystem system) {
        // Reads only the records of one sum plan record; an id with no records gives an empty
        // list.
        return toResults(TmcDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("sumplanrecordid", "=", sumPlanRecordId)}), system);
    }

    @Override
    public FpmOperateResult<List<InternalOffsetQResult>> calculateInternalOffset(SumPlanRecord sumPlanRecord, FundPlanSystem system) {
        FpmAssertUtil.isNotNull(sumPlanRecord, "sum plan record is null");
        // Deletion comes first, so a run that finds no rules or no rows still leaves the record
        // with no offsets.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("sumplanrecordid", "=", sumPlanRecord.getId())});
        // The record's report period type id is the value matched against each rule's report type
        // list.
        Long reportTypeId = sumPlanRecord.getReportPeriodTypeId();
        // Rules come from the cache filtered by purpose, system and enable flag. An empty report
        // type list or org list on a rule makes it apply to every report type or org.
        List<InnerTradeRule> rules = ConverterUtils.convertFromCache(InnerTradeRule.class, new QFilter[]{
                new QFilter("purpose", "=", InternalCancelRulePurposeEnum.INNER_CANCEL.getNumber())
                        .and("bodysys", "=", system.getId()).and("enable", "=", "1")}, RULE_ENTITY)
                .stream()
                .filter(rule -> EmptyUtil.isEmpty(rule.getReportTypeIdList()) || rule.getReportTypeIdList().contains(reportTypeId))
                .filter(rule -> EmptyUtil.isEmpty(rule.getOrgIdList()) || rule.getOrgIdList().contains(sumPlanRecord.getOrgId()))
                .collect(Collectors.toList());
        List<ReportDataQueryResult> rows = loadSubOrgReportData(sumPlanRecord);
        // Returns an empty success directly, without the reload at the end.
        if (rules.isEmpty() || rows.isEmpty()) {
            logger.info("内部抵消-{}：规则{}条，数据{}条", sumPlanRecord.getId(), rules.size(), rows.size());
            return FpmOperateResult.success(new ArrayList<>(0));
        }
        // 报表数据id -> 抵消金额（元）、抵消规则
        Map<Long, BigDecimal> offsetAmtMap = new LinkedHashMap<>(16);
        // offsetAmtMap keeps the order in which rows were first offset, and records are built in
        // that order. offsetRuleMap keeps the first rule that offset a row, because putIfAbsent
        // ignores later rules.
        Map<Long, Long> offsetRuleMap = new HashMap<>(16);
        for (InnerTradeRule rule : rules) {
            // A rule without currencies takes every row. Otherwise a row is kept only when its
            // currency dimension value is in the rule's list.
            List<ReportDataQueryResult> ruleRows = rows.stream().filter(r -> EmptyUtil.isEmpty(rule.getApplyCurrencyList()) || rule.getApplyCurrencyList()
                    .contains(DimensionInfoHelper.getMainDimVal(r.getDimList(), r.getDimValList(), DimensionType.CURRENCY))).collect(Collectors.toList());
            for (InnerTradeRuleSubjectConfig subjectConfig : CommonUtils.getOrDefault(rule.getSubjectConfigList(), new ArrayList<InnerTradeRuleSubjectConfig>(0))) {
                // offsetAmtMap is only read inside the call, so each subject config offsets only
                // what earlier configs and rules left. Its result is merged only after the config
                // has finished.
                Map<Long, BigDecimal> configOffset = offsetBySubjectConfig(subjectConfig, ruleRows, system, offsetAmtMap);
                configOffset.forEach((dataId, amt) -> {
                    offsetAmtMap.merge(dataId, amt, BigDecimal::add);
                    offsetRuleMap.putIfAbsent(dataId, rule.getId());
                });
            }
        }
        // Every row here has a non-null id, since loadSubOrgReportData drops rows without one. A
        // duplicate id keeps the first row.
        Map<Long, ReportDataQueryResult> rowMap = rows.stream().collect(Collectors.toMap(ReportDataQueryResult::getId, Function.identity(), (a, b) -> a));
        List<DynamicObject> records = new ArrayList<>(offsetAmtMap.size());
        offsetAmtMap.forEach((dataId, amt) -> {
            // Zero totals are skipped so no empty offset row is stored.
            if (amt.signum() == 0) {
                return;
            }
            // Every key came from rows, so this lookup finds a row.
            ReportDataQueryResult row = rowMap.get(dataId);
            DynamicObject dy = TmcDataServiceHelper.newDynamicObject(ENTITY);
            dy.set("sumplanrecordid", sumPlanRecord.getId());
            dy.set("systemid", system.getId());
            dy.set("cancelruleid", offsetRuleMap.get(dataId));
            dy.set("reportid", row.getReportId());
            dy.set("reportperiodid", row.getReportPeriodId());
            dy.set("reportdataid", dataId);
            // Dimension ids and values are stored as two JSON lists in the same order. toResults
            // and the query filter rely on index i of one matching index i of the other.
            dy.set("dimids", SerializationUtils.toJsonString(row.getDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList())));
            dy.set("dimvals", SerializationUtils.toJsonString(row.getDimValList()));
            dy.set("sumorgid", sumPlanRecord.getOrgId());
            dy.set("offsetamt", amt);
            // The unit is ONE because every amount was converted to yuan by toYuan before
            // allocation.
            dy.set("amountunit", AmountUnit.ONE.getNumber());
            records.add(dy);
        });
        if (!records.isEmpty()) {
            TmcDataServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        logger.info("内部抵消-{}：抵消数据{}条", sumPlanRecord.getId(), records.size());
        // The reload returns what was saved, grouped per report data row as the query methods
        // return it.
        return FpmOperateResult.success(loadInternalOffsetData(sumPlanRecord.getId(), system));
    }

    /**
     * 一个科目配置的抵消：同期间同币种下，流入科目数据与流出科目数据按匹配方案比对，匹配组两边各抵消较小一方的金额
     */
    private Map<Long, BigDecimal> offsetBySubjectConfig(InnerTradeRuleSubjectConfig subjectConfig, List<ReportDataQueryResult> rows,
                                                        FundPlanSystem system, Map<Long, BigDecimal> offsetAmtMap) {
        // Holds only this config's offsets. offsetGroup and allocate write here and never into
        // offsetAmtMap.
        Map<Long, BigDecimal> result = new HashMap<>(16);
        // A null subject set becomes empty, which yields no slices and an empty result.
        Set<Long> inSubjects = CommonUtils.getOrDefault(subjectConfig.getInSubjectIdSet(), Collections.<Long>emptySet());
        Set<Long> outSubjects = CommonUtils.getOrDefault(subjectConfig.getOutSubjectIdSet(), Collections.<Long>emptySet());
        // A row whose subject is in both sets lands in both slice maps. remainOf still caps what
        // that row can give up at its plan amount.
        Map<List<Object>, List<ReportDataQueryResult>> inSlices = slice(rows, inSubjects);
        Map<List<Object>, List<ReportDataQueryResult>> outSlices = slice(rows, outSubjects);
        // 无匹配方案（非精确匹配）时同期间同币种的流入、流出数据整体抵消
        if (subjectConfig.getScheme() == null) {
            // Each inflow slice pairs with the outflow slice that has the same period and currency
            // key. Rows of the same org are not filtered out in this branch.
            for (Map.Entry<List<Object>, List<ReportDataQueryResult>> entry : inSlices.entrySet()) {
                List<ReportDataQueryResult> outRows = outSlices.get(entry.getKey());
                if (EmptyUtil.isNoEmpty(outRows)) {
                    offsetGroup(entry.getValue(), outRows, offsetAmtMap, result);
                }
            }
            return result;
        }
        InternalOffsetCompareDataProvider provider = new InternalOffsetCompareDataProvider(system, subjectConfig.getScheme());
        List<List<CompareRule>> ruleList = provider.getRule(subjectConfig.getScheme());
        // A scheme that yields no rules offsets nothing for this config, unlike a config with no
        // scheme.
        if (EmptyUtil.isEmpty(ruleList)) {
            return result;
        }
        // Null rule lists are dropped, and each remaining list becomes one rule group for the
        // strategy.
        List<CompareRuleGroup> ruleGroups = ruleList.stream().filter(Objects::nonNull).map(CompareRuleGroup::new).collect(Collectors.toList());
        for (Map.Entry<List<Object>, List<ReportDataQueryResult>> entry : inSlices.entrySet()) {
            List<ReportDataQueryResult> inRows = entry.getValue();
            List<ReportDataQueryResult> outRows = outSlices.get(entry.getKey());
            if (EmptyUtil.isEmpty(outRows)) {
                continue;
            }
            // The compare result returns ids, so these maps turn them back into rows of this
            // slice. A duplicate id keeps the first row.
            Map<Long, ReportDataQueryResult> inMap = inRows.stream().collect(Collectors.toMap(ReportDataQueryResult::getId, Function.identity(), (a, b) -> a));
            Map<Long, ReportDataQueryResult> outMap = outRows.stream().collect(Collectors.toMap(ReportDataQueryResult::getId, Function.identity(), (a, b) -> a));
            // The engine sees only one slice's inflow and outflow rows, so matches never cross
            // period or currency.
            CompareEngine engine = new CompareEngine(provider.buildCompareDataMap(inRows), provider.buildCompareDataMap(outRows));
            for (CompareResult compareResult : engine.compare(new InternalOffsetCompareStrategy(ruleGroups))) {
                List<ReportDataQueryResult> src = pick(compareResult.getSrcIdSet(), inMap);
                List<ReportDataQueryResult> tar = pick(compareResult.getTarIdSet(), outMap);
                // 同一组织内部的数据不抵消
                Set<Object> srcOrgs = src.stream().map(this::orgOf).collect(Collectors.toSet());
                // Only the target side is filtered, against the org set of the whole source side,
                // with orgs taken from orgOf.
                tar = tar.stream().filter(r -> !srcOrgs.contains(orgOf(r))).collect(Collectors.toList());
                // A group left with an empty side offsets nothing.
                if (!src.isEmpty() && !tar.isEmpty()) {
                    offsetGroup(src, tar, offsetAmtMap, result);
                }
            }
        }
        return result;
    }

    /** 两边各抵消两边未抵消金额中较小的金额 */
    private void offsetGroup(List<ReportDataQueryResult> src, List<ReportDataQueryResult> tar,
                             Map<Long, BigDecimal> offsetAmtMap, Map<Long, BigDecimal> result) {
        // Each side's remain already subtracts earlier offsets and this config's earlier groups.
        // Example: source rows with 100 and 50 left against a target row with 80 give 80. The
        // source then gives 80 from its first row and 0 from its second, and the target gives 80.
        // A later group sees 20 and 50 left on the source.
        BigDecimal matched = remain(src, offsetAmtMap, result).min(remain(tar, offsetAmtMap, result));
        // A value of zero means one side has nothing left.
        if (matched.signum() > 0) {
            allocate(src, matched, offsetAmtMap, result);
            allocate(tar, matched, offsetAmtMap, result);
        }
    }

    /** 按（期间、币种）分组指定科目的数据 */
    private Map<List<Object>, List<ReportDataQueryResult>> slice(List<ReportDataQueryResult> rows, Set<Long> subjects) {
        // Insertion order keeps the slices in the order their first row appears in rows.
        Map<List<Object>, List<ReportDataQueryResult>> slices = new LinkedHashMap<>(8);
        for (ReportDataQueryResult row : rows) {
            Object subject = DimensionInfoHelper.getMainDimVal(row.getDimList(), row.getDimValList(), DimensionType.SUBJECTS);
            // Rows whose subject value is not a Number, including null, are never sliced.
            if (!(subject instanceof Number) || !subjects.contains(((Number) subject).longValue())) {
                continue;
            }
            // The key is the list [period value, currency value] and compares by element equality.
            // A missing value stays null in the key, so rows that lack the same dimension share a
            // slice.
            List<Object> key = Arrays.asList(
                    DimensionInfoHelper.getMainDimVal(row.getDimList(), row.getDimValList(), DimensionType.PERIOD),
                    DimensionInfoHelper.getMainDimVal(row.getDimList(), row.getDimValList(), DimensionType.CURRENCY));
            slices.computeIfAbsent(key, k -> new ArrayList<>(8)).add(row);
        }
        return slices;
    }

    private List<ReportDataQueryResult> pick(Set<Object> ids, Map<Long, ReportDataQueryResult> rowMap) {
        // A null id set gives an empty list.
        List<ReportDataQueryResult> picked = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            // Each id goes through its string form to a Long, so a non-numeric id throws
            // NumberFormatException. Ids that are not in the map are dropped.
            ids.stream().map(id -> rowMap.get(Long.valueOf(String.valueOf(id)))).filter(Objects::nonNull).forEach(picked::add);
        }
        return picked;
    }

    private Object orgOf(ReportDataQueryResult row) {
        // Falls back to the report's org id when the row has no org dimension value.
        Object org = DimensionInfoHelper.getMainDimVal(row.getDimList(), row.getDimValList(), DimensionType.ORG);
        return org != null ? org : row.getReportOrgId();
    }

    /** 数据尚未抵消的计划金额合计（元） */
    private BigDecimal remain(List<ReportDataQueryResult> rows, Map<Long, BigDecimal> done, Map<Long, BigDecimal> current) {
        // Sums remainOf over the rows; an empty list gives ZERO.
        return rows.stream().map(r -> remainOf(r, done, current)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private BigDecimal remainOf(ReportDataQueryResult row, Map<Long, BigDecimal> done, Map<Long, BigDecimal> current) {
        // This is the plan amount in yuan minus earlier offsets minus this config's offsets,
        // floored at zero. A plan of 100 with 30 done and 50 current leaves 20; with 80 done it
        // would be -30, which gives 0.
        BigDecimal amt = toYuan(row).subtract(done.getOrDefault(row.getId(), BigDecimal.ZERO))
                .subtract(current.getOrDefault(row.getId(), BigDecimal.ZERO));
        return amt.signum() > 0 ? amt : BigDecimal.ZERO;
    }

    private void allocate(List<ReportDataQueryResult> rows, BigDecimal amount, Map<Long, BigDecimal> done, Map<Long, BigDecimal> current) {
        // Rows take in list order, each up to its remainder, until the amount is used: 50 over
        // rows with 30 and 70 left takes 30 then 20. offsetGroup passes at most each side's total
        // remain, so the whole amount is placed.
        BigDecimal left = amount;
        for (ReportDataQueryResult row : rows) {
            if (left.signum() <= 0) {
                break;
            }
            BigDecimal take = remainOf(row, done, current).min(left);
            if (take.signum() > 0) {
                current.merge(row.getId(), take, BigDecimal::add);
                left = left.subtract(take);
            }
        }
    }

    private BigDecimal toYuan(ReportDataQueryResult row) {
        // Converts the plan amount from the row's own unit to unit ONE, so rows stored in
        // different units add up.
        return AmountCurrencyRateHelper.convertAmt(CommonUtils.getValueIfNull(row.getPlanAmt()),
                AmountUnit.convert(row.getAmountUnit()), AmountUnitEnum.ONE);
    }

    /** 汇总组织下所有下级组织本期已审核的计划编制表数据 */
    private List<ReportDataQueryResult> loadSubOrgReportData(SumPlanRecord sumPlanRecord) {
        // The config is looked up by the record's system and report period type. Without the
        // config or its entries, nothing is loaded.
        SumPlanParamConfig config = sumPlanRepo().loadSumConfigBySystem(sumPlanRecord.getSystemId(), sumPlanRecord.getReportPeriodTypeId());
        if (config == null || EmptyUtil.isEmpty(config.getConfigInfoList())) {
            return new ArrayList<>(0);
        }
        // Collects all children of the config entries whose org member is the record's org,
        // without duplicates, as the report orgs to read.
        List<Long> subOrgIds = config.getConfigInfoList().stream()
                .filter(info -> Objects.equals(info.getOrgMemberId(), sumPlanRecord.getOrgId()))
                .map(SumPlanParamConfigInfo::getAllChildren).filter(Objects::nonNull).flatMap(List::stream)
                .map(SumPlanParamConfigInfo::getOrgMemberId).distinct().collect(Collectors.toList());
        if (subOrgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Only audited reports of plan type REPORTPLAN for those orgs in the record's period are
        // read.
        ReportQDTO qdto = new ReportQDTO();
        qdto.setBodySysId(sumPlanRecord.getSystemId());
        qdto.setReportPeriodId(sumPlanRecord.getReportPeriodId());
        qdto.setReportOrgIdList(subOrgIds);
        qdto.setReportPlanType(ReportPlanType.REPORTPLAN);
        qdto.setProcessStatus(ReportProcessStatus.AUDIT);
        // The empty consumer adds no extra loading; only the report ids are used.
        List<Long> reportIds = reportRepo().loadSimpleReport(qdto, t -> { }).stream().map(Report::getId).collect(Collectors.toList());
        if (reportIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setReportIdS(reportIds);
        queryObject.setNeedSourceIdEntry(false);
        // Rows without an id and auxiliary info rows are dropped, so every row can serve as a map
        // key by its id.
        return reportDataQueryService().queryReportData(queryObject).stream()
                .filter(r -> r.getId() != null && !r.isAuxiliaryInfo()).collect(Collectors.toList());
    }

    /** 抵消记录按报表数据合并为查询结果，一个汇总组织一条抵消信息 */
    private List<InternalOffsetQResult> toResults(DynamicObject[] dys, FundPlanSystem system) {
        // Maps each dimension id to the system's dimension, which gives each TemplateDim its type.
        // A duplicate id keeps the first.
        Map<Long, Dimension> dimMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        Map<Long, InternalOffsetQResult> results = new LinkedHashMap<>(16);
        for (DynamicObject dy : dys) {
            // Records of the same report data row fold into one result. The first record fills the
            // report, period and dimensions, and each record adds one InnerCancelInfo.
            long dataId = dy.getLong("reportdataid");
            InternalOffsetQResult result = results.get(dataId);
            if (result == null) {
                result = new InternalOffsetQResult();
                result.setId(dataId);
                result.setReportId(dy.getLong("reportid"));
                result.setReportPeriodId(dy.getLong("reportperiodid"));
                List<Long> dimIds = SerializationUtils.fromJsonStringToList(dy.getString("dimids"), Long.class);
                // JSON numbers may come back as any Number type. All of them except BigDecimal
                // become Long, so they compare with long member ids.
                List<Object> dimVals = SerializationUtils.fromJsonStringToList(dy.getString("dimvals"), Object.class).stream()
                        .map(v -> v instanceof Number && !(v instanceof BigDecimal) ? (Object) ((Number) v).longValue() : v)
                        .collect(Collectors.toList());
                result.setDimIdList(dimIds);
                result.setDimValList(dimVals);
                // A dimension id that is not in the system gives a TemplateDim without a type.
                result.setDimList(dimIds.stream().map(id -> toTemplateDim(id, dimMap.get(id))).collect(Collectors.toList()));
                result.setInnerCancelInfoList(new ArrayList<>(2));
                results.put(dataId, result);
            }
            InnerCancelInfo info = new InnerCancelInfo();
            info.setSumOrgMemberId(dy.getLong("sumorgid"));
            info.setOffsetAmt(dy.getBigDecimal("offsetamt"));
            info.setAmountUnit(AmountUnit.getByNumber(dy.getString("amountunit")));
            result.getInnerCancelInfoList().add(info);
        }
        // Results keep the order in which each data row first appears.
        return new ArrayList<>(results.values());
    }

    private TemplateDim toTemplateDim(Long dimId, Dimension dimension) {
        TemplateDim templateDim = new TemplateDim();
        templateDim.setDimensionId(dimId);
        if (dimension != null) {
            templateDim.setDimType(dimension.getDimType());
        }
        // Visible is set to true for every rebuilt dimension.
        templateDim.setVisible(true);
        return templateDim;
    }

    private static boolean containsVal(List<Object> values, Object value) {
        // Null on either side counts as no match.
        if (values == null || value == null) {
            return false;
        }
        // Numbers also match by long value, so Integer 5 matches Long 5, and 5.7 matches 5 because
        // longValue truncates.
        return values.stream().anyMatch(v -> Objects.equals(v, value)
                || (v instanceof Number && value instanceof Number && ((Number) v).longValue() == ((Number) value).longValue()));
    }

    /**
     * Each repository and service is looked up from FpmServiceFactory at every call rather than
     * held in a field.
     */
    private IDimensionRepository dimRepo() {
        return FpmServiceFactory.getBizService(IDimensionRepository.class);
    }

    private IReportRepository reportRepo() {
        return FpmServiceFactory.getBizService(IReportRepository.class);
    }

    private ISumPlanRepository sumPlanRepo() {
        return FpmServiceFactory.getBizService(ISumPlanRepository.class);
    }

    private IReportDataQueryService reportDataQueryService() {
        return FpmServiceFactory.getBizService(IReportDataQueryService.class);
    }
}
