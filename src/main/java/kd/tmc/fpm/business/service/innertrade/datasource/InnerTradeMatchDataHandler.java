/*
 * Builds inner-trade pool match records for one main report by comparing the current company's
 * trade data with data filled in by related organisations under one inner-trade rule. process
 * walks every subject config, currency and period and calls matchData twice, once per flow
 * direction. matchData filters both sides down to that slice, then either compares them through
 * CompareEngine and turns each result into a paired record, or falls back to one-sided records
 * when a side is empty. Rows that no compare result consumed also become one-sided records. The
 * lookup maps built in the constructor are only read afterwards and are shared by all these steps.
 */
package kd.tmc.fpm.business.service.innertrade.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.compare.CompareEngine;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.ICompareStrategy;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTrade;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeMatchDataHandlerConstructDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.service.interior.offset.service.compare.strategy.InternalOffsetCompareStrategy;
import kd.tmc.fpm.business.utils.AmountUnitUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.enums.InnerTradeMatchStsEnum;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;
import kd.tmc.fpm.common.enums.MatchRelationEnum;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * 内部交易匹配数据处理器
 */
public class InnerTradeMatchDataHandler {

    // 匹配使用类型
    private InnerTradePoolUseTypeEnum matchUseType;
    // 内部交易规则
    private InnerTradeRule innerTradeRule;
    // 汇总合并最小树的 LCA 信息提供器
    private SummaryConfigMultiTreeLCAProvider lcaProvider;
    // 内部交易 rule 的比对数据提供器
    private InnerTradeCompareDataProvider compareDataProvider;
    // 组织成员
    private Map<Long, OrgMember> orgMemberMap;
    // 当前主报表
    private Report report;
    // 已提交的填报表，key 为填报表 id，值为填报表编号
    private Map<Long, String> submitReportId2NumberMap;
    // 已提交的填报表，key 为组织 id
    private Map<Long, List<Report>> submitReportOrgMap;
    // 另一个组织的待匹配单据
    private List<InnerTradeDTO> otherSideTradeDataList;
    // 另一个组织的待匹配单据 Map, key：reportDataId
    private Map<Long, InnerTradeDTO> otherSideReportData2TradeDataMap;
    // 当前组织的待匹配单据
    private List<InnerTradeDTO> ourSideTradeDataList;
    // 当前组织的待匹配单据 Map, key：reportDataId
    private Map<Long, InnerTradeDTO> ourSideReportData2TradeDataMap;

    /**
     * Copies the inputs and builds the lookup maps used later: trade DTOs by report data id for
     * each side, submitted report numbers by id, submitted reports grouped by company, and org
     * members by id. Every map is filled here and only read afterwards, so the handler is ready
     * for process as soon as it is constructed.
     */
    public InnerTradeMatchDataHandler(InnerTradeMatchDataHandlerConstructDTO constructDTO) {
        this.matchUseType = constructDTO.getMatchUseType();
        this.innerTradeRule = constructDTO.getInnerTradeRule();
        this.otherSideTradeDataList = constructDTO.getOtherSideTradeDataList();
        // The merge function keeps the first DTO when two share a reportDataId, so a duplicate id
        // never throws here; the later DTO is simply unreachable when batch ids are looked up.
        this.otherSideReportData2TradeDataMap = otherSideTradeDataList.stream().collect(Collectors.toMap(InnerTrade::getReportDataId, Function.identity(), (a, b) -> a));
        this.ourSideTradeDataList = constructDTO.getOurSideTradeDataList();
        this.ourSideReportData2TradeDataMap = ourSideTradeDataList.stream().collect(Collectors.toMap(InnerTrade::getReportDataId, Function.identity(), (a, b) -> a));
        this.report = constructDTO.getReport();
        // The map is sized to the number of submitted reports because each one adds exactly one
        // entry; reports with the same id overwrite each other, and the last number wins.
        this.submitReportId2NumberMap = new HashMap<>(constructDTO.getSubmitDetailReports().size());
        this.submitReportOrgMap = new HashMap<>(16);
        for (Report submitReport : constructDTO.getSubmitDetailReports()) {
            submitReportId2NumberMap.put(submitReport.getId(), submitReport.getNumber());
            // Reports are grouped by their first company member only, so a report is found later
            // only under that company's id; each list grows as more submitted reports share the
            // company.
            List<Report> curOrgReports = submitReportOrgMap.computeIfAbsent(submitReport.getCompanyMemberList().get(0).getId(), val -> new ArrayList<>(2));
            curOrgReports.add(submitReport);
        }
        this.lcaProvider = constructDTO.getLcaProvider();
        this.compareDataProvider = constructDTO.getCompareDataProvider();
        // Loads every member of the fund plan system's main ORG dimension, keyed by id, so
        // generateOtherSideOrgNotMatchData can resolve a related organisation from a field value
        // without querying again; duplicate ids keep the first member.
        this.orgMemberMap = constructDTO.getFundPlanSystem().getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList(OrgMember.class).stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
    }

