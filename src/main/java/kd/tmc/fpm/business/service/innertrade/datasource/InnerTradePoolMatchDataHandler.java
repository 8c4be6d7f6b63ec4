/*
 * Builds inner-trade pool match rows that compare the plan amounts two organizations reported for
 * the same batch of inner trades. The constructor indexes the rules by id and the submitted
 * reports both by id and by their first company org. process then groups the trade records by
 * batch id and hands each batch to matchData together with the report that counts as our side.
 * matchData splits the batch into our side and the counterparty side, then calls one of three
 * builders: both sides present, only our side, or only the counterparty. Each builder takes the
 * rule's subject config from one record's subject, infers the opposite side's subjects and flow,
 * sums the amounts, and sets a difference and a match status; the use-type enum decides which
 * one-sided or all-zero rows survive.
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

import kd.bos.exception.KDException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTrade;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportInnerTradePoolMatchDataDTO;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.enums.InnerTradeMatchStsEnum;
import kd.tmc.fpm.common.enums.InnerTradePoolUseTypeEnum;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * Instances are read-only after construction, so process only reads the maps and fields built in
 * the constructor.
 */
public class InnerTradePoolMatchDataHandler {

    /**
     * Steers which rows are produced: the VIEW_DATA check in process and the flags
     * verifyOtherSideOrgNotMatchData, ignoreZeroDiffAmtMatchData and isSubmitData are all read
     * from it.
     */
    private final InnerTradePoolUseTypeEnum matchUseType;

    /**
     * Looked up by each trade record's inner trade rule id to reach the rule's subject configs.
     */
    private final Map<Long, InnerTradeRule> innerTradeRuleMap;

    /**
     * Used outside VIEW_DATA mode to pick our side's report per batch, and in every builder to
     * fill in the counterparty report number.
     */
    private final Map<Long, Report> submitReportIdMap;

    /**
     * 按组织分组的提报报表
     */
    private final Map<Long, List<Report>> submitReportOrgMap;

    /**
     * In VIEW_DATA mode this single report is our side for every batch; it may be null, in which
     * case process falls back to the per-batch lookup.
     */
    private final Report report;

    public InnerTradePoolMatchDataHandler(InnerTradePoolUseTypeEnum matchUseType,
                                          List<InnerTradeRule> innerTradeRules,
                                          Report report,
                                          List<Report> submitDetailReports) {
        this.matchUseType = matchUseType;
        // When two rules share an id, the merge function keeps the one that comes first in the
        // input list.
        this.innerTradeRuleMap = innerTradeRules.stream()
                .collect(Collectors.toMap(InnerTradeRule::getId, Function.identity(), (a, b) -> a));
        this.report = report;
        this.submitReportIdMap = new HashMap<>(submitDetailReports.size());
        this.submitReportOrgMap = new HashMap<>(16);

        for (Report submitReport : submitDetailReports) {
            submitReportIdMap.put(submitReport.getId(), submitReport);
            // Each report must have at least one company member; the first one
            // is the grouping key. Reports of one org keep their input order, which is the order
            // getReportIdForOtherSideOrgNotMatchData tries them in.
            List<Report> curReports = submitReportOrgMap.computeIfAbsent(submitReport.getCompanyMemberList().get(0).getId(),
                    val -> new ArrayList<>(2));
            curReports.add(submitReport);
        }
    }