    /**
     * Returns every match record for the given currencies and periods, for both flow directions
     * and all subject configs of the rule. The number of matchData calls is 2 × configs ×
     * currencies × periods; for example, 2 configs, 3 currencies and 12 periods give 144 calls.
     * Empty currency or period lists give an empty result.
     */
    public List<ReportInnerTradePoolMatchDataDTO> process(List<Long> currencyIds, List<Long> periodIds) {
        List<ReportInnerTradePoolMatchDataDTO> allMatchDataList = new ArrayList<>(10);
        List<InnerTradeRuleSubjectConfig> subjectConfigList = innerTradeRule.getSubjectConfigList();
        for (InnerTradeRuleSubjectConfig subjectConfig : subjectConfigList) {
            for (Long currencyId : currencyIds) {
                for (Long periodId : periodIds) {
                    // 正向匹配：当前组织流入科目对关联组织流出科目
                    List<ReportInnerTradePoolMatchDataDTO> forwardDirectMatchDataList = matchData(currencyId, periodId, subjectConfig, true);
                    // 反向匹配：当前组织流出科目对关联组织流入科目
                    List<ReportInnerTradePoolMatchDataDTO> positiveDirectMatchDataList = matchData(currencyId, periodId, subjectConfig, false);
                    // The forward-direction records are added before the reverse ones for each
                    // slice, so the output is ordered by config, then currency, then period, then
                    // direction.
                    allMatchDataList.addAll(forwardDirectMatchDataList);
                    allMatchDataList.addAll(positiveDirectMatchDataList);
                }
            }
        }
        return allMatchDataList;
    }

    /**
     * Produces the records for one subject config, currency, period and direction. forwardDirect
     * true pairs our inflow subjects with the related org's outflow subjects; false swaps them.
     * Our-side rows must belong to the report's first company, and other-side rows must belong to
     * any other company. Both sides must also match the period, currency and direction's subject
     * set.
     */
    private List<ReportInnerTradePoolMatchDataDTO> matchData(Long currencyId, Long periodId, InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        AccurateMatchScheme matchScheme = subjectConfig.getScheme();
        // 当前组织的匹配规则的科目，这里与方向有关
        Set<Long> ourSideSubjectIdSet = getOurSideSubjectIdSet(subjectConfig, forwardDirect);
        // 关联组织的匹配规则的科目，这里与方向有关
        Set<Long> otherSideSubjectIdSet = getOtherSideSubjectIdSet(subjectConfig, forwardDirect);
        // 当前组织数据
        List<ReportDataQueryResult> correspondenceOrgDataList = ourSideTradeDataList.stream()
                .map(InnerTradeDTO::getReportData)
                // 筛选公司
                .filter(rd -> Objects.equals(report.getCompanyMemberList().get(0).getId(), DimensionInfoHelper.getMainDimVal(rd.getDimList(), rd.getDimValList(), DimensionType.ORG)))
                // 筛选期间
                .filter(rd -> Objects.equals(periodId, DimensionInfoHelper.getMainDimVal(rd.getDimList(), rd.getDimValList(), DimensionType.PERIOD)))
                // 筛选币种
                .filter(rd -> Objects.equals(currencyId, DimensionInfoHelper.getMainDimVal(rd.getDimList(), rd.getDimValList(), DimensionType.CURRENCY)))
                // 筛选科目
                .filter(rd -> ourSideSubjectIdSet.contains(DimensionInfoHelper.getMainDimVal(rd.getDimList(), rd.getDimValList(), DimensionType.SUBJECTS)))
                .collect(Collectors.toList());
        // 关联组织数据
        List<ReportDataQueryResult> reportOrgDataList = otherSideTradeDataList.stream()
                .map(InnerTradeDTO::getReportData)
                // 公司不能是当前组织
                .filter(rd -> !Objects.equals(report.getCompanyMemberList().get(0).getId(), DimensionInfoHelper.getMainDimVal(rd.getDimList(), rd.getDimValList(), DimensionType.ORG)))
                // 筛选期间
                .filter(rd -> Objects.equals(periodId, DimensionInfoHelper.getMainDimVal(rd.getDimList(), rd.getDimValList(), DimensionType.PERIOD)))
                // 筛选币种
                .filter(rd -> Objects.equals(currencyId, DimensionInfoHelper.getMainDimVal(rd.getDimList(), rd.getDimValList(), DimensionType.CURRENCY)))
                // 筛选科目
                .filter(rd -> otherSideSubjectIdSet.contains(DimensionInfoHelper.getMainDimVal(rd.getDimList(), rd.getDimValList(), DimensionType.SUBJECTS)))
                .collect(Collectors.toList());
        // 如果关联组织和本组织均不存在数据，就不需要做匹配了，直接返回
        if (EmptyUtil.isEmpty(reportOrgDataList) && EmptyUtil.isEmpty(correspondenceOrgDataList)) {
            // Neither side has data in this slice, so no record, not even a one-sided one, is
            // produced.
            return new ArrayList<>(0);
        }
        // 关联组织为空，则根据本组织数据生成单边匹配数据
        if (EmptyUtil.isEmpty(reportOrgDataList)) {
            // Only the use type decides whether our data with no counterpart is reported; when it
            // says no, the slice yields nothing at all.
            if (matchUseType.verifyOtherSideOrgNotMatchData()) {
                // This call does not need to run the compare engine, because with no other-side
                // rows every our-side row is unmatched by definition.
                return generateOtherSideOrgNotMatchData(correspondenceOrgDataList, currencyId, periodId, subjectConfig, forwardDirect);
            } else {
                return new ArrayList<>(0);
            }
        } else if (EmptyUtil.isEmpty(correspondenceOrgDataList)) {
            // 本组织为空，则根据关联组织数据生成单边匹配数据
            return generateOurSideOrgNotMatchData(reportOrgDataList, currencyId, periodId, subjectConfig, forwardDirect);
        }
        // 构建比对数据
        // 先构建关联组织的比对数据
        List<Map<String, Object>> reportOrgDataMaps = compareDataProvider.buildCompareDataMap(reportOrgDataList, matchScheme);
        // 再构建当前组织数据的
        List<Map<String, Object>> correspondenceOrgDataMaps = compareDataProvider.buildCompareDataMap(correspondenceOrgDataList, matchScheme);
        // 构建规则
        List<List<CompareRule>> rules = compareDataProvider.getRule(matchScheme);
        // An empty or missing rule list stops the whole process call with a localized error, since
        // matching both sides without rules is impossible; slices handled before this point are
        // discarded with it.
        if (EmptyUtil.isEmpty(rules)) {
            throw new RuntimeException(ResManager.loadKDString("没有找到符合要求的匹配规则。", "AccurateMatchMode_0", "tmc-fpm-business"));
        }
        // Null rule lists are dropped and each remaining inner list becomes one CompareRuleGroup;
        // the strategy receives the groups in the order getRule returned them.
        List<CompareRuleGroup> ruleGroups = rules.stream()
                .filter(Objects::nonNull)
                .map(CompareRuleGroup::new)
                .collect(Collectors.toList());
        ICompareStrategy strategy = new InternalOffsetCompareStrategy(ruleGroups);
        // The other-side maps are passed first and our maps second. generateMatchData relies on
        // this order: it reads getSrcIdSet against the other-side rows and getTarIdSet against
        // ours.
        CompareEngine compareEngine = new CompareEngine(reportOrgDataMaps, correspondenceOrgDataMaps);
        // 得到比对结果
        List<CompareResult> compareResults = compareEngine.compare(strategy);
        // 根据比对结果生成匹配数据，并为双方未匹配上的数据生成单边匹配数据
        return generateMatchData(compareResults, reportOrgDataList, correspondenceOrgDataList, currencyId, periodId, subjectConfig, forwardDirect);
    }