    /**
     * Returns at most one match row per batch id. Batches whose builder returns null are left out,
     * so the result can be shorter than the number of batches, or empty.
     */
    public List<ReportInnerTradePoolMatchDataDTO> process(List<InnerTradeDTO> allTradeDataList) {
        // groupingBy puts the batches in a HashMap, so the output follows map order rather than
        // input order; records within a batch keep their input order.
        Map<Long, List<InnerTradeDTO>> batchIdGroupMap = allTradeDataList.stream()
                .collect(Collectors.groupingBy(InnerTrade::getBatchId));
        List<ReportInnerTradePoolMatchDataDTO> allMatchDataList = new ArrayList<>(batchIdGroupMap.size());
        for (Map.Entry<Long, List<InnerTradeDTO>> batchIdGroup : batchIdGroupMap.entrySet()) {
            List<InnerTradeDTO> curBatchTradeDataList = batchIdGroup.getValue();
            ReportInnerTradePoolMatchDataDTO matchDataDTO;
            // With VIEW_DATA and a given report, that report is our side for every batch.
            // Otherwise our side is the submitted report named by the batch's first record, and
            // records of other reports become counterparty candidates.
            if (matchUseType == InnerTradePoolUseTypeEnum.VIEW_DATA && Objects.nonNull(report)) {
                matchDataDTO = matchData(curBatchTradeDataList, report);
            } else {
                // The lookup expects the first record's report id to be among the submitted detail
                // reports.
                matchDataDTO = matchData(curBatchTradeDataList, submitReportIdMap.get(curBatchTradeDataList.get(0).getReportId()));
            }
            // Builders return null to mean that no row should be produced; those results are
            // skipped here.
            if (EmptyUtil.isNoEmpty(matchDataDTO)) {
                allMatchDataList.add(matchDataDTO);
            }
        }
        return allMatchDataList;
    }

    /**
     * Sorts the batch records relative to ourSideReport and chooses a builder. It returns null
     * when neither side has records, or when only our side has them and the use type does not
     * verify a missing counterparty.
     */
    private ReportInnerTradePoolMatchDataDTO matchData(List<InnerTradeDTO> curBatchTradeDataList, Report ourSideReport) {
        List<InnerTradeDTO> ourSideOrgTradeDataList = curBatchTradeDataList.stream()
                .filter(rd -> Objects.equals(rd.getReportData().getReportId(), ourSideReport.getId()))
                .collect(Collectors.toList());
        // Counterparty records must come from another report and also from an org other than our
        // report's first company org. A record from a different report of our own org lands in
        // neither list and is ignored.
        List<InnerTradeDTO> otherSideOrgTradeDataList = curBatchTradeDataList.stream()
                .filter(rd -> !Objects.equals(rd.getReportData().getReportId(), ourSideReport.getId()))
                .filter(rd -> !Objects.equals(rd.getReportData().getReportOrgId(), ourSideReport.getCompanyMemberList().get(0).getId()))
                .collect(Collectors.toList());

        // Both lists are empty when every record belongs to another report of our own org.
        if (EmptyUtil.isEmpty(ourSideOrgTradeDataList) && EmptyUtil.isEmpty(otherSideOrgTradeDataList)) {
            return null;
        }

        // Only our side reported. A row showing a missing counterparty is built only when the use
        // type asks to verify that case; otherwise the batch is dropped.
        if (EmptyUtil.isEmpty(otherSideOrgTradeDataList)) {
            if (matchUseType.verifyOtherSideOrgNotMatchData()) {
                return generateOtherSideOrgNotMatchData(ourSideOrgTradeDataList);
            }
            return null;
        }

        // Only the counterparty reported, so the row is attempted; the builder still drops it when
        // our report's template lacks the inferred subjects.
        if (EmptyUtil.isEmpty(ourSideOrgTradeDataList)) {
            return generateOurSideOrgNotMatchData(otherSideOrgTradeDataList, ourSideReport);
        }

        // Both sides have records, so the amounts are compared and the status can be MATCHED,
        // PARTIAL_MATCH or NOT_MATCH.
        return generateMatchData(ourSideOrgTradeDataList, otherSideOrgTradeDataList);
    }

    /**
     * 己方提报了报表，但是对方正式数据都找不到匹配数据，判断对方是否有提报报表，根据己方科目推断对方的科目。
     * @param ourSideOrgTradeDataList 己方内部交易池数据
     * @return 内部交易池匹配数据 全行不匹配
     */
    private ReportInnerTradePoolMatchDataDTO generateOtherSideOrgNotMatchData(List<InnerTradeDTO> ourSideOrgTradeDataList) {
        // 因为是未匹配的，批次号相同，币别相同，期间相同，所以可以直接取第一个元素计算
        InnerTradeDTO generalTradeData = ourSideOrgTradeDataList.get(0);
        ReportDataQueryResult generalData = generalTradeData.getReportData();
        // Only the first record's subject is read to choose the subject config and the direction
        // for the whole batch.
        Long ourSideOneSubjectId = (Long) DimensionInfoHelper.getMainDimVal(generalData.getDimList(), generalData.getDimValList(),
                DimensionType.SUBJECTS);
        // getSubjectConfigBySubjectId throws KDException when no config of this rule lists the
        // subject in its in set or its out set.
        InnerTradeRule innerTradeRule = innerTradeRuleMap.get(generalTradeData.getInnerTradeRuleId());
        InnerTradeRuleSubjectConfig subjectConfig = getSubjectConfigBySubjectId(innerTradeRule, ourSideOneSubjectId);
        // True when our subject is an inflow subject: our side is then INFLOW with the in-subjects
        // and the counterparty OUTFLOW with the out-subjects, and the reverse otherwise. A subject
        // listed in both sets counts as inflow.
        boolean forwardDirect = subjectConfig.getInSubjectIdSet().contains(ourSideOneSubjectId);
        Long otherSideOrgId = generalTradeData.getCorrespondenceOrgId();
        Set<Long> otherSideSubjectIdSet = getOtherSideSubjectIdSet(subjectConfig, forwardDirect);
        List<Long> otherSideSubjectIds = getOtherSideSubjectIds(subjectConfig, forwardDirect);
        // No row is built when no counterparty report can be named; in submit mode this cannot
        // happen, because the placeholder 0 is returned instead.
        Optional<Long> otherSideReportIdOpt = getReportIdForOtherSideOrgNotMatchData(otherSideOrgId, otherSideSubjectIdSet);
        if (!otherSideReportIdOpt.isPresent()) {
            return null;
        }

        Long currencyId = (Long) DimensionInfoHelper.getMainDimVal(generalData.getDimList(), generalData.getDimValList(),
                DimensionType.CURRENCY);
        Long periodId = (Long) DimensionInfoHelper.getMainDimVal(generalData.getDimList(), generalData.getDimValList(),
                DimensionType.PERIOD);
        Long ourSideOrgId = generalTradeData.getReportOrgId();

        ReportInnerTradePoolMatchDataDTO matchDataDTO = new ReportInnerTradePoolMatchDataDTO();
        matchDataDTO.setBatchId(generalTradeData.getBatchId());
        matchDataDTO.setMatchRuleId(innerTradeRule.getId());
        matchDataDTO.setSubjectConfigId(subjectConfig.getId());
        matchDataDTO.setCurrencyId(currencyId);
        matchDataDTO.setPeriodId(periodId);

        // The counterparty has no records: empty id list, zero amount, and subject ids inferred
        // from the config. In every builder the reportOrg fields describe the counterparty and the
        // correspondenceOrg fields describe our side.
        matchDataDTO.setReportOrgDataIds(new ArrayList<>(0));
        matchDataDTO.setReportOrgId(generalTradeData.getCorrespondenceOrgId());
        matchDataDTO.setReportOrgPlanAmt(BigDecimal.ZERO);
        matchDataDTO.setReportOrgSubjectIds(otherSideSubjectIds);
        matchDataDTO.setReportOrgSubjectFlow(getOtherSideSubjectFlow(forwardDirect).getNumber());
        matchDataDTO.setReportOrgReportId(otherSideReportIdOpt.get());
        // 占位的报表id（0）在缓存中没有对应报表
        Report otherSideReport = submitReportIdMap.get(matchDataDTO.getReportOrgReportId());
        matchDataDTO.setReportOrgReportNumber(otherSideReport == null ? null : otherSideReport.getNumber());

        List<Long> ourSideOrgDataIds = new ArrayList<>(ourSideOrgTradeDataList.size());
        BigDecimal ourSideOrgPlanAmt = BigDecimal.ZERO;
        // The set removes duplicate subjects across records; its capacity is only sized from the
        // config set, while its contents come from the records. Turning it into a list leaves the
        // subject order unspecified.
        Set<Long> ourSideOrgSubjectIdSet = new HashSet<>(getOurSideSubjectIdSet(subjectConfig, forwardDirect).size());
        for (InnerTradeDTO tradeData : ourSideOrgTradeDataList) {
            ReportDataQueryResult reportData = tradeData.getReportData();
            ourSideOrgDataIds.add(reportData.getId());
            ourSideOrgPlanAmt = ourSideOrgPlanAmt.add(reportData.getPlanAmt());
            Long subjectId = (Long) DimensionInfoHelper.getMainDimVal(reportData.getDimList(), reportData.getDimValList(),
                    DimensionType.SUBJECTS);
            ourSideOrgSubjectIdSet.add(subjectId);
        }
        matchDataDTO.setCorrespondenceOrgDataIds(ourSideOrgDataIds);
        matchDataDTO.setCorrespondenceOrgId(ourSideOrgId);
        matchDataDTO.setCorrespondenceOrgPlanAmt(ourSideOrgPlanAmt);
        matchDataDTO.setCorrespondenceOrgSubjectIds(new ArrayList<>(ourSideOrgSubjectIdSet));
        matchDataDTO.setCorrespondenceOrgSubjectFlow(getOurSideSubjectFlow(forwardDirect).getNumber());

        // The counterparty amount is fixed at zero here, so when the use type ignores all-zero
        // rows, this drops the row exactly when our records sum to zero.
        if (ignoreZeroDiffAmtMatchData(matchUseType, matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt())) {
            return null;
        }

        // Example: our records of 30 and 70 sum to 100 against the counterparty's 0, so diffAmt is
        // |0 - 100| = 100.
        BigDecimal diffAmt = matchDataDTO.getReportOrgPlanAmt()
                .subtract(matchDataDTO.getCorrespondenceOrgPlanAmt()).abs();
        matchDataDTO.setDiffAmt(diffAmt);

        // Passing false forces NOT_MATCH whatever the amounts are, since only one side filled in
        // data.
        matchDataDTO.setMatchSts(getMatchSts(false, diffAmt,
                matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt()).getNumber());
        // The parent org comes from our first record.
        matchDataDTO.setParentOrgId(generalTradeData.getParentOrgId());

        return matchDataDTO;
    }