    /**
     * Turns each compare result into one paired record, then builds one-sided records from the
     * rows that no result consumed. The related org becomes the "reportOrg" side and the current
     * company the "correspondenceOrg" side. Amounts are summed after conversion to the main report
     * template's unit. Each result must name at least one row on each side, because the first row
     * supplies the org, report and batch ids.
     */
    private List<ReportInnerTradePoolMatchDataDTO> generateMatchData(List<CompareResult> compareResults, List<ReportDataQueryResult> reportOrgDataList,
                                                                     List<ReportDataQueryResult> correspondenceOrgDataList, Long currencyId, Long periodId, InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        List<ReportInnerTradePoolMatchDataDTO> matchDataList = new ArrayList<>(compareResults.size());
        // 计算完成后对结果进行分析，得到匹配信息
        AmountUnit targetAmountUnit = report.getTemplate().getAmountUnit();
        // 存放所有已匹配成功的原数据 ID
        Set<Object> allMatchedReportOrgDataIdSet = new HashSet<>(compareResults.size());
        Set<Object> allMatchCorrespondenceOrgDataIdSet = new HashSet<>(compareResults.size());
        for (CompareResult compareResult : compareResults) {
            ReportInnerTradePoolMatchDataDTO matchDataDTO = new ReportInnerTradePoolMatchDataDTO();
            // 先根据币种期间等已知信息赋值
            matchDataDTO.setMatchRuleId(innerTradeRule.getId());
            matchDataDTO.setSubjectConfigId(subjectConfig.getId());
            matchDataDTO.setCurrencyId(currencyId);
            matchDataDTO.setPeriodId(periodId);
            // 处理关联组织数据
            List<ReportDataQueryResult> matchedReportOrgDatList = reportOrgDataList.stream()
                    .filter(data -> compareResult.getSrcIdSet().contains(data.getId()))
                    .collect(Collectors.toList());
            // Sums the matched other-side plan amounts after converting each to the template unit.
            // For example, two rows of 100 and 50 that are already in the target unit give 150. An
            // empty match list would give zero.
            BigDecimal reportOrgPlanAmt = matchedReportOrgDatList.stream()
                    .map(data -> AmountUnitUtils.convertAmt(data.getAmountUnit(), targetAmountUnit, data.getPlanAmt()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            List<Long> reportOrgDataIds = matchedReportOrgDatList.stream()
                    .map(ReportDataQueryResult::getId)
                    .collect(Collectors.toList());
            // The subject id is read from the row's dimension values and cast to Long, so the
            // SUBJECTS dimension value must be a Long; one entry is kept per row, duplicates
            // included.
            List<Long> reportOrgSubjectIds = matchedReportOrgDatList.stream()
                    .map(data -> DimensionInfoHelper.getMainDimVal(data.getDimList(), data.getDimValList(), DimensionType.SUBJECTS))
                    .map(o -> (Long) o)
                    .collect(Collectors.toList());
            matchDataDTO.setReportOrgDataIds(reportOrgDataIds);
            // The org, report id and report number all come from the first matched row. If matched
            // rows span several reports, only the first one's id and number are stored.
            matchDataDTO.setReportOrgId(matchedReportOrgDatList.get(0).getReportOrgId());
            matchDataDTO.setReportOrgPlanAmt(reportOrgPlanAmt);
            matchDataDTO.setReportOrgSubjectIds(reportOrgSubjectIds);
            // 根据方向规则赋值方向
            String reportOrgSubjectFlow = forwardDirect ? SubjectFlowType.OUTFLOW.getNumber() : SubjectFlowType.INFLOW.getNumber();
            matchDataDTO.setReportOrgSubjectFlow(reportOrgSubjectFlow);
            matchDataDTO.setReportOrgReportId(matchedReportOrgDatList.get(0).getReportId());
            // The number lookup returns null when the row's report is not among the submitted
            // detail reports passed to the constructor.
            matchDataDTO.setReportOrgReportNumber(submitReportId2NumberMap.get(matchedReportOrgDatList.get(0).getReportId()));
            allMatchedReportOrgDataIdSet.addAll(reportOrgDataIds);
            // 处理当前组织数据
            List<ReportDataQueryResult> matchedCorrespondenceOrgDataList = correspondenceOrgDataList.stream()
                    .filter(data -> compareResult.getTarIdSet().contains(data.getId()))
                    .collect(Collectors.toList());
            List<Long> matchedCorrespondenceOrgDataIds = matchedCorrespondenceOrgDataList.stream()
                    .map(ReportDataQueryResult::getId)
                    .collect(Collectors.toList());
            BigDecimal correspondenceOrgPlanAmt = matchedCorrespondenceOrgDataList.stream()
                    .map(data -> AmountUnitUtils.convertAmt(data.getAmountUnit(), targetAmountUnit, data.getPlanAmt()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            List<Long> correspondenceOrgSubjectIds = matchedCorrespondenceOrgDataList.stream()
                    .map(data -> DimensionInfoHelper.getMainDimVal(data.getDimList(), data.getDimValList(), DimensionType.SUBJECTS))
                    .map(o -> (Long) o)
                    .collect(Collectors.toList());
            matchDataDTO.setCorrespondenceOrgDataIds(matchedCorrespondenceOrgDataIds);
            matchDataDTO.setCorrespondenceOrgId(matchedCorrespondenceOrgDataList.get(0).getReportOrgId());
            matchDataDTO.setCorrespondenceOrgPlanAmt(correspondenceOrgPlanAmt);
            matchDataDTO.setCorrespondenceOrgSubjectIds(correspondenceOrgSubjectIds);
            // 根据方向规则赋值方向
            String correspondenceOrgSubjectFlow = forwardDirect ? SubjectFlowType.INFLOW.getNumber() : SubjectFlowType.OUTFLOW.getNumber();
            matchDataDTO.setCorrespondenceOrgSubjectFlow(correspondenceOrgSubjectFlow);
            allMatchCorrespondenceOrgDataIdSet.addAll(matchedCorrespondenceOrgDataIds);
            // When the use type ignores zero pairs and both summed amounts are zero, the record is
            // dropped; its ids stay in the matched sets, so they are not turned into one-sided
            // records either.
            if (ignoreZeroDiffAmtMatchData(matchUseType, matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt())) {
                continue;
            }
            // 求匹配双方的差异
            BigDecimal diffAmt = reportOrgPlanAmt.subtract(correspondenceOrgPlanAmt).abs();
            matchDataDTO.setDiffAmt(diffAmt);
            // 匹配的双方都有，所以直接根据差异赋值
            matchDataDTO.setMatchSts(getMatchSts(diffAmt, matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt()).getNumber());
            // 求当前组织和关联组织的最小父组织 ID
            matchDataDTO.setParentOrgId(lcaProvider.findLCA(matchDataDTO.getReportOrgId(), matchDataDTO.getCorrespondenceOrgId()));
            // The batch id is taken from the other-side trade DTO of the first matched row; the
            // lookup requires that row's id to be present in otherSideReportData2TradeDataMap.
            matchDataDTO.setBatchId(otherSideReportData2TradeDataMap.get(reportOrgDataIds.get(0)).getBatchId());

            matchDataList.add(matchDataDTO);
        }
        // Other-side rows that no compare result included become one-sided records whatever the
        // use type, unlike our unmatched rows below.
        List<ReportDataQueryResult> notMatchReportOrgDataList = reportOrgDataList.stream()
                // 所有已匹配成功的原数据 ID，筛选关联组织未匹配上的数据
                .filter(data -> !allMatchedReportOrgDataIdSet.contains(data.getId()))
                .collect(Collectors.toList());
        // 为关联组织未匹配上的数据生成单边匹配数据
        List<ReportInnerTradePoolMatchDataDTO> notMatchDataList = generateOurSideOrgNotMatchData(notMatchReportOrgDataList, currencyId, periodId, subjectConfig, forwardDirect);
        matchDataList.addAll(notMatchDataList);
        // Our leftover rows are reported only when the use type asks for other-side-missing
        // checks, the same condition used in matchData when the other side is empty.
        if (matchUseType.verifyOtherSideOrgNotMatchData()) {
            List<ReportDataQueryResult> notMatchCorrespondenceOrgDataList = correspondenceOrgDataList.stream()
                    // 所有已匹配成功的原数据 ID，筛选当前组织未匹配上的数据
                    .filter(data -> !allMatchCorrespondenceOrgDataIdSet.contains(data.getId()))
                    .collect(Collectors.toList());
            // 为当前组织未匹配上的数据生成单边匹配数据
            matchDataList.addAll(generateOtherSideOrgNotMatchData(notMatchCorrespondenceOrgDataList, currencyId, periodId, subjectConfig, forwardDirect));
        }
        return matchDataList;
    }

    /**
     * Creates one record per related org for other-side rows that have no counterpart on our side.
     * Our amount is zero, and our subject ids are the configured list rather than ids from actual
     * rows. Nothing is produced when the current report's template has none of our direction's
     * subjects, since such a report could not hold the matching data.
     */
    private List<ReportInnerTradePoolMatchDataDTO> generateOurSideOrgNotMatchData(List<ReportDataQueryResult> otherSideOrgDataList, Long currencyId, Long periodId, InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        Set<Long> ourSideSubjectIdSet = getOurSideSubjectIdSet(subjectConfig, forwardDirect);
        // 当前报表模板不包含这些科目，不生成
        if (!subjectExistTemplate(report.getTemplate(), ourSideSubjectIdSet)) {
            return new ArrayList<>(0);
        }
        // 按照关联组织进行分组
        Map<Long, List<ReportDataQueryResult>> orgId2OtherSideOrgDataMap = otherSideOrgDataList.stream()
                .collect(Collectors.groupingBy(ReportDataQueryResult::getReportOrgId));
        List<Long> ourSideSubjectIds = getOurSideSubjectIds(subjectConfig, forwardDirect);
        AmountUnit targetAmountUnit = report.getTemplate().getAmountUnit();
        List<ReportInnerTradePoolMatchDataDTO> noneMatchList = new ArrayList<>(orgId2OtherSideOrgDataMap.size());
        for (Map.Entry<Long, List<ReportDataQueryResult>> entry : orgId2OtherSideOrgDataMap.entrySet()) {
            Long curOtherSideOrgId = entry.getKey();
            List<ReportDataQueryResult> curOtherSideOrgDataList = entry.getValue();
            ReportInnerTradePoolMatchDataDTO matchDataDTO = new ReportInnerTradePoolMatchDataDTO();
            matchDataDTO.setMatchRuleId(innerTradeRule.getId());
            matchDataDTO.setSubjectConfigId(subjectConfig.getId());
            matchDataDTO.setCurrencyId(currencyId);
            matchDataDTO.setPeriodId(periodId);
            // 处理关联组织数据
            // 关联组织的所有数据 ID
            List<Long> curOtherSideOrgDataIds = curOtherSideOrgDataList.stream().map(ReportDataQueryResult::getId).collect(Collectors.toList());
            // 关联组织的总计划金额，根据选择的金额单位进行单位转换
            BigDecimal curOtherSideOrgPlanAmt = curOtherSideOrgDataList.stream()
                    .map(data -> AmountUnitUtils.convertAmt(data.getAmountUnit(), targetAmountUnit, data.getPlanAmt()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // 关联组织参与计算的科目
            List<Long> curOtherSideOrgSubjectIds = curOtherSideOrgDataList.stream()
                    .map(data -> DimensionInfoHelper.getMainDimVal(data.getDimList(), data.getDimValList(), DimensionType.SUBJECTS))
                    .map(o -> (Long) o)
                    .collect(Collectors.toList());
            matchDataDTO.setReportOrgDataIds(curOtherSideOrgDataIds);
            matchDataDTO.setReportOrgId(curOtherSideOrgId);
            matchDataDTO.setReportOrgPlanAmt(curOtherSideOrgPlanAmt);
            matchDataDTO.setReportOrgSubjectIds(curOtherSideOrgSubjectIds);
            // 根据方向规则赋值方向
            matchDataDTO.setReportOrgSubjectFlow(getOtherSideSubjectFlow(forwardDirect).getNumber());
            // The report id and number come from the group's first row, so for an org whose rows
            // span several reports only one report is referenced.
            matchDataDTO.setReportOrgReportId(curOtherSideOrgDataList.get(0).getReportId());
            matchDataDTO.setReportOrgReportNumber(submitReportId2NumberMap.get(curOtherSideOrgDataList.get(0).getReportId()));

            // 本组织没有数据，金额为 0
            matchDataDTO.setCorrespondenceOrgDataIds(new ArrayList<>(0));
            // Our side is always the main report's first company, with no data ids and a zero
            // amount.
            matchDataDTO.setCorrespondenceOrgId(report.getCompanyMemberList().get(0).getId());
            matchDataDTO.setCorrespondenceOrgPlanAmt(BigDecimal.ZERO);
            matchDataDTO.setCorrespondenceOrgSubjectIds(ourSideSubjectIds);
            matchDataDTO.setCorrespondenceOrgSubjectFlow(getOurSideSubjectFlow(forwardDirect).getNumber());
            // With our side fixed at zero, the record is skipped only when the org's summed amount
            // is also zero and the use type ignores zero pairs.
            if (ignoreZeroDiffAmtMatchData(matchUseType, matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt())) {
                continue;
            }

            // 求匹配双方的差异
            BigDecimal diffAmt = matchDataDTO.getReportOrgPlanAmt().subtract(matchDataDTO.getCorrespondenceOrgPlanAmt()).abs();
            matchDataDTO.setDiffAmt(diffAmt);
            // 单边生成，肯定双方没有都填写
            matchDataDTO.setMatchSts(getMatchSts(false, diffAmt, matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt()).getNumber());
            // 求当前组织和关联组织的最小父组织 ID
            matchDataDTO.setParentOrgId(lcaProvider.findLCA(matchDataDTO.getReportOrgId(), matchDataDTO.getCorrespondenceOrgId()));
            // The batch id comes from the other-side trade DTO of the group's first row.
            matchDataDTO.setBatchId(otherSideReportData2TradeDataMap.get(curOtherSideOrgDataIds.get(0)).getBatchId());

            noneMatchList.add(matchDataDTO);
        }
        return noneMatchList;
    }

    /**
     * Creates records for our rows whose related org filled nothing. The related org is not known
     * from a data row, so it is resolved from the value of the scheme's other-side field. Rows are
     * grouped by that value, and each group yields one record with a zero related-org amount. A
     * group is skipped when no org member matches the value, when the match is the current
     * company, or when no report can be attributed to that org.
     */
    private List<ReportInnerTradePoolMatchDataDTO> generateOtherSideOrgNotMatchData(List<ReportDataQueryResult> ourSideOrgDataList, Long currencyId, Long periodId, InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        AccurateMatchScheme matchScheme = subjectConfig.getScheme();
        List<Map<String, Object>> ourSideOrgDataMaps = compareDataProvider.buildCompareDataMap(ourSideOrgDataList, matchScheme);
        Map<Long, ReportDataQueryResult> ourSideOrgRepoprtDataMap = ourSideOrgDataList.stream().collect(Collectors.toMap(ReportDataQueryResult::getId, Function.identity(), (a, b) -> a));
        // Only the first scheme entry's relation, attribute and field are used to identify the
        // related org; the scheme must have at least one entry.
        AccurateMatchScheme.AccurateMatchSchemeEntry schemeEntry = matchScheme.getSchemeEntrys().get(0);
        MatchRelationEnum matchRelationEnum = schemeEntry.getRelation();
        String attr = schemeEntry.getAttr();
        String otherSideField = schemeEntry.getOtherSideField();
        AmountUnit targetAmountUnit = report.getTemplate().getAmountUnit();
        // 关联组织参与的科目
        Set<Long> otherSideSubjectIdSet = getOtherSideSubjectIdSet(subjectConfig, forwardDirect);
        List<Long> otherSideSubjectIds = getOtherSideSubjectIds(subjectConfig, forwardDirect);
        // 过滤掉关联组织字段不存在或为空的数据，并按关联组织字段值分组
        Map<Object, List<Map<String, Object>>> otherSideGroupMap = ourSideOrgDataMaps.stream().filter(singleDataMap -> singleDataMap.containsKey(otherSideField))
                .filter(singleDataMap -> EmptyUtil.isNoEmpty(singleDataMap.get(otherSideField)))
                .collect(Collectors.groupingBy(singleDataMap -> singleDataMap.get(otherSideField)));
        List<ReportInnerTradePoolMatchDataDTO> noneMatchList = new ArrayList<>(otherSideGroupMap.size());
        for (Map.Entry<Object, List<Map<String, Object>>> group : otherSideGroupMap.entrySet()) {
            // Group keys are compared as strings, so a non-string field value is matched through
            // its String.valueOf form.
            String otherSideFieldVal = String.valueOf(group.getKey());
            // With EQUAL the member's name or number must equal the field value. Otherwise the
            // value only has to contain it; for example, a value "A01-branch" contains member
            // number "A01". If several members qualify, findAny returns one of them without a
            // defined preference.
            Optional<OrgMember> otherSideMemberOpt = orgMemberMap.values().stream()
                    .filter(member -> {
                        // 根据规则判断
                        if (matchRelationEnum == MatchRelationEnum.EQUAL) {
                            // 属性字段值相等
                            return Objects.equals(otherSideFieldVal, getOrgMemberNameOrNumber(member, attr));
                        } else {
                            // 属性字段值包含
                            return otherSideFieldVal.contains(getOrgMemberNameOrNumber(member, attr));
                        }
                    })
                    .findAny();
            // 规则找不到关联组织的，不生成单边数据
            if (!otherSideMemberOpt.isPresent()) {
                continue;
            }
            Long otherSideOrgId = otherSideMemberOpt.get().getId();
            // 关联组织是自己的不应该生成，直接跳过
            if (Objects.equals(otherSideOrgId, report.getCompanyMemberList().get(0).getId())) {
                continue;
            }
            // The report is looked up using the related org's subject set for this direction, so
            // only a report whose template covers those subjects is chosen.
            Optional<Long> otherSideReportIdOpt = getReportIdForOtherSideOrgNotMatchData(otherSideOrgId, otherSideSubjectIdSet);
            // 没有找到填报表的，不生成单边数据
            if (!otherSideReportIdOpt.isPresent()) {
                continue;
            }
            ReportInnerTradePoolMatchDataDTO matchDataDTO = new ReportInnerTradePoolMatchDataDTO();
            matchDataDTO.setMatchRuleId(innerTradeRule.getId());
            matchDataDTO.setSubjectConfigId(subjectConfig.getId());
            matchDataDTO.setCurrencyId(currencyId);
            matchDataDTO.setPeriodId(periodId);
            // 处理关联组织数据
            matchDataDTO.setReportOrgDataIds(new ArrayList<>(0));
            matchDataDTO.setReportOrgId(otherSideOrgId);
            // 关联组织没有数据，给予 0 处理
            matchDataDTO.setReportOrgPlanAmt(BigDecimal.ZERO);
            matchDataDTO.setReportOrgSubjectIds(otherSideSubjectIds);
            // 根据方向规则赋值方向
            matchDataDTO.setReportOrgSubjectFlow(getOtherSideSubjectFlow(forwardDirect).getNumber());
            matchDataDTO.setReportOrgReportId(otherSideReportIdOpt.get());
            // When the report id is the 0 placeholder from submit mode, or a report that is
            // missing from the submitted map, the number is null.
            matchDataDTO.setReportOrgReportNumber(submitReportId2NumberMap.get(matchDataDTO.getReportOrgReportId()));

            // Sums the group's rows in the template unit and gathers their distinct subject ids.
            // The set removes duplicates when several rows share a subject.
            List<Long> ourSideOrgDataIds = new ArrayList<>(group.getValue().size());
            BigDecimal ourSideOrgPlanAmt = BigDecimal.ZERO;
            Set<Long> ourSideOrgSubjectIdSet = new HashSet<>(getOurSideSubjectIdSet(subjectConfig, forwardDirect).size());
            // 找到的同一个组织可能存在多条
            for (Map<String, Object> dataMap : group.getValue()) {
                // The compare map must carry the row id under "id" as a Long; that id is then used
                // to fetch the full row from ourSideOrgRepoprtDataMap.
                Long reportDataId = (Long) dataMap.get("id");
                ourSideOrgDataIds.add(reportDataId);
                ReportDataQueryResult reportData = ourSideOrgRepoprtDataMap.get(reportDataId);
                ourSideOrgPlanAmt = ourSideOrgPlanAmt.add(AmountUnitUtils.convertAmt(reportData.getAmountUnit(), targetAmountUnit, reportData.getPlanAmt()));
                Long subjectId = (Long) DimensionInfoHelper.getMainDimVal(reportData.getDimList(), reportData.getDimValList(), DimensionType.SUBJECTS);
                ourSideOrgSubjectIdSet.add(subjectId);
            }

            // 本组织参与的数据和科目
            matchDataDTO.setCorrespondenceOrgDataIds(ourSideOrgDataIds);
            matchDataDTO.setCorrespondenceOrgId(report.getCompanyMemberList().get(0).getId());
            matchDataDTO.setCorrespondenceOrgPlanAmt(ourSideOrgPlanAmt);
            matchDataDTO.setCorrespondenceOrgSubjectIds(new ArrayList<>(ourSideOrgSubjectIdSet));
            // 根据方向规则赋值方向
            matchDataDTO.setCorrespondenceOrgSubjectFlow(getOurSideSubjectFlow(forwardDirect).getNumber());
            // The related org's amount is fixed at zero here, so the record is skipped only when
            // our summed amount is also zero and the use type ignores zero pairs.
            if (ignoreZeroDiffAmtMatchData(matchUseType, matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt())) {
                continue;
            }

            BigDecimal diffAmt = matchDataDTO.getReportOrgPlanAmt().subtract(matchDataDTO.getCorrespondenceOrgPlanAmt()).abs();
            matchDataDTO.setDiffAmt(diffAmt);
            // 单边生成，肯定双方没有都填写
            matchDataDTO.setMatchSts(getMatchSts(false, diffAmt, matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt()).getNumber());
            // 求当前组织和关联组织的最小父组织 ID
            matchDataDTO.setParentOrgId(lcaProvider.findLCA(matchDataDTO.getReportOrgId(), matchDataDTO.getCorrespondenceOrgId()));
            // The batch id comes from our trade DTO of the group's first row, not from the other
            // side's map, because the related org has no rows here.
            matchDataDTO.setBatchId(ourSideReportData2TradeDataMap.get(ourSideOrgDataIds.get(0)).getBatchId());

            noneMatchList.add(matchDataDTO);
        }
        return noneMatchList;
    }

    /**
     * 获取匹配状态，双方没有都填写时为未匹配。
     *
     * @param bothSidesFillIn 是否双方都填写数据
     * @param diffAmt         双方差额
     * @param ourSidePlanAmt  当前组织金额
     * @param otherSidePlanAmt 其它组织金额
     */
    private InnerTradeMatchStsEnum getMatchSts(boolean bothSidesFillIn, BigDecimal diffAmt, BigDecimal ourSidePlanAmt, BigDecimal otherSidePlanAmt) {
        // Every one-sided caller passes false, so those records are always NOT_MATCH, even when
        // the difference is zero.
        if (!bothSidesFillIn) {
            return InnerTradeMatchStsEnum.NOT_MATCH;
        }
        return getMatchSts(diffAmt, ourSidePlanAmt, otherSidePlanAmt);
    }

    /**
     * A zero difference wins first, so 0 versus 0 and 80 versus 80 are both MATCHED. A non-zero
     * difference with one side at zero, such as 0 versus 50, is NOT_MATCH. Two non-zero amounts
     * that differ, such as 100 versus 80, are PARTIAL_MATCH.
     */
    private InnerTradeMatchStsEnum getMatchSts(BigDecimal diffAmt, BigDecimal ourSidePlanAmt, BigDecimal otherSidePlanAmt) {
        if (NumberUtils.equalsZero(diffAmt)) {
            return InnerTradeMatchStsEnum.MATCHED;
        } else if (NumberUtils.equalsZero(ourSidePlanAmt) || NumberUtils.equalsZero(otherSidePlanAmt)) {
            // 存在差额且有一方金额为 0，视为未匹配
            return InnerTradeMatchStsEnum.NOT_MATCH;
        } else {
            // 双方都有金额但存在差额，为部分匹配
            return InnerTradeMatchStsEnum.PARTIAL_MATCH;
        }
    }

    /**
     * Any attr other than "name", including null, falls back to the member number.
     */
    private String getOrgMemberNameOrNumber(DimMember dimMember, String attr) {
        if (Objects.equals(attr, "name")) {
            return dimMember.getName();
        } else {
            return dimMember.getNumber();
        }
    }

    /**
     * 获取当前组织的匹配规则科目，已根据方向过滤
     */
    private Set<Long> getOurSideSubjectIdSet(InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        // Forward direction means our side contributes its inflow subjects, and reverse means its
        // outflow subjects. getOtherSideSubjectIdSet always returns the opposite set, so the two
        // sides never use the same direction.
        return forwardDirect ? subjectConfig.getInSubjectIdSet() : subjectConfig.getOutSubjectIdSet();
    }

    /**
     * 获取当前组织的匹配规则科目，已根据方向过滤
     */
    private List<Long> getOurSideSubjectIds(InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        // Same choice as getOurSideSubjectIdSet, but it returns the ordered list stored on the
        // config; one-sided records copy this list as-is.
        return forwardDirect ? subjectConfig.getInSubjectIds() : subjectConfig.getOutSubjectIds();
    }

    /**
     * 获取关联组织的匹配规则科目，已根据方向过滤
     */
    private Set<Long> getOtherSideSubjectIdSet(InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        // Returns outflow subjects in forward direction and inflow subjects in reverse, the mirror
        // of our side's choice.
        return forwardDirect ? subjectConfig.getOutSubjectIdSet() : subjectConfig.getInSubjectIdSet();
    }

    /**
     * 获取关联组织的匹配规则科目，已根据方向过滤
     */
    private List<Long> getOtherSideSubjectIds(InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        return forwardDirect ? subjectConfig.getOutSubjectIds() : subjectConfig.getInSubjectIds();
    }

    /**
     * These two flow methods must stay consistent with the subject-set methods above;
     * generateMatchData computes the same flows inline.
     */
    private SubjectFlowType getOurSideSubjectFlow(boolean forwardDirect) {
        return forwardDirect ? SubjectFlowType.INFLOW : SubjectFlowType.OUTFLOW;
    }

    private SubjectFlowType getOtherSideSubjectFlow(boolean forwardDirect) {
        return forwardDirect ? SubjectFlowType.OUTFLOW : SubjectFlowType.INFLOW;
    }

    /**
     * Both amounts must be zero and the use type must ask for it; a zero difference between two
     * non-zero amounts, such as 80 versus 80, is never ignored.
     */
    private static boolean ignoreZeroDiffAmtMatchData(InnerTradePoolUseTypeEnum matchUseType, BigDecimal ourSidePlanAmt, BigDecimal otherSidePlanAmt) {
        return matchUseType.ignoreZeroDiffAmtMatchData() && NumberUtils.equalsZero(ourSidePlanAmt) && NumberUtils.equalsZero(otherSidePlanAmt);
    }

    /**
     * 获取无匹配数据的关联组织填报表
     */
    private Optional<Long> getReportIdForOtherSideOrgNotMatchData(Long otherSideOrgId, Set<Long> otherSideSubjectIdSet) {
        // Outside submit mode, an org with no submitted report is rejected at once. In submit mode
        // the code goes on with an empty list and reaches the 0 fallback.
        if (!submitReportOrgMap.containsKey(otherSideOrgId) && !matchUseType.isSubmitData()) {
            return Optional.empty();
        }
        List<Report> otherSideSubmitReports = submitReportOrgMap.getOrDefault(otherSideOrgId, Collections.emptyList());
        // Reports are tried in the order they were passed to the constructor, so when several
        // templates qualify the earliest report wins.
        for (Report otherSideReport : otherSideSubmitReports) {
            ReportTemplate template = otherSideReport.getTemplate();
            if (subjectExistTemplate(template, otherSideSubjectIdSet)) {
                return Optional.of(otherSideReport.getId());
            }
        }
        // 提交数据时找不到填报表也要生成，填报表 ID 记为 0
        return matchUseType.isSubmitData() ? Optional.of(0L) : Optional.empty();
    }

    /**
     * Returns true when any member in the scope of any subject-type template dimension is in the
     * set. An empty set, or a template without subject dimensions, gives false.
     */
    private static boolean subjectExistTemplate(ReportTemplate template, Set<Long> subjectIdSet) {
        return template.getAllTemplateDim().stream()
                .filter(tpl -> tpl.getDimType().isSubjectDim())
                .map(TemplateDim::getMemberScope)
                .flatMap(Collection::stream)
                .anyMatch(subjectIdSet::contains);
    }
}