    /**
     * 对方提报了报表，但是己方正式数据都找不到匹配数据，使用对方的科目推断己方的科目
     * @param otherSideOrgTradeDataList 对方内部交易池数据
     * @return 内部交易池匹配数据 全行不匹配
     */
    private ReportInnerTradePoolMatchDataDTO generateOurSideOrgNotMatchData(List<InnerTradeDTO> otherSideOrgTradeDataList,
                                                                            Report ourSideReport) {
        // 因为是未匹配的，批次号相同，币别相同，期间相同，所以可以直接取第一个元素计算
        InnerTradeDTO generalTradeData = otherSideOrgTradeDataList.get(0);
        ReportDataQueryResult generalData = generalTradeData.getReportData();
        Long otherSideOneSubjectId = (Long) DimensionInfoHelper.getMainDimVal(generalData.getDimList(), generalData.getDimValList(),
                DimensionType.SUBJECTS);
        Long currencyId = (Long) DimensionInfoHelper.getMainDimVal(generalData.getDimList(), generalData.getDimValList(),
                DimensionType.CURRENCY);
        Long periodId = (Long) DimensionInfoHelper.getMainDimVal(generalData.getDimList(), generalData.getDimValList(),
                DimensionType.PERIOD);
        // In this builder the counterparty is the reporting org of the first record, and our org
        // is that record's correspondence org.
        Long otherSideOrgId = generalTradeData.getReportOrgId();

        InnerTradeRule innerTradeRule = innerTradeRuleMap.get(generalTradeData.getInnerTradeRuleId());
        InnerTradeRuleSubjectConfig subjectConfig = getSubjectConfigBySubjectId(innerTradeRule, otherSideOneSubjectId);
        // True when the counterparty's subject is not an inflow subject, which puts our inferred
        // side on inflow; it plays the role forwardDirect plays in the other builders. Example: a
        // counterparty subject in the out set gives true, our subjects become the in-subjects and
        // our flow INFLOW.
        boolean ourSideSubjectFlow = !subjectConfig.getInSubjectIdSet().contains(otherSideOneSubjectId);

        List<Long> ourSideSubjectIds = getOurSideSubjectIds(subjectConfig, ourSideSubjectFlow);
        // The set form feeds the template check below, while the list form is stored in the DTO as
        // our side's subjects.
        Set<Long> ourSideSubjectIdSet = getOurSideSubjectIdSet(subjectConfig, ourSideSubjectFlow);
        // 己方提报报表选择规则：己方提报的报表里面包含推断出来的科目
        if (!subjectExistTemplate(ourSideReport.getTemplate(), ourSideSubjectIdSet)) {
            return null;
        }

        ReportInnerTradePoolMatchDataDTO matchDataDTO = new ReportInnerTradePoolMatchDataDTO();
        matchDataDTO.setBatchId(generalTradeData.getBatchId());
        matchDataDTO.setMatchRuleId(innerTradeRule.getId());
        matchDataDTO.setSubjectConfigId(subjectConfig.getId());
        matchDataDTO.setCurrencyId(currencyId);
        matchDataDTO.setPeriodId(periodId);

        List<Long> otherSideOrgDataIds = new ArrayList<>(otherSideOrgTradeDataList.size());
        BigDecimal otherSideOrgPlanAmt = BigDecimal.ZERO;
        Set<Long> otherSieOrgSubjectIdSet = new HashSet<>(getOtherSideSubjectIdSet(subjectConfig, ourSideSubjectFlow).size());
        for (InnerTradeDTO tradeData : otherSideOrgTradeDataList) {
            ReportDataQueryResult reportData = tradeData.getReportData();
            otherSideOrgDataIds.add(reportData.getId());
            otherSideOrgPlanAmt = otherSideOrgPlanAmt.add(reportData.getPlanAmt());
            Long subjectId = (Long) DimensionInfoHelper.getMainDimVal(reportData.getDimList(), reportData.getDimValList(),
                    DimensionType.SUBJECTS);
            otherSieOrgSubjectIdSet.add(subjectId);
        }

        matchDataDTO.setReportOrgDataIds(otherSideOrgDataIds);
        matchDataDTO.setReportOrgId(otherSideOrgId);
        matchDataDTO.setReportOrgPlanAmt(otherSideOrgPlanAmt);
        matchDataDTO.setReportOrgSubjectIds(new ArrayList<>(otherSieOrgSubjectIdSet));
        matchDataDTO.setReportOrgSubjectFlow(getOtherSideSubjectFlow(ourSideSubjectFlow).getNumber());
        // The report id and number come from the first counterparty record; the number lookup
        // expects that report to be among the submitted detail reports.
        matchDataDTO.setReportOrgReportId(generalTradeData.getReportId());
        matchDataDTO.setReportOrgReportNumber(submitReportIdMap.get(generalTradeData.getReportId()).getNumber());

        // Our side has no records, so its ids are empty, its amount is zero and its subject ids
        // are the list inferred from the config.
        matchDataDTO.setCorrespondenceOrgDataIds(new ArrayList<>(0));
        // The first counterparty record's correspondence org is our org.
        matchDataDTO.setCorrespondenceOrgId(generalTradeData.getCorrespondenceOrgId());
        matchDataDTO.setCorrespondenceOrgPlanAmt(BigDecimal.ZERO);
        matchDataDTO.setCorrespondenceOrgSubjectIds(ourSideSubjectIds);
        matchDataDTO.setCorrespondenceOrgSubjectFlow(getOurSideSubjectFlow(ourSideSubjectFlow).getNumber());

        // Our amount is fixed at zero here, so a counterparty sum of zero drops the row when the
        // use type ignores all-zero rows.
        if (ignoreZeroDiffAmtMatchData(matchUseType, matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt())) {
            return null;
        }

        BigDecimal diffAmt = matchDataDTO.getReportOrgPlanAmt()
                .subtract(matchDataDTO.getCorrespondenceOrgPlanAmt()).abs();
        matchDataDTO.setDiffAmt(diffAmt);

        // Forced to NOT_MATCH again; diffAmt equals the absolute counterparty sum.
        matchDataDTO.setMatchSts(getMatchSts(false, diffAmt,
                matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt()).getNumber());
        matchDataDTO.setParentOrgId(generalTradeData.getParentOrgId());

        return matchDataDTO;
    }

    /**
     * Builds the comparison when both sides have records. The subject config and direction come
     * from our first record, while the counterparty subjects are collected from its own records
     * rather than inferred.
     */
    private ReportInnerTradePoolMatchDataDTO generateMatchData(List<InnerTradeDTO> ourSideOrgTradeDataList,
                                                               List<InnerTradeDTO> otherSideOrgTradeDataList) {
        // 批次号相同，币别相同，期间相同，所以可以直接取第一个元素计算
        InnerTradeDTO generalTradeData = ourSideOrgTradeDataList.get(0);
        ReportDataQueryResult generalData = generalTradeData.getReportData();
        Long ourSideOneSubjectId = (Long) DimensionInfoHelper.getMainDimVal(generalData.getDimList(), generalData.getDimValList(),
                DimensionType.SUBJECTS);
        Long currencyId = (Long) DimensionInfoHelper.getMainDimVal(generalData.getDimList(), generalData.getDimValList(),
                DimensionType.CURRENCY);
        Long periodId = (Long) DimensionInfoHelper.getMainDimVal(generalData.getDimList(), generalData.getDimValList(),
                DimensionType.PERIOD);
        Long ourSideOrgId = generalTradeData.getReportOrgId();
        // The counterparty org is read from our record's correspondence org, not from the
        // counterparty records.
        Long otherSideOrgId = generalTradeData.getCorrespondenceOrgId();

        InnerTradeRule innerTradeRule = innerTradeRuleMap.get(generalTradeData.getInnerTradeRuleId());
        InnerTradeRuleSubjectConfig subjectConfig = getSubjectConfigBySubjectId(innerTradeRule, ourSideOneSubjectId);
        boolean forwardDirect = subjectConfig.getInSubjectIdSet().contains(ourSideOneSubjectId);

        ReportInnerTradePoolMatchDataDTO matchDataDTO = new ReportInnerTradePoolMatchDataDTO();
        matchDataDTO.setBatchId(generalTradeData.getBatchId());
        matchDataDTO.setMatchRuleId(innerTradeRule.getId());
        matchDataDTO.setSubjectConfigId(subjectConfig.getId());
        matchDataDTO.setCurrencyId(currencyId);
        matchDataDTO.setPeriodId(periodId);

        List<Long> otherSideOrgDataIds = new ArrayList<>(otherSideOrgTradeDataList.size());
        BigDecimal otherSideOrgPlanAmt = BigDecimal.ZERO;
        Set<Long> otherSieOrgSubjectIdSet = new HashSet<>(getOtherSideSubjectIdSet(subjectConfig, forwardDirect).size());
        for (InnerTradeDTO tradeData : otherSideOrgTradeDataList) {
            ReportDataQueryResult reportData = tradeData.getReportData();
            otherSideOrgDataIds.add(reportData.getId());
            otherSideOrgPlanAmt = otherSideOrgPlanAmt.add(reportData.getPlanAmt());
            Long subjectId = (Long) DimensionInfoHelper.getMainDimVal(reportData.getDimList(), reportData.getDimValList(),
                    DimensionType.SUBJECTS);
            otherSieOrgSubjectIdSet.add(subjectId);
        }

        matchDataDTO.setReportOrgDataIds(otherSideOrgDataIds);
        matchDataDTO.setReportOrgId(otherSideOrgId);
        matchDataDTO.setReportOrgPlanAmt(otherSideOrgPlanAmt);
        matchDataDTO.setReportOrgSubjectIds(new ArrayList<>(otherSieOrgSubjectIdSet));
        matchDataDTO.setReportOrgSubjectFlow(getOtherSideSubjectFlow(forwardDirect).getNumber());
        // The counterparty report id and number come from its first record, while the sum above
        // covers every counterparty record of the batch.
        matchDataDTO.setReportOrgReportId(otherSideOrgTradeDataList.get(0).getReportId());
        matchDataDTO.setReportOrgReportNumber(submitReportIdMap.get(otherSideOrgTradeDataList.get(0).getReportId()).getNumber());

        // 生成己方SUM数据
        List<Long> ourSideOrgDataIds = new ArrayList<>(ourSideOrgTradeDataList.size());
        BigDecimal ourSideOrgPlanAmt = BigDecimal.ZERO;
        Set<Long> ourSideOrgSubjectIdSet = new HashSet<>(getOurSideSubjectIdSet(subjectConfig, forwardDirect).size());
        for (InnerTradeDTO tradeData : ourSideOrgTradeDataList) {
            ReportDataQueryResult reportData = tradeData.getReportData();
            ourSideOrgDataIds.add(reportData.getId());
            ourSideOrgPlanAmt = ourSideOrgPlanAmt.add(reportData.getPlanAmt());
            Long subjectId = (Long) DimensionInfoHelper.getMainDimVal(reportData.getDimList(), reportData.getDimValList(),
                    DimensionType.SUBJECTS);
            ourSideOrgSubjectIdSet.add(subjectId);
        }

        matchDataDTO.setCorrespondenceOrgDataIds(ourSideOrgDataIds);
        matchDataDTO.setCorrespondenceOrgId(ourSideOrgId);
        matchDataDTO.setCorrespondenceOrgPlanAmt(ourSideOrgPlanAmt);
        matchDataDTO.setCorrespondenceOrgSubjectIds(new ArrayList<>(ourSideOrgSubjectIdSet));
        matchDataDTO.setCorrespondenceOrgSubjectFlow(getOurSideSubjectFlow(forwardDirect).getNumber());

        // With both sides present, the row is dropped only when both sums are zero and the use
        // type ignores such rows. Otherwise two zero sums give diffAmt 0 and status MATCHED.
        if (ignoreZeroDiffAmtMatchData(matchUseType, matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt())) {
            return null;
        }

        BigDecimal diffAmt = matchDataDTO.getReportOrgPlanAmt()
                .subtract(matchDataDTO.getCorrespondenceOrgPlanAmt()).abs();
        matchDataDTO.setDiffAmt(diffAmt);

        // Uses the three-way status. Example: counterparty 100 and ours 100 give MATCHED; 100 and
        // 80 give diff 20 and PARTIAL_MATCH; 100 and 0 give NOT_MATCH.
        matchDataDTO.setMatchSts(getMatchSts(diffAmt,
                matchDataDTO.getReportOrgPlanAmt(), matchDataDTO.getCorrespondenceOrgPlanAmt()).getNumber());
        matchDataDTO.setParentOrgId(generalTradeData.getParentOrgId());

        return matchDataDTO;
    }

    /**
     * Returns NOT_MATCH at once when only one side filled in data; otherwise it defers to the
     * amount-based overload.
     */
    private InnerTradeMatchStsEnum getMatchSts(boolean bothSidesFillIn,
                                               BigDecimal diffAmt, BigDecimal ourSidePlanAmt, BigDecimal otherSidePlanAmt) {
        if (!bothSidesFillIn) {
            return InnerTradeMatchStsEnum.NOT_MATCH;
        }

        return getMatchSts(diffAmt, ourSidePlanAmt, otherSidePlanAmt);
    }

    /**
     * Status from amounts alone: a zero difference is MATCHED, a nonzero difference with either
     * side zero is NOT_MATCH, and anything else is PARTIAL_MATCH. Both zero checks are symmetric,
     * so the order of the two amounts does not change the result.
     */
    private InnerTradeMatchStsEnum getMatchSts(BigDecimal diffAmt, BigDecimal ourSidePlanAmt, BigDecimal otherSidePlanAmt) {
        // 差异金额为零
        if (NumberUtils.equalsZero(diffAmt)) {
            return InnerTradeMatchStsEnum.MATCHED;
        }
        // 差异金额不为零，但是其中一侧计划金额为零，说明不应该归属于部分匹配数据
        if (NumberUtils.equalsZero(ourSidePlanAmt) || NumberUtils.equalsZero(otherSidePlanAmt)) {
            return InnerTradeMatchStsEnum.NOT_MATCH;
        }
        return InnerTradeMatchStsEnum.PARTIAL_MATCH;
    }

    /**
     * The four subject helpers read the same flag: when it is true our side uses the in-subjects
     * and the counterparty the out-subjects, and when it is false they swap. The set forms size
     * buffers and serve membership tests; the list forms are stored in the DTO.
     */
    private Set<Long> getOurSideSubjectIdSet(InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        return forwardDirect ? subjectConfig.getInSubjectIdSet() : subjectConfig.getOutSubjectIdSet();
    }

    private List<Long> getOurSideSubjectIds(InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        return forwardDirect ? subjectConfig.getInSubjectIds() : subjectConfig.getOutSubjectIds();
    }

    private Set<Long> getOtherSideSubjectIdSet(InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        return forwardDirect ? subjectConfig.getOutSubjectIdSet() : subjectConfig.getInSubjectIdSet();
    }

    private List<Long> getOtherSideSubjectIds(InnerTradeRuleSubjectConfig subjectConfig, boolean forwardDirect) {
        return forwardDirect ? subjectConfig.getOutSubjectIds() : subjectConfig.getInSubjectIds();
    }

    /**
     * Mirrors the subject helpers: our side is INFLOW when the flag is true, and the counterparty
     * always gets the opposite flow.
     */
    private SubjectFlowType getOurSideSubjectFlow(boolean forwardDirect) {
        return forwardDirect ? SubjectFlowType.INFLOW : SubjectFlowType.OUTFLOW;
    }

    private SubjectFlowType getOtherSideSubjectFlow(boolean forwardDirect) {
        return forwardDirect ? SubjectFlowType.OUTFLOW : SubjectFlowType.INFLOW;
    }

    /**
     * Returns the first config, in list order, that lists the subject in its in set or its out
     * set, so the earlier config wins where configs overlap.
     */
    private InnerTradeRuleSubjectConfig getSubjectConfigBySubjectId(InnerTradeRule tradeRule, Long subjectId) {
        for (InnerTradeRuleSubjectConfig subjectConfig : tradeRule.getSubjectConfigList()) {
            if (!subjectConfig.getInSubjectIdSet().contains(subjectId) && !subjectConfig.getOutSubjectIdSet().contains(subjectId)) {
                continue;
            }

            return subjectConfig;
        }

        // Reached when the subject appears in no config of the rule; the exception ends the whole
        // process call.
        throw new KDException("rule not exist");
    }

    /**
     * True only when the use type opts in and both sums are zero according to
     * NumberUtils.equalsZero; a zero on one side alone never suppresses a row.
     */
    private static boolean ignoreZeroDiffAmtMatchData(InnerTradePoolUseTypeEnum matchUseType,
                                                      BigDecimal ourSidePlanAmt, BigDecimal otherSidePlanAmt) {
        return matchUseType.ignoreZeroDiffAmtMatchData() && NumberUtils.equalsZero(ourSidePlanAmt)
                && NumberUtils.equalsZero(otherSidePlanAmt);
    }

    /**
     * Chooses the counterparty report for a row where only our side reported: the first submitted
     * report of the counterparty org whose template covers any of the inferred subjects.
     */
    private Optional<Long> getReportIdForOtherSideOrgNotMatchData(Long otherSideOrgId, Set<Long> otherSideSubjectIdSet) {
        // 非提报场景下，对方组织没有提报报表时不生成数据
        if (!submitReportOrgMap.containsKey(otherSideOrgId) && !matchUseType.isSubmitData()) {
            return Optional.empty();
        }

        // In submit mode an org without reports gets here with an empty list, skips the loop and
        // ends with the placeholder.
        List<Report> otherSideSubmitReports = submitReportOrgMap.getOrDefault(otherSideOrgId, Collections.emptyList());
        for (Report otherSideReport : otherSideSubmitReports) {
            ReportTemplate template = otherSideReport.getTemplate();
            if (subjectExistTemplate(template, otherSideSubjectIdSet)) {
                return Optional.of(otherSideReport.getId());
            }
        }

        // 没有满足模板要求的报表时，提报场景用0占个位置
        return matchUseType.isSubmitData() ? Optional.of(0L) : Optional.empty();
    }

    /**
     * True when some subject-type dimension of the template has at least one of the given subject
     * ids in its member scope. An empty set, or a template without subject dimensions, gives
     * false.
     */
    private static boolean subjectExistTemplate(ReportTemplate template, Set<Long> subjectIdSet) {
        return template.getAllTemplateDim()
                .stream()
                .filter(tpl -> tpl.getDimType().isSubjectDim())
                .map(TemplateDim::getMemberScope)
                .flatMap(Collection::stream)
                .anyMatch(subjectIdSet::contains);
    }
}
