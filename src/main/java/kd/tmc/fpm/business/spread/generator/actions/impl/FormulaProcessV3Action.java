/*
 * Builds the cell formulas and computed values of a fund-plan report model, one calc model at a
 * time. For each calc model it indexes the plain data cells by their dimension members and
 * resolves every lookup through that index: a DimensionInfoBean maps to "col_row" keys, and each
 * key maps to a cell. With the index it writes sum formulas into subtotal and total cells, links
 * period-start subject cells to the previous period's period-end cells, and turns summary-input
 * and formula-input subjects into cell formulas. Last, for fixed templates, it overwrites
 * analysis-metric subtotals with computed numbers. The constructor caches the main dimensions, the
 * subjects that carry a period direction, and the metric members, and every later step reads these
 * cached fields. Reference-period cells get their own index, so their totals never mix with
 * current-period cells.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.poi.ss.util.CellReference;

public class FormulaProcessV3Action implements IReportDataProcessAction {
    private static final Log logger = LogFactory.getLog(FormulaProcessV3Action.class);
    protected ReportDataSource report;
    protected FundPlanSystem system;
    protected Long currencyDimensionId;
    protected Long periodDimensionId;
    /**
     * Every subject member whose period direction is set, keyed by member id. The constructor
     * casts every subject member to AccountMember, and toMap has no merge function, so a
     * non-account member or a repeated id makes construction fail.
     */
    protected Map<Long, AccountMember> periodStartEndMap;
    protected MetricMember actAmtMetricMember;
    protected MetricMember planAmtMetricMember;
    protected Dimension metricDim;
    protected Dimension subjectDim;
    /**
     * Ids of the system's main dimensions. filterNullIfNeed uses this field to decide which
     * dimension positions survive in detail templates; build computes its own local copy and
     * extends it.
     */
    private Set<Long> mainDimensionIds;
    /**
     * Metric members keyed by template metric type code. When two members share a code, the first
     * one met wins. calTotalRowAnalyseMetricVal uses this map to turn an analysis metric's base
     * types into concrete members.
     */
    protected Map<String, MetricMember> templateMetricType2MetricMemberMap;
    /**
     * Ids of every dimension of the system, main or not. filterNullIfNeed drops a non-main
     * dimension only when its id is in this set, so dimensions outside the system are kept.
     */
    private Set<Long> allDimIdSet;

    public FormulaProcessV3Action(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        // Currency and period dimension ids are resolved once here and compared against cell
        // dimension ids throughout the class.
        this.currencyDimensionId = system.getMainDimensionByDimType(DimensionType.CURRENCY).getId();
        this.periodDimensionId = system.getMainDimensionByDimType(DimensionType.PERIOD).getId();
        this.subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        periodStartEndMap = memberList.stream().map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        allDimIdSet = system.getDimList().stream().map(Dimension::getId).collect(Collectors.toSet());
        mainDimensionIds = system.getMainDimList().stream()
                .filter(Objects::nonNull)
                .map(Dimension::getId)
                .collect(Collectors.toSet());
        metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // The metric dimension is required, because metric members decide both the plan-amount
        // swap and the analysis-metric totals.
        if (EmptyUtil.isEmpty(metricDim)) {
            throw new KDBizException(ResManager.loadKDString("度量值维度不存在不存在，请检查体系【%s】度量值维度是否已经初始化", "FormulaProcessV3Action_0", "tmc-fpm-business", system.getName()));
        }
        templateMetricType2MetricMemberMap = metricDim.getAllDimMemberList().stream()
                .filter(MetricMember.class::isInstance)
                .map(MetricMember.class::cast)
                .collect(Collectors.toMap(key -> key.getTemplateMetricType().getCode(), Function.identity(), (a, b) -> a));
        // The ACTMAT and PLANAMT members must both exist.
        // filterNotActAmtMetricAndResetForReference rewrites a reference cell's ACTMAT member into
        // the PLANAMT member, so a missing member would break that swap.
        actAmtMetricMember = templateMetricType2MetricMemberMap.get(TemplateMetricType.ACTMAT.getCode());
        planAmtMetricMember = templateMetricType2MetricMemberMap.get(TemplateMetricType.PLANAMT.getCode());
        if (EmptyUtil.isEmpty(actAmtMetricMember) || EmptyUtil.isEmpty(planAmtMetricMember)) {
            throw new KDBizException(ResManager.loadKDString("度量值【计划额度】【已执行额度】不存在，请检查体系【%s】度量指标是否初始化", "FormulaProcessV3Action_1", "tmc-fpm-business", system.getName()));
        }
    }

    @Override
    public void execute(ReportModel reportModel) {
        // Each calc model is processed on its own. Only the fields set by the constructor are
        // shared between iterations.
        for (ReportCalcModel calcModel : reportModel.getReportCalcModelList()) {
            processFormula(calcModel);
        }
    }

    private void processFormula(ReportCalcModel reportCalcModel) {
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        if (EmptyUtil.isEmpty(dataValList)) return;
        // Only plain cells go into the main index: data cells that are neither reference cells nor
        // summaries. Totals are therefore built from leaf values only, never from other totals or
        // from reference-period values.
        List<CalcValColRowInfo> calcValColRowInfoList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        CalcValColQueryIndex queryIndex = build(calcValColRowInfoList, reportCalcModel);
        // Reference-period summaries are handled first, with their own index of reference cells,
        // so their formulas only point at reference cells.
        processSummaryForReference(reportCalcModel, dataValList);
        List<ReportCalcVal> summaryDataList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(ReportCalcVal::isSummary)
                .collect(Collectors.toList());
        // The first pass writes subtotal formulas (summary cells that are not totals). Here every
        // summary column counts as a subtotal column.
        processSummary(reportCalcModel, summaryDataList, queryIndex, reportCalcVal -> !reportCalcVal.isTotalSummary(), null);
        // The second pass handles totals. Only columns whose header is a total of subtotals count
        // as subtotal columns here, which switches processSummary to filterPeriodSummaryTotal.
        processSummary(reportCalcModel, summaryDataList, queryIndex, ReportCalcVal::isTotalSummary, ReportCalcVal::isTotalSummaryOfLittleSummary);
        // Period start/end handling runs after the summaries because it blanks some summary cells
        // that the passes above gave formulas. It also replaces period-start cell formulas with
        // links to period-end cells.
        processPeriodStartEndIfNeed(reportCalcModel, summaryDataList, queryIndex);
        // Summary-input and formula-input subjects are processed after the period links, so their
        // formulas overwrite earlier ones on the same cells.
        processSummaryAndFormulaIfNeed(reportCalcModel, queryIndex);
        // Analysis-metric subtotals run last. They replace any formula set above with a fixed
        // value.
        calTotalRowMetricVal(reportCalcModel, summaryDataList, reportCalcVal -> !reportCalcVal.isTotalSummary(), queryIndex);
    }

    /**
     * Builds subtotal formulas for reference-period summary cells only. Totals are left alone, and
     * the index holds only non-summary reference cells.
     */
    private void processSummaryForReference(ReportCalcModel reportCalcModel, List<ReportCalcVal> dataValList) {
        if (EmptyUtil.isEmpty(dataValList)) {
            logger.info("不存在小计或合计的cell");
            return;
        }
        List<ReportCalcVal> summaryDataList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(ReportCalcVal::isReferenceCell)
                .filter(ReportCalcVal::isSummary)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在非参考期间的小计或合计的cell");
            return;
        }
        // The order of filters differs from processFormula, but the set is the same: reference
        // data cells that are not summaries.
        List<CalcValColRowInfo> calcValColRowInfoList = dataValList.stream()
                .filter(ReportCalcVal::isReferenceCell)
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        CalcValColQueryIndex queryIndex = build(calcValColRowInfoList, reportCalcModel);
        processSummary(reportCalcModel, summaryDataList, queryIndex, reportCalcVal -> !reportCalcVal.isTotalSummary(), null);
        calTotalRowMetricVal(reportCalcModel, summaryDataList, reportCalcVal -> !reportCalcVal.isTotalSummary(), queryIndex);
    }

    /**
     * Chooses between two paths. The first only blanks summary cells on period-start/period-end
     * subject rows. The second also links each period-start subject to the previous period's end
     * value before blanking.
     */
    private void processPeriodStartEndIfNeed(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex) {
        Set<Long> periodStartEndSubjectIds = getPeriodStartEndSubjectIds();
        if (EmptyUtil.isEmpty(periodStartEndSubjectIds)) {
            logger.info("不存在期初期末科目");
            return;
        }
        // Every id here is a key of periodStartEndMap, because fillPeriodStartEndSubjectIds only
        // adds such keys. So getPeriodDirection is never null in this grouping.
        Map<PeriodDirection, Map<Long, AccountMember>> periodDirectionMapMap = periodStartEndSubjectIds.stream()
                .map(periodStartEndMap::get)
                .collect(Collectors.groupingBy(AccountMember::getPeriodDirection,
                        Collectors.mapping(Function.identity(), Collectors.toMap(DimMember::getId, Function.identity()))));
        // With no ending subjects in the template there is nothing to link. All selected start/end
        // subjects only get their summary cells blanked.
        Map<Long, AccountMember> periodEndMap = periodDirectionMapMap.getOrDefault(PeriodDirection.ENDING, Collections.emptyMap());
        if (periodEndMap == null || periodEndMap.isEmpty()) {
            logger.info("不存在期末科目");
            Map<Long, AccountMember> periodSubjects = periodStartEndMap.values()
                    .stream()
                    .filter(item -> periodStartEndSubjectIds.contains(item.getId()))
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodSubjects, queryIndex);
            return;
        }
        Map<Long, AccountMember> periodStartMap = periodDirectionMapMap.getOrDefault(PeriodDirection.BEGINNING, Collections.emptyMap());
        // An ending subject qualifies only when its associate account is itself a beginning
        // subject chosen in the template. An ending subject with no associate, or with an
        // unselected associate, is logged and skipped.
        Set<Long> needSetPeriodEndIdSet = new HashSet<>(periodStartMap.size());
        for (AccountMember accountMember : periodEndMap.values()) {
            AccountMember associateAccount = accountMember.getAssociateAccount();
            if (EmptyUtil.isEmpty(associateAccount)) {
                logger.info("期末科目：{}，没有关联的期初科目", accountMember.getName());
                continue;
            }
            Long periodStartSubjectId = associateAccount.getId();
            if (!periodStartMap.containsKey(periodStartSubjectId)) {
                logger.info("期末科目：{}没有对应的期初科目", accountMember.getName());
                continue;
            }
            needSetPeriodEndIdSet.add(accountMember.getId());
        }
        // No ending subject has a usable beginning partner, so only the blanking path runs.
        if (EmptyUtil.isEmpty(needSetPeriodEndIdSet)) {
            logger.info("不存在期初科目。。。");
            Map<Long, AccountMember> periodSubjects = periodStartEndMap.values()
                    .stream()
                    .filter(item -> periodStartEndSubjectIds.contains(item.getId()))
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodSubjects, queryIndex);
            return;
        }
        // Final map of linkable ending subjects. Every entry has a non-null associate beginning
        // account, which handleBeginEndDataCell relies on.
        Map<Long, AccountMember> periodEndFinalMap = needSetPeriodEndIdSet.stream()
                .map(periodEndMap::get)
                .filter(Objects::nonNull)
                .filter(periodEndAccount -> Objects.nonNull(periodEndAccount.getAssociateAccount()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        handleBeginEndDataCell(reportCalcModel, summaryDataList, queryIndex, periodEndFinalMap);
    }

    /**
     * Collects subject ids from the template's account settings tree. Beginning subjects are kept
     * only when they are entered manually; ending subjects are always kept.
     */
    protected Set<Long> getPeriodStartEndSubjectIds() {
        List<TemplateAccountSetting> accountSettings = report.getTemplate().getAccountSettings();
        Set<Long> periodStartEndSubjectIds = new HashSet<>(16);
        fillPeriodStartEndSubjectIds(accountSettings, periodStartEndSubjectIds);
        return periodStartEndSubjectIds;
    }

    /**
     * Only a Report gets this treatment; any other data source, such as a change report, returns
     * at once.
     */
    protected void handleBeginEndDataCell(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex,
                                          Map<Long, AccountMember> periodEndMap) {
        if (!Report.class.isInstance(report)) {
            return;
        }
        // Outside a planning report in SAVE status, no links are written. Summary cells are
        // blanked both for reference cells, through their own index, and for current cells.
        if (onlyNeedResetSummaryCell()) {
            List<ReportCalcVal> referenceSummaryDataList = reportCalcModel.getDataValList()
                    .stream()
                    .filter(ReportCalcVal::isDataCell)
                    .filter(ReportCalcVal::isReferenceCell)
                    .filter(ReportCalcVal::isSummary)
                    .collect(Collectors.toList());
            processSetProcessPeriodStartEndForReferencePeriodIfNeed(reportCalcModel, referenceQueryIndex -> resetSummaryCellForPeriodStart(reportCalcModel, referenceSummaryDataList, periodEndMap, referenceQueryIndex));
            resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodEndMap, queryIndex);
            return;
        }
        // Maps each sheet row to the subject header cell of an ending subject, expanding row
        // spans.
        Map<Integer, ReportCalcVal> subjectDimRowMap = getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodEndMap);
        // The reference-period copy of the map keeps only ending subjects that
        // DimensionInfoHelper.listBeginEndSubjectIds(system, true) returns. The current-period
        // pass below still uses the full map.
        Map<Long, AccountMember> refSubjectMap = new HashMap<>(periodEndMap);
        Set<Long> beginEndSubjectIds = DimensionInfoHelper.listBeginEndSubjectIds(system, true);
        for (Map.Entry<Long, AccountMember> memberEntry : periodEndMap.entrySet()) {
            if (!beginEndSubjectIds.contains(memberEntry.getKey())) {
                refSubjectMap.remove(memberEntry.getKey());
            }
        }
        // Reference-period values are copied forward only when the report's init flag is false.
        if (!((Report) report).getInitFlag()) {
            processSetProcessPeriodStartEndForReferencePeriodIfNeed(reportCalcModel, referenceQueryIndex -> doProcessSetPeriodStartByPeriodEndValue(reportCalcModel, referenceQueryIndex, refSubjectMap, subjectDimRowMap));
        }
        // The current period's period-start cells receive formulas that point at the previous
        // period's end cells.
        doProcessSetPeriodStartByPeriodEndValue(reportCalcModel, queryIndex, periodEndMap, subjectDimRowMap);
        resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodEndMap, queryIndex);
    }

    /**
     * Returns false only for a planning-template Report in SAVE status; every other case only
     * blanks summaries.
     */
    protected boolean onlyNeedResetSummaryCell() {
        if (!TemplateUseType.PLANING.equals(report.getTemplate().getTemplateUse())) {
            return true;
        }
        if (!Report.class.isInstance(report)) {
            return true;
        }
        Report targetReport = (Report) report;
        if (!ReportProcessStatus.SAVE.equals(targetReport.getProcessStatus())) {
            return true;
        }
        return false;
    }

    /**
     * Blanks the summary cells on rows of every period-direction subject, with no value, the text
     * "--" and no formula. Which summary cells are blanked is decided by getSummaryFilter.
     */
    protected void resetSummaryCellForPeriodStart(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList,
                                                  Map<Long, AccountMember> periodEndMap, CalcValColQueryIndex queryIndex) {
        // The map starts with the beginning partners of the ending subjects, then the ending
        // subjects themselves are added.
        Map<Long, AccountMember> periodStartMap = periodEndMap.values()
                .stream()
                .map(AccountMember::getAssociateAccount)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        periodStartMap.putAll(periodEndMap.values()
                .stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a)));
        Map<Integer, ReportCalcVal> subjectPeriodStartDimRowMap = getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodStartMap);
        // Adds rows of every other period-direction subject, so the reset covers all such subject
        // rows on the sheet.
        getAllBeginEndTermWithSummary(subjectPeriodStartDimRowMap, reportCalcModel, periodStartMap);
        Consumer<ReportCalcVal> resetFunction = getResetConsumer(reportCalcModel, queryIndex);
        Set<Integer> colLittleSumIndex = new HashSet<>(128);
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        Set<Integer> periodAllIndex = new HashSet<>(colDimValList.size());
        // Collects the columns covered by summary period headers. For a non-summary header the
        // lambda returns on its first iteration, so its columns are never added.
        colDimValList.stream()
                .filter(rc -> Objects.equals(rc.getDimensionId(), periodDimensionId))
                .forEach(rc -> {
                    int col = rc.getCol();
                    for (int i = col; i < col + rc.getColSpan(); i++) {
                        if (!rc.isSummary()) {
                            return;
                        }
                        periodAllIndex.add(i);
                    }
                });
        // Columns under headers that are totals of subtotals. getSummaryFilter always accepts
        // cells in these columns.
        colDimValList.stream()
                .filter(ReportCalcVal::isSummary)
                .filter(ReportCalcVal::isTotalSummary)
                .filter(ReportCalcVal::isTotalSummaryOfLittleSummary)
                .forEach(reportCalcVal -> {
                    int col = reportCalcVal.getCol();
                    for (int i = col; i < col + reportCalcVal.getColSpan(); i++) {
                        colLittleSumIndex.add(i);
                    }
                });
        Predicate<ReportCalcVal> summaryFilter = getSummaryFilter(colLittleSumIndex, periodAllIndex);
        // Only summary cells on the collected subject rows that pass the filter are reset.
        summaryDataList.stream()
                .filter(reportCalcVal -> subjectPeriodStartDimRowMap.containsKey(reportCalcVal.getRow()))
                .filter(summaryFilter::test)
                .forEach(resetFunction::accept);
    }

    /**
     * Adds rows to the map it is given, in place. It covers every subject row whose member has a
     * period direction and is not already a key of the passed map, expanding each header's row
     * span.
     */
    private void getAllBeginEndTermWithSummary(Map<Integer, ReportCalcVal> subjectPeriodStartDimRowMap, ReportCalcModel reportCalcModel, Map<Long, AccountMember> periodEndMap) {
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        Set<Long> accountMemberList = memberList.stream().map(AccountMember.class::cast).filter(acc -> !periodEndMap.containsKey(acc.getId())).filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection())).map(DimMember::getId).collect(Collectors.toSet());
        Consumer<ReportCalcVal> subjectFillRowMapConsumer = reportCalcVal -> {
            int row = reportCalcVal.getRow();
            for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                subjectPeriodStartDimRowMap.put(i, reportCalcVal);
            }
        };
        reportCalcModel.getRowDimValList().stream().filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDim.getId())).filter(reportCalcVal -> accountMemberList.contains(reportCalcVal.getValue())).forEach(subjectFillRowMapConsumer);
    }

    /**
     * The reset turns the cell into text, so it shows "--" instead of a zero and keeps no formula
     * that could refill it.
     */
    protected Consumer<ReportCalcVal> getResetConsumer(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
        Consumer<ReportCalcVal> resetFunction = reportCalcVal -> {
            reportCalcVal.setValue(null);
            reportCalcVal.setDisplayVal("--");
            reportCalcVal.getValueType().setReportCellType(ReportCellType.TEXT);
            reportCalcVal.setFormula(null);
        };
        return resetFunction;
    }

    /**
     * True only for an ending subject that has no associate account and whose input type is
     * FORMULA. When the template has any account settings, only a FORMULA setting for this id
     * counts and the member's own input type is ignored. The member's input type is used only when
     * the template has no settings at all.
     */
    protected boolean isFormulaUnlinkedPeriodEnd(Object subjectMemberId) {
        if (!(subjectMemberId instanceof Long)) return false;
        Long memberId = (Long) subjectMemberId;
        AccountMember accountMember = periodStartEndMap.get(memberId);
        if (accountMember == null || !accountMember.getPeriodDirection().isEnding()) return false;
        if (accountMember.getAssociateAccount() != null) return false;
        List<TemplateAccountSetting> accountSettings = report.getTemplate().getAccountSettings();
        if (!EmptyUtil.isEmpty(accountSettings)) {
            return accountSettings.stream()
                    .filter(Objects::nonNull)
                    .anyMatch(setting -> Objects.equals(setting.getAccountMemId(), memberId) && ReportInputType.FORMULA == setting.getInputType());
        }
        return accountMember.getInputType() == ReportInputType.FORMULA;
    }

    /**
     * A summary cell is reset when any of these holds: it is a total and the period column
     * dimension sits at level 1; its column is a total-of-subtotals column; or it is a subtotal
     * that is not a total. Every other cell yields false.
     */
    protected Predicate<ReportCalcVal> getSummaryFilter(Set<Integer> colLittleSumIndex, Set<Integer> periodAllIndex) {
        int periodDimLevel = getPeriodDimLevel();
        Predicate<ReportCalcVal> summaryFilter = reportCalcVal -> {
            if (reportCalcVal.isTotalSummary() && periodDimLevel == 1) {
                return true;
            }
            if (colLittleSumIndex.contains(reportCalcVal.getCol())) {
                return true;
            }
            if (!reportCalcVal.isTotalSummary() && reportCalcVal.isSummary()) {
                return true;
            }
            if (!periodAllIndex.contains(reportCalcVal.getCol())) {
                return false;
            }
            return false;
        };
        return summaryFilter;
    }

    /**
     * Level of the first period dimension in the template's column dimensions, or -1 when there is
     * none.
     */
    protected int getPeriodDimLevel() {
        ReportTemplate template = report.getTemplate();
        Optional<TemplateDim> first = template.getColDimList().stream().filter(td -> td.getDimType() == DimensionType.PERIOD).findFirst();
        if (!first.isPresent()) {
            return -1;
        }
        TemplateDim periodDim = first.get();
        return periodDim.getLevel();
    }

    /**
     * Runs the callback only under all of these conditions: the report is a Report with a
     * reference period member; the reference period type has the same report period id as the
     * report; the template has a report type for that id; and that report type's reference
     * positions include the ACTMAT metric.
     */
    protected void processSetProcessPeriodStartEndForReferencePeriodIfNeed(ReportCalcModel reportCalcModel, Consumer<CalcValColQueryIndex> callBack) {
        if (!Report.class.isInstance(report)) {
            return;
        }
        Report targetReport = (Report) report;
        PeriodMember referencePeriodMember = targetReport.getReferencePeriodMember();
        if (EmptyUtil.isEmpty(referencePeriodMember)) {
            return;
        }
        ReportPeriodType reportPeriodType = targetReport.getReportPeriodType();
        ReportPeriodType referencePeriodType = targetReport.getReferencePeriodType();
        if (EmptyUtil.isEmpty(reportPeriodType) || EmptyUtil.isEmpty(referencePeriodType)) {
            return;
        }
        if (!Objects.equals(referencePeriodType.getReportPeriodId(), reportPeriodType.getReportPeriodId())) {
            return;
        }
        ReportTemplate template = report.getTemplate();
        Optional<TemplateReportType> first = template.getReportTypeList()
                .stream()
                .filter(reportType -> Objects.equals(reportType.getReportTypeId(), reportPeriodType.getReportPeriodId()))
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        TemplateReportType templateReportType = first.get();
        List<MetricMember> referencePosList = templateReportType.getReferencePosList();
        if (EmptyUtil.isEmpty(referencePosList)) {
            return;
        }
        Optional<MetricMember> actPosOptional = referencePosList
                .stream()
                .filter(metricMember -> Objects.equals(metricMember.getTemplateMetricType(), TemplateMetricType.ACTMAT))
                .findFirst();
        if (!actPosOptional.isPresent()) {
            return;
        }
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        if (EmptyUtil.isEmpty(dataValList)) {
            return;
        }
        // This index holds every data cell, reference or not and summaries included, so a
        // reference end cell can find its target start cell among the current cells.
        List<CalcValColRowInfo> referenceDataCellList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(referenceDataCellList)) {
            return;
        }
        CalcValColQueryIndex queryIndex = build(referenceDataCellList, reportCalcModel);
        callBack.accept(queryIndex);
    }

    /**
     * For each cell on an ending-subject row, rewrites the cell's dimension info to the beginning
     * subject and the following period, then finds the matching target cell. A reference source
     * copies its value into an empty target. A current source gives the target a formula that
     * equals the source cell.
     */
    protected void doProcessSetPeriodStartByPeriodEndValue(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex, Map<Long,AccountMember> periodEndMap, Map<Integer, ReportCalcVal> subjectDimRowMap) {
        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryIndex.getDataMap();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        BiFunction<Long, Long, Long> periodMemberFunction = getNextPeriodMemberFunction(periodEndMap.keySet());
        // Reference non-summary cells are the preferred sources; when the index has none, every
        // indexed cell is scanned instead.
        Collection<ReportCalcVal> reportCalcValList = dataMap.values()
                .stream()
                .filter(ReportCalcVal::isReferenceCell)
                .filter(ReportCalcVal::isDataCell)
                .filter(rc -> !rc.isSummary())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(reportCalcValList)) {
            reportCalcValList = dataMap.values();
        }
        ReportTemplate template = report.getTemplate();
        Map<Long, TemplateAccountSetting> formulaSubjectMap = template.getAccountSettings()
                .stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));

        // The first FORMULA setting per subject wins, and a setting without formula text is kept
        // with empty text.
        Map<Long, String> accountFormulaMap = template.getAccountSettings()
                .stream()
                .filter(item -> item.getInputType() == ReportInputType.FORMULA)
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, item -> Objects.toString(item.getFormula(), ""), (a, b) -> a));
        // Beginning subject id mapped to the ending subjects linked to it that have a formula
        // setting, ordered by sort code. checkMultiEndSubject takes the last one as the default
        // choice.
        Map<Long, List<AccountMember>> beginMultiMapEnd = subjectDim.getAllDimMemberList(AccountMember.class)
                .stream()
                .filter(i -> Objects.nonNull(i.getPeriodDirection()) && Objects.nonNull(i.getAssociateAccount()))
                .filter(i -> accountFormulaMap.containsKey(i.getId()))
                .sorted(Comparator.comparing(DimMember::getSortCode))
                .collect(Collectors.groupingBy(i -> i.getAssociateAccount().getId()));
        Map<Long, Long> multiEndFindOneFormulaMap = multiEndFindOneFormula(accountFormulaMap, beginMultiMapEnd);
        for (ReportCalcVal reportCalcVal : reportCalcValList) {
            int row = reportCalcVal.getRow();
            if (!subjectDimRowMap.containsKey(row)) {
                continue;
            }
            ReportCalcVal subjectDimCalVal = subjectDimRowMap.get(row);
            Object subjectPeriodEndId = subjectDimCalVal.getValue();
            if (!(subjectPeriodEndId instanceof Long)) {
                continue;
            }
            // Despite the variable name, this is the ending subject read from the row header.
            Long beginId = (Long) subjectPeriodEndId;
            AccountMember endMember = periodEndMap.get(beginId);
            if (EmptyUtil.isEmpty(endMember)) {
                continue;
            }
            AccountMember accountMemberPeriodStart = endMember.getAssociateAccount();
            if (EmptyUtil.isEmpty(accountMemberPeriodStart)) {
                continue;
            }
            // When one beginning subject has several ending subjects, only the chosen one drives
            // it. Every other ending subject keeps or gets the formula from its own template
            // setting.
            if (checkMultiEndSubject(multiEndFindOneFormulaMap, beginMultiMapEnd, accountMemberPeriodStart.getId(), endMember.getId())) {
                // 同一期初科目关联多个期末科目时，非选定的期末科目按自身公式处理
                processFormulaItemIfNeed(subjectDimCalVal, reportCalcModel, formulaSubjectMap, dataMap, indexQueryMap, reportCalcVal);
                continue;
            }
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), row);
            // Cells without a metric are skipped. A reference cell continues only as ACTMAT, and
            // its metric is switched to PLANAMT in place.
            if (filterNotActAmtMetricAndResetForReference(reportCalcVal, dimensionInfo)) {
                continue;
            }
            // The subject is swapped to the beginning partner. The returned value is the original
            // ending subject id, which the period mapping below needs.
            Long originalSubjectId = updateDimensionInfoBean(dimensionInfo, subjectDimCalVal.getDimensionId(), originalId -> accountMemberPeriodStart.getId());
            if (EmptyUtil.isEmpty(originalSubjectId)) {
                continue;
            }
            // The period member is replaced by the next period, for example the last month's end
            // value feeding the next month's start cell.
            Long originalPeriodId = updateDimensionInfoBean(dimensionInfo, periodDim.getId(), originalId -> periodMemberFunction.apply(originalSubjectId, originalId));
            if (EmptyUtil.isEmpty(originalPeriodId)) {
                continue;
            }
            String colRowInfo = indexQueryMap.find(dimensionInfo);
            if (EmptyUtil.isEmpty(colRowInfo)) {
                continue;
            }
            ReportCalcVal reportCalcValSubjectStart = dataMap.get(colRowInfo);
            // The target stays editable only when its source is a reference cell; a target driven
            // by a formula is locked.
            setEnable(reportCalcValSubjectStart, reportCalcVal);
            // A reference value is copied only into an empty target, so a value already entered is
            // never overwritten.
            if (reportCalcVal.isReferenceCell()) {
                if (EmptyUtil.isEmpty(reportCalcValSubjectStart.getValue())) {
                    reportCalcValSubjectStart.setValue(reportCalcVal.getValue());
                    reportCalcValSubjectStart.setDisplayVal(reportCalcVal.getDisplayVal());
                }
                continue;
            }
            // The target's formula is just the source cell's address, so it always mirrors the
            // previous period's end value.
            String formula = ExcelUtils.xy2Pos(reportCalcVal.getCol(), reportCalcVal.getRow());
            reportCalcValSubjectStart.setFormula(getFormula(formula, reportCalcValSubjectStart, dataMap));
        }
    }

    /**
     * For each beginning subject, counts the ending subjects whose formula text contains the
     * beginning id's digits. Exactly one match marks that ending subject as linked. For example,
     * beginning 101 with ending A "[101]+[7]" and ending B "[55]" maps 101 to A. Zero or several
     * matches leave no entry.
     */
    private Map<Long, Long> multiEndFindOneFormula(Map<Long, String> accountFormulaMap, Map<Long, List<AccountMember>> beginMultiMapEnd) {
        Map<Long, Long> endFormulaLinkMap = new HashMap<>(1);
        for (Map.Entry<Long, List<AccountMember>> entry : beginMultiMapEnd.entrySet()) {
            Long beginId = entry.getKey();
            List<AccountMember> accountMembers = entry.getValue();
            if (EmptyUtil.isEmpty(accountMembers)) continue;
            List<Integer> matchIndex = new ArrayList<>(accountMembers.size());
            for (int i = 0; i < accountMembers.size(); i++) {
                AccountMember accountMember = accountMembers.get(i);
                String formula = accountFormulaMap.get(accountMember.getId());
                if (EmptyUtil.isEmpty(formula)) continue;
                if (formula.contains(beginId.toString())) {
                    matchIndex.add(i);
                }
            }
            if (matchIndex.size() == 1) {
                AccountMember accountMember = accountMembers.get(matchIndex.get(0));
                if (Objects.nonNull(accountMember)) {
                    endFormulaLinkMap.put(beginId, accountMember.getId());
                }
            }
        }
        return endFormulaLinkMap;
    }

    /**
     * Returns true when this ending subject is not the one that drives the beginning subject. The
     * driver is the single formula match when there is one, otherwise the last ending subject by
     * sort code. A beginning subject with no list always returns false.
     */
    private boolean checkMultiEndSubject(Map<Long, Long> accountFormulaMap, Map<Long, List<AccountMember>> beginMultiMapEnd, Long beginId, Long endId) {
        List<AccountMember> accountMembers = beginMultiMapEnd.get(beginId);
        if (EmptyUtil.isEmpty(accountMembers)) {
            return false;
        }
        Long onlyOneFormulaLinkBegin = accountFormulaMap.get(beginId);
        if (Objects.nonNull(onlyOneFormulaLinkBegin)) {
            return !Objects.equals(endId, onlyOneFormulaLinkBegin);
        } else {
            AccountMember lastOneEndMember = accountMembers.get(accountMembers.size() - 1);
            Long memId = lastOneEndMember.getId();
            return !Objects.equals(endId, memId);
        }
    }

    protected boolean filterAdjustMember(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        return false;
    }

    /**
     * The target cell becomes enabled exactly when the source is a reference cell.
     */
    private void setEnable(ReportCalcVal reportCalcValSubjectStart, ReportCalcVal reportCalcVal) {
        reportCalcValSubjectStart.setEnable(reportCalcVal.isReferenceCell());
    }

    /**
     * Returns true to skip the cell. Cells without a metric dimension are skipped, and
     * non-reference cells always pass unchanged. A reference cell passes only if its metric is
     * ACTMAT, and its metric member is rewritten to PLANAMT in place. The next-period lookup then
     * finds the plan-amount cell, so executed amounts of the reference period feed planned
     * amounts.
     */
    protected boolean filterNotActAmtMetricAndResetForReference(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        int index = dimensionIdList.indexOf(metricDim.getId());
        if (index == -1) {
            return true;
        }
        if (!reportCalcVal.isReferenceCell()) {
            return false;
        }
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        Object currentMemberId = memberIdList.get(index);
        if (!Objects.equals(currentMemberId, actAmtMetricMember.getId())) {
            return true;
        }
        memberIdList.set(index, planAmtMetricMember.getId());
        return false;
    }

    /**
     * Maps every row covered by a subject header whose member is a key of the given map to that
     * header cell. A header spanning rows 4 to 6 fills keys 4, 5 and 6. Header values are cast to
     * Long.
     */
    protected Map<Integer, ReportCalcVal> getAllPeriodEndSubjectRowDimInfo(ReportCalcModel reportCalcModel, Map<Long, AccountMember> periodEndMap) {
        Map<Integer, ReportCalcVal> subjectDimRowMap = new HashMap<>(64);
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        reportCalcModel.getRowDimValList()
                .stream()
                .filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDim.getId()))
                .filter(reportCalcVal -> periodEndMap.containsKey((Long) reportCalcVal.getValue()))
                .forEach(reportCalcVal -> {
                    int row = reportCalcVal.getRow();
                    for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                        subjectDimRowMap.put(i, reportCalcVal);
                    }
                });
        return subjectDimRowMap;
    }

    /**
     * Builds a function that maps an ending subject's period member to the following period
     * member. Any other subject keeps its period.
     */
    private BiFunction<Long, Long, Long> getNextPeriodMemberFunction(Set<Long> periodEndSubjectIds) {
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        List<PeriodMember> periodMembers = report.getPeriodMemberList();
        // The first period member of the report is treated as the current period.
        PeriodMember currentPeriodMember = periodMembers.get(0);
        Map<Long, Integer> periodMemberIndex = new HashMap<>(periodMembers.size() * 4);
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        Map<Long, Integer> periodMemberRollIndex = new HashMap<>(periodMembers.size());
        List<PeriodMember> rollPeriodMemberList = Collections.emptyList();
        List<PeriodMember> periodMemberList = new ArrayList<>(periodMembers);
        // In roll mode the other members, sorted by start date, form a second list, and the main
        // list holds only the current period.
        if (needCacheRollIndex()) {
            rollPeriodMemberList = periodMembers.stream().filter(periodMember -> periodMember != currentPeriodMember).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
            generateIndex(rollPeriodMemberList, periodMemberRollIndex);
            periodMemberList = Collections.singletonList(currentPeriodMember);
        }
        // With a detail period type the main list becomes the detail children, for example the
        // months of a quarter, sorted by start date.
        if (EmptyUtil.isNoEmpty(detailPeriodType)) {
            periodMemberList = periodMemberList.stream().map(DimMember::getChildren).flatMap(Collection::stream).map(PeriodMember.class::cast).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        }
        // A matching reference period is put first, so its successor is the first period of the
        // report.
        addReferencePeriodMemberIfNeed(periodMemberList);
        generateIndex(periodMemberList, periodMemberIndex);
        List<PeriodMember> periodMemberListFinal = periodMemberList;
        List<PeriodMember> rollPeriodMemberListFinal = rollPeriodMemberList;
        return (originalSubjectId, originalPeriodId) -> {
            if (!periodEndSubjectIds.contains(originalSubjectId)) {
                return originalPeriodId;
            }
            // A period at the end of the main list continues into the first roll period, or
            // returns 0 without rolls. For example, with months Jan to Mar and roll quarters Q2
            // and Q3, Mar maps to Q2 and Q2 maps to Q3.
            if (periodMemberIndex.containsKey(originalPeriodId)) {
                Long nextPeriod = getNextPeriod(periodMemberIndex, periodMemberListFinal, originalPeriodId);
                if (Objects.equals(nextPeriod, -1L)) {
                    return EmptyUtil.isNoEmpty(rollPeriodMemberListFinal) ? rollPeriodMemberListFinal.get(0).getId().longValue() : 0L;
                }
                return nextPeriod;
            }
            // Within the roll list the successor is the next roll period. The last roll period
            // gets -1 from getNextPeriod.
            if (periodMemberRollIndex.containsKey(originalPeriodId)) {
                return getNextPeriod(periodMemberRollIndex, rollPeriodMemberListFinal, originalPeriodId);
            }
            // A period found in neither index maps to 0.
            return 0L;
        };
    }

    /**
     * The reference period is added only for a Report whose reference member has the same period
     * type id as the report period.
     */
    private void addReferencePeriodMemberIfNeed(List<PeriodMember> periodMemberList) {
        if (!Report.class.isInstance(report)) {
            return;
        }
        Report targetReport = (Report) report;
        PeriodMember referencePeriodMember = targetReport.getReferencePeriodMember();
        if (Objects.isNull(referencePeriodMember)) {
            return;
        }
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        if (!Objects.equals(referencePeriodMember.getPeriodTypeId(), reportPeriodType.getReportPeriodId())) {
            return;
        }
        periodMemberList.add(0, referencePeriodMember);
    }

    /**
     * Returns the id of the member after the given index. It returns -1 when the member is the
     * last one, and 0 when the index lies beyond the list. For example, with size 3, index 1 gives
     * the member at 2 and index 2 gives -1.
     */
    private Long getNextPeriod(Map<Long, Integer> periodMemberIndex, List<PeriodMember> periodMemberList, Long originalPeriodId) {
        Integer index = periodMemberIndex.get(originalPeriodId);
        Integer nextIndex = index + 1;
        if (nextIndex > periodMemberList.size()) {
            return 0L;
        }
        if (nextIndex == periodMemberList.size()) {
            return -1L;
        }
        return periodMemberList.get(nextIndex).getId();
    }

    /**
     * Records each member's position. A member appearing twice keeps its later position.
     */
    private void generateIndex(List<PeriodMember> periodMemberList, Map<Long, Integer> periodMemberIndex) {
        for (int i = 0; i < periodMemberList.size(); i++) {
            PeriodMember periodMember = periodMemberList.get(i);
            periodMemberIndex.put(periodMember.getId(), i);
        }
    }

    /**
     * Roll indexing is used only when all of these hold: there is a detail period type, more than
     * one period member, the report is a Report, and rolls do not contain detail.
     */
    private boolean needCacheRollIndex() {
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if (EmptyUtil.isEmpty(detailPeriodType)) {
            return false;
        }
        List<PeriodMember> periodMembers = report.getPeriodMemberList();
        if (!EmptyUtil.isEmpty(periodMembers) && periodMembers.size() != 1) {
            if (!Report.class.isInstance(report)) {
                return false;
            }
            Report targetReport = (Report) report;
            if (targetReport.isRollContainsDetail()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Replaces the member at the dimension's position, using the callback on the old value, and
     * returns the old member id. When the dimension is absent nothing changes and 0 is returned.
     * The bean is changed in place.
     */
    private Long updateDimensionInfoBean(DimensionInfoBean dimensionInfo, Long dimensionId, Function<Long, Long> callBack) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        int index = dimensionIdList.indexOf(dimensionId);
        if (index == -1) {
            return 0L;
        }
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        Long originalMemberId = (Long) memberIdList.get(index);
        memberIdList.set(index, callBack.apply(originalMemberId));
        return originalMemberId;
    }

    /**
     * Walks the settings tree depth first. Children are always visited, even when the parent
     * itself is skipped or is not a period subject.
     */
    private void fillPeriodStartEndSubjectIds(List<TemplateAccountSetting> accountSettings, Set<Long> periodStartEndSubjectIds) {
        if (EmptyUtil.isEmpty(accountSettings)) {
            return;
        }
        for (TemplateAccountSetting accountSetting : accountSettings) {
            Long accountMemId = accountSetting.getAccountMemId();
            if (periodStartEndMap.containsKey(accountMemId)) {
                AccountMember accountMember = periodStartEndMap.get(accountMemId);
                if (!(accountMember.getPeriodDirection() == PeriodDirection.BEGINNING && accountSetting.getInputType() != ReportInputType.MANUAL_INPUT)) {
                    periodStartEndSubjectIds.add(accountMemId);
                }
            }
            fillPeriodStartEndSubjectIds(accountSetting.getChildren(), periodStartEndSubjectIds);
        }
    }

    /**
     * Runs only for editable planning reports and staged or committed change reports; see
     * needDisposeFormulaAndSummary.
     */
    protected void processSummaryAndFormulaIfNeed(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
        if (!needDisposeFormulaAndSummary()) {
            return;
        }
        Map<Integer, ReportCalcVal> subjectRowMap = getSubjectRowInfo(reportCalcModel);
        doProcessSummaryAndFormula(subjectRowMap, reportCalcModel, queryIndex);
    }

    /**
     * Maps every sheet row to the subject header cell that covers it, expanding row spans.
     */
    protected Map<Integer, ReportCalcVal> getSubjectRowInfo(ReportCalcModel reportCalcModel) {
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        Dimension subjectDimension = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<Integer, ReportCalcVal> subjectRowMap = new HashMap<>(128);
        rowDimValList.stream()
                .filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDimension.getId()))
                .forEach(reportCalcVal -> {
                    int row = reportCalcVal.getRow();
                    for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                        subjectRowMap.put(i, reportCalcVal);
                    }
                });
        return subjectRowMap;
    }

    /**
     * For each indexed cell on a subject row, builds a sum formula if the subject has summary
     * input, then a translated template formula if it has formula input. The first setting per
     * subject id wins in each map.
     */
    protected void doProcessSummaryAndFormula(Map<Integer, ReportCalcVal> subjectRowMap, ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
        ReportTemplate template = report.getTemplate();
        Map<Long, TemplateAccountSetting> summarySubjectMap = template.getAccountSettings()
                .stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.SUMMARY == item.getInputType())
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));
        Map<Long, TemplateAccountSetting> formulaSubjectMap = template.getAccountSettings()
                .stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));
        Map<String, ReportCalcVal> dataMap = queryIndex.getDataMap();
        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        for (ReportCalcVal reportCalcVal : dataMap.values()) {
            int row = reportCalcVal.getRow();
            ReportCalcVal subject = subjectRowMap.get(row);
            if (EmptyUtil.isEmpty(subject)) {
                continue;
            }
            processSummaryItemIfNeed(subject, reportCalcModel, summarySubjectMap, dataMap, indexQueryMap, reportCalcVal);
            processFormulaItemIfNeed(subject, reportCalcModel, formulaSubjectMap, dataMap, indexQueryMap, reportCalcVal);
        }
    }

    /**
     * Translates a template formula such as "[11]-[12]" into cell addresses. Each subject
     * placeholder becomes the address of the cell that shares all other members with this cell,
     * and a placeholder with no such cell becomes "0". For example, if [11] is found at C4 and
     * [12] is not found, the result is "C4-0".
     */
    private void processFormulaItemIfNeed(ReportCalcVal subjectRowDim, ReportCalcModel reportCalcModel, Map<Long, TemplateAccountSetting> formulaSubjectMap, Map<String, ReportCalcVal> dataMap, ReportDataIndexQueryMap<String> indexQueryMap, ReportCalcVal reportCalcVal) {
        Object subjectId = subjectRowDim.getValue();
        if (!formulaSubjectMap.containsKey(subjectId)) {
            return;
        }
        TemplateAccountSetting accountSetting = formulaSubjectMap.get(subjectId);
        String formula = accountSetting.getFormula();
        if (EmptyUtil.isEmpty(formula)) {
            return;
        }
        Map<Long, String> subjectIdItemMap = getFormulaChildItem(formula);
        if (subjectIdItemMap.isEmpty()) {
            return;
        }
        // The subject position of this bean is overwritten for each referenced subject, so the
        // bean is not reused afterwards.
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
        Long subjectDimDimensionId = subjectRowDim.getDimensionId();
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        int index = dimensionIdList.indexOf(subjectDimDimensionId);
        if (index == -1) {
            return;
        }
        for (Map.Entry<Long, String> entry : subjectIdItemMap.entrySet()) {
            Long formulaChildItem = entry.getKey();
            dimensionInfo.getMemberIdList().set(index, formulaChildItem);
            String colRowInfo = indexQueryMap.find(dimensionInfo);
            if (EmptyUtil.isEmpty(colRowInfo)) {
                // Because the placeholders keep their brackets, replacing "[1]" never touches
                // "[11]".
                formula = formula.replace(subjectIdItemMap.get(formulaChildItem), "0");
                continue;
            }
            ReportCalcVal reportCalcValFormulaChildItem = dataMap.get(colRowInfo);
            String formulaItem = ExcelUtils.xy2Pos(reportCalcValFormulaChildItem.getCol(), reportCalcValFormulaChildItem.getRow());
            formula = formula.replace(subjectIdItemMap.get(formulaChildItem), formulaItem);
        }
        if (EmptyUtil.isEmpty(formula)) {
            return;
        }
        reportCalcVal.setFormula(getFormula(formula, reportCalcVal, dataMap));
    }

    /**
     * Strips parentheses and splits on '+', '-' and '|', then keeps only parts that are exactly
     * "[digits]". For example "([11]+[12])-3" gives {11:"[11]", 12:"[12]"}. A part with
     * surrounding spaces does not match and is ignored.
     */
    private Map<Long, String> getFormulaChildItem(String formula) {
        if (EmptyUtil.isEmpty(formula)) {
            return Collections.emptyMap();
        }
        String[] formulaItemArr = formula.replaceAll("\\(", "").replaceAll("\\)", "").split("[\\+|\\-]");
        Map<Long, String> subjectIdItemMap = new HashMap<>(formulaItemArr.length);
        for (String formulaItem : formulaItemArr) {
            if (formulaItem.matches("^(\\[)[0-9]+(\\])$")) {
                Long subjectId = Long.valueOf(formulaItem.replace("[", "").replace("]", ""));
                subjectIdItemMap.put(subjectId, formulaItem);
            }
        }
        return subjectIdItemMap;
    }

    /**
     * For a summary-input subject, collects the cells of each direct child subject that share this
     * cell's other members, and writes their sum. No currency rates are applied, because the
     * currency map is empty.
     */
    private void processSummaryItemIfNeed(ReportCalcVal subjectRowDim, ReportCalcModel reportCalcModel, Map<Long, TemplateAccountSetting> summarySubjectMap, Map<String, ReportCalcVal> dataMap, ReportDataIndexQueryMap<String> indexQueryMap, ReportCalcVal reportCalcVal) {
        Long subjectDimensionId = subjectRowDim.getDimensionId();
        Object subjectId = subjectRowDim.getValue();
        if (EmptyUtil.isEmpty(subjectId)) {
            return;
        }
        if (!summarySubjectMap.containsKey(subjectId)) {
            return;
        }
        TemplateAccountSetting accountSetting = summarySubjectMap.get(subjectId);
        List<TemplateAccountSetting> children = accountSetting.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        int index = dimensionIdList.indexOf(subjectDimensionId);
        List<String> childResultList = new ArrayList<>(64);
        for (TemplateAccountSetting child : children) {
            dimensionInfo.getMemberIdList().set(index, child.getAccountMemId());
            childResultList.addAll(indexQueryMap.findList(dimensionInfo));
        }
        if (EmptyUtil.isEmpty(childResultList)) {
            return;
        }
        List<ReportCalcVal> reportCalcValList = childResultList.stream().map(dataMap::get).collect(Collectors.toList());
        reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, Collections.emptyMap()));
    }

    /**
     * Only planning templates that are not of type DETAIL qualify. Of those, only a Report in SAVE
     * status, or a change report whose record is STAGE or COMMITTED, returns true.
     */
    protected boolean needDisposeFormulaAndSummary() {
        ReportTemplate template = report.getTemplate();
        if (template.getTemplateType() == TemplateType.DETAIL) {
            return false;
        }
        TemplateUseType templateUse = template.getTemplateUse();
        if (!TemplateUseType.PLANING.equals(templateUse)) {
            return false;
        }
        if (Report.class.isInstance(report)) {
            Report planReport = (Report) report;
            if (ReportProcessStatus.SAVE.equals(planReport.getProcessStatus())) {
                return true;
            }
        }
        if (PlanChangeReport.class.isInstance(report)) {
            PlanChangeReport changeReport = (PlanChangeReport) report;
            if (changeReport.getRecordBillStatus() == BillStatus.STAGE || changeReport.getRecordBillStatus() == BillStatus.COMMITTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a sum formula into each summary cell chosen by sumPredicate. The terms are the
     * indexed cells that match the summary cell's dimension info, narrowed by period range where
     * the summary sits in a period subtotal column.
     */
    protected void processSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex, Predicate<ReportCalcVal> sumPredicate, Predicate<ReportCalcVal> colLittleSumCellFilter) {
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }
        Set<Integer> rowLittleSumIndex = new HashSet<>(128);
        Set<Integer> colLittleSumIndex = new HashSet<>(128);
        // In detail templates a summary only adds cells from its own row.
        boolean isDetail = report.getTemplate().getTemplateType().isDetail();
        List<ReportCalcVal> littleSumCells = summaryDataList.stream().filter(sumPredicate).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(littleSumCells)) {
            logger.info("不存在小计或合计cell");
            return;
        }
        fillRowAndColIndex(rowLittleSumIndex, colLittleSumIndex, reportCalcModel, colLittleSumCellFilter);
        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryIndex.getDataMap();
        // Runs in parallel. Each iteration only writes its own summary cell.
        littleSumCells.parallelStream().forEach(reportCalcVal -> {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
            filterNullIfNeed(dimensionInfo);
            List<String> list = indexQueryMap.findList(dimensionInfo);
            if (EmptyUtil.isEmpty(list)) {
                return;
            }
            List<ReportCalcVal> reportCalcValList = list.stream().distinct()
                    .map(dataMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (isDetail) {
                reportCalcValList = reportCalcValList.stream()
                        .filter(rcv -> rcv.getRow() == reportCalcVal.getRow())
                        .collect(Collectors.toList());
            }
            List<ReportCalcVal> filterResult;
            // A non-null colLittleSumCellFilter marks the totals pass, which narrows by the period
            // node's children. Otherwise, a cell that is both a row and a column subtotal narrows
            // by column range only, and any other cell narrows by column range on its own row.
            if (rowLittleSumIndex.contains(row) && colLittleSumIndex.contains(col)) {
                if (Objects.nonNull(colLittleSumCellFilter)) {
                    filterResult = filterPeriodSummaryTotal(reportCalcModel, reportCalcVal, reportCalcValList, colLittleSumIndex);
                } else {
                    filterResult = filterPeriodSummaryForRowAndColSubtotal(reportCalcModel, reportCalcVal, reportCalcValList);
                }
            } else {
                if (Objects.nonNull(colLittleSumCellFilter)) {
                    filterResult = filterPeriodSummaryTotal(reportCalcModel, reportCalcVal, reportCalcValList, colLittleSumIndex);
                } else {
                    filterResult = filterPeriodSummary(reportCalcModel, rowLittleSumIndex, reportCalcVal, reportCalcValList);
                }
            }
            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, filterResult);
            reportCalcVal.setFormula(getSumFormula(reportCalcVal, filterResult, currencyInfoMap));
            // Percent cells become an average instead of a sum.
            if (reportCalcVal.getValueType().getReportCellType() == ReportCellType.PERCENT) {
                handlePercentVal(reportCalcVal, filterResult);
            }
        });
    }

    /**
     * In a total-of-subtotals column, walks up the column tree from the cell's leaf to the first
     * period-dimension node. It then keeps only cells whose columns hold that node's child
     * members. The walk skips totals of subtotals and nodes of other dimensions, and stops at the
     * root. If the node reached is not a period node, the list is returned unchanged.
     */
    private List<ReportCalcVal> filterPeriodSummaryTotal(ReportCalcModel reportCalcModel, ReportCalcVal currentLittleSumCell, List<ReportCalcVal> reportCalcValList, Set<Integer> colLittleSumIndex) {
        // 如果不是列小计或合计，不需要过滤
        if (!colLittleSumIndex.contains(currentLittleSumCell.getCol())) {
            return new ArrayList<>(reportCalcValList);
        }
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if (detailPeriodType == null) {
            return new ArrayList<>(reportCalcValList);
        }
        // 获取列树的叶子节点
        Map<Integer, ReportCalcValTreeNode> leafColDimMap = reportCalcModel.getColTree().getLeafList()
                .stream()
                .collect(Collectors.toMap(ReportCalcValTreeNode::getCol, Function.identity(), (a, b) -> a));
        ReportCalcValTreeNode currentLeafDimNode = leafColDimMap.get(currentLittleSumCell.getCol());
        // 向上遍历找到期间维度节点
        while (currentLeafDimNode != null && currentLeafDimNode.getParent() != null) {
            Long dimensionId = currentLeafDimNode.getCalcVal().getDimensionId();
            if (currentLeafDimNode.isTotalSummaryOfLittleSummary() || !Objects.equals(dimensionId, periodDimensionId)) {
                currentLeafDimNode = currentLeafDimNode.getParent();
                continue;
            }
            break;
        }
        if (currentLeafDimNode != null && Objects.equals(currentLeafDimNode.getCalcVal().getDimensionId(), periodDimensionId)) {
            // 找到期间维度节点，只保留其子成员所在列的单元格
            List<Object> memberList = currentLeafDimNode.getChildren().stream()
                    .map(node -> node.getCalcVal().getValue())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            Set<Integer> includeCols = reportCalcModel.getColDimValList().stream()
                    .filter(reportCalcVal -> memberList.contains(reportCalcVal.getValue()))
                    .map(ReportCalcVal::getCol)
                    .collect(Collectors.toSet());
            return reportCalcValList.parallelStream()
                    .filter(rcv -> includeCols.contains(rcv.getCol()))
                    .collect(Collectors.toList());
        } else {
            // 列树结构中不存在期间维度，返回原数据
            return reportCalcValList;
        }
    }

    /**
     * Cells on summary rows, templates without a period column dimension and reports without a
     * detail period type keep every matching cell. Otherwise only cells on the same row whose
     * column lies from the range start up to, but not including, the range end are kept.
     */
    private List<ReportCalcVal> filterPeriodSummary(ReportCalcModel reportCalcModel, Set<Integer> rowLittleSumIndex, ReportCalcVal currentLittleSumCell, List<ReportCalcVal> reportCalcValList) {
        ReportTemplate template = report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();
        Optional<TemplateDim> templateDimOptional = colDimList.stream().filter(td -> td.getDimType() == DimensionType.PERIOD).min(Comparator.comparing(TemplateDim::getLevel));
        if (!templateDimOptional.isPresent()) {
            return new ArrayList<>(reportCalcValList);
        }
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        TemplateDim templateDim = templateDimOptional.get();
        if (detailPeriodType == null) {
            return new ArrayList<>(reportCalcValList);
        }
        if (rowLittleSumIndex.contains(currentLittleSumCell.getRow())) {
            return new ArrayList<>(reportCalcValList);
        }
        int[] colRange = resolvePeriodSubtotalColRange(reportCalcModel, currentLittleSumCell, templateDim);
        if (colRange == null) {
            return new ArrayList<>(reportCalcValList);
        }
        int start = colRange[0];
        int end = colRange[1];
        return reportCalcValList.parallelStream().filter(reportCalcVal -> start <= reportCalcVal.getCol() && end > reportCalcVal.getCol() && currentLittleSumCell.getRow() == reportCalcVal.getRow()).collect(Collectors.toList());
    }

    /**
     * Used for cells that are both row and column subtotals. Same column range as
     * filterPeriodSummary, but without the same-row condition, so the subtotal rows above are
     * summed too.
     */
    private List<ReportCalcVal> filterPeriodSummaryForRowAndColSubtotal(ReportCalcModel reportCalcModel, ReportCalcVal currentLittleSumCell, List<ReportCalcVal> reportCalcValList) {
        ReportTemplate template = report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();
        Optional<TemplateDim> templateDimOptional = colDimList.stream().filter(td -> td.getDimType() == DimensionType.PERIOD).min(Comparator.comparing(TemplateDim::getLevel));
        if (!templateDimOptional.isPresent()) {
            return new ArrayList<>(reportCalcValList);
        }
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        TemplateDim templateDim = templateDimOptional.get();
        if (detailPeriodType == null) {
            return new ArrayList<>(reportCalcValList);
        }
        int[] colRange = resolvePeriodSubtotalColRange(reportCalcModel, currentLittleSumCell, templateDim);
        if (colRange == null) {
            return new ArrayList<>(reportCalcValList);
        }
        int start = colRange[0];
        int end = colRange[1];
        return reportCalcValList.stream().filter(reportCalcVal -> start <= reportCalcVal.getCol() && end > reportCalcVal.getCol()).collect(Collectors.toList());
    }

    /**
     * Finds the column range that a period subtotal covers. It descends the column tree level by
     * level through the node that spans the cell's column, then finds the period node at that
     * level. For a summary node whose parent is the same dimension, the range is the parent's
     * span. For example, a parent at column 2 with span 4 and a summary child at column 5 gives
     * [2,5], and the exclusive end check in the callers then keeps columns 2 to 4.
     */
    private int[] resolvePeriodSubtotalColRange(ReportCalcModel reportCalcModel, ReportCalcVal currentLittleSumCell, TemplateDim templateDim) {
        ReportCalcTree colTree = reportCalcModel.getColTree();
        ReportCalcValTreeNode root = colTree.getRoot();
        List<ReportCalcValTreeNode> children = root.getChildren();
        int currentCol = currentLittleSumCell.getCol();
        for (int level = getRealLevelIfNeed(templateDim, colTree, currentLittleSumCell); level > 1; level--) {
            Optional<ReportCalcValTreeNode> first = children.stream().filter(node -> node.getCol() <= currentCol && node.getCol() + node.getColSpan() - 1 >= currentCol).findFirst();
            if (!first.isPresent()) {
                break;
            }
            children = first.get().getChildren();
        }
        Long dimensionId = templateDim.getDimensionId();
        Optional<ReportCalcValTreeNode> first = children.stream().filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), dimensionId) && node.isSummary() && node.getRow() == templateDim.getLevel() - 1 && node.getCol() == currentLittleSumCell.getCol()).findFirst();
        if (!first.isPresent()) {
            // Fallback: a period node whose span covers the column, compared against col < current
            // <= col + span.
            first = children.stream().filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), dimensionId) && currentCol > node.getCol() && currentCol <= node.getCol() + node.getColSpan()).findFirst();
        }
        if (!first.isPresent()) {
            return null;
        }
        ReportCalcValTreeNode treeNode = first.get();
        int colStart = treeNode.getCol();
        int colEnd = colStart + treeNode.getColSpan() - 1;
        if (treeNode.isSummary() || treeNode.isTotalSummary()) {
            ReportCalcValTreeNode parent = treeNode.getParent();
            Long summaryCellDimensionId = treeNode.getCalcVal().getDimensionId();
            Long parentCellDimensionId = parent.getCalcVal().getDimensionId();
            List<ReportCalcValTreeNode> parentChildren = parent.getChildren();
            // When the parent belongs to another dimension, the range runs from the parent's first
            // child to the summary column itself.
            colStart = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? parent.getCol() : parentChildren.get(0).getCol();
            colEnd = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? colStart + parent.getColSpan() - 1 : treeNode.getCol();
        }
        int littleColEnd = currentLittleSumCell.getCol() + currentLittleSumCell.getColSpan() - 1;
        // The end is clipped to the subtotal cell's own last column.
        if (currentLittleSumCell.getCol() + currentLittleSumCell.getColSpan() - 1 < colEnd) {
            colEnd = littleColEnd;
        }
        return new int[]{colStart, colEnd};
    }

    /**
     * Only FIXED templates get this step. Analysis-metric summary cells are split by subject kind
     * (normal, beginning, ending) and each group is computed as a batch. Each cell's formula is
     * replaced by a fixed value.
     */
    protected void calTotalRowMetricVal(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, Predicate<ReportCalcVal> sumPredicate, CalcValColQueryIndex queryIndex) {
        ReportTemplate template = report.getTemplate();
        if (template.getTemplateType() != TemplateType.FIXED) {
            return;
        }
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }
        List<ReportCalcVal> littleSumCells = summaryDataList.stream().filter(sumPredicate).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(littleSumCells)) {
            logger.info("不存在小计或合计cell");
            return;
        }
        Long metricDimId = metricDim.getId();
        Long subjectDimId = subjectDim.getId();
        Map<Object, MetricMember> metricMemberMap = metricDim.getAllDimMemberList().stream()
                .filter(MetricMember.class::isInstance)
                .map(MetricMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // 分析指标单元格按普通科目、期初科目、期末科目分组计算
        List<ReportCalcVal> normalCells = new ArrayList<>();
        List<ReportCalcVal> beginningCells = new ArrayList<>();
        List<ReportCalcVal> endingCells = new ArrayList<>();
        for (ReportCalcVal cell : littleSumCells) {
            DimensionInfoBean dimInfo = reportCalcModel.getDimensionInfo(cell.getCol(), cell.getRow());
            filterNullIfNeed(dimInfo);
            Object metricMemberId = dimInfo.getMemberByDimensionId(metricDimId);
            MetricMember metricMember = metricMemberMap.get(metricMemberId);
            if (metricMember == null || metricMember.getMetricType() != MetricMemberTypeEnum.ANALYSE) {
                continue;
            }
            Object subjectMemId = dimInfo.getMemberByDimensionId(subjectDimId);
            // A subject without a period direction is not in periodStartEndMap, so it falls into
            // the normal group.
            AccountMember accountMember = (subjectMemId instanceof Long) ? periodStartEndMap.get(subjectMemId) : null;
            if (accountMember == null || accountMember.getPeriodDirection() == null) {
                normalCells.add(cell);
            } else if (accountMember.getPeriodDirection().isBeginning()) {
                beginningCells.add(cell);
            } else {
                endingCells.add(cell);
            }
        }
        calAnalyseMetricBatch(normalCells, metricMemberMap, reportCalcModel, queryIndex, summaryDataList);
        calAnalyseMetricBatch(beginningCells, metricMemberMap, reportCalcModel, queryIndex, summaryDataList);
        calAnalyseMetricBatch(endingCells, metricMemberMap, reportCalcModel, queryIndex, summaryDataList);
    }

    private void calAnalyseMetricBatch(List<ReportCalcVal> cells, Map<Object, MetricMember> metricMemberMap,
                                        ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex, List<ReportCalcVal> summaryDataList) {
        if (EmptyUtil.isEmpty(cells)) return;
        Long metricDimId = metricDim.getId();
        for (ReportCalcVal reportCalcVal : cells) {
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
            filterNullIfNeed(dimensionInfo);
            Object metricMemberId = dimensionInfo.getMemberByDimensionId(metricDimId);
            MetricMember metricMember = metricMemberMap.get(metricMemberId);
            if (metricMember != null) {
                calTotalRowAnalyseMetricVal(reportCalcVal, dimensionInfo, metricMember, queryIndex, reportCalcModel);
            }
        }
    }

    /**
     * Maps each cell's "col_row" key to its currency member, for cells whose dimensions include
     * currency. getSumFormula and getCurrencyRate read this map.
     */
    protected Map<String, Object> getCurrencyInfoMap(ReportCalcModel reportCalcModel, List<ReportCalcVal> reportCalcValList) {
        if (EmptyUtil.isEmpty(reportCalcValList)) {
            return Collections.emptyMap();
        }
        Map<String, Object> currencyInfoMap = new HashMap<>(16);
        for (ReportCalcVal rcv : reportCalcValList) {
            DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(rcv.getCol(), rcv.getRow());
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            int indexOf = dimensionIdList.indexOf(currencyDimensionId);
            if (indexOf != -1) {
                String colRowInfo = String.join("_", String.valueOf(rcv.getCol()), String.valueOf(rcv.getRow()));
                currencyInfoMap.put(colRowInfo, dimensionInfoBean.getMemberIdList().get(indexOf));
            }
        }
        return currencyInfoMap;
    }

    /**
     * Rates apply only when the cells mix more than one currency and the report is a Report.
     * Otherwise the rate is always 1. For example, two cells both in the same currency are summed
     * at rate 1, even if the rate map has an entry.
     */
    protected BigDecimal getCurrencyRate(Long currencyId, Map<String, Object> currencyInfoMap) {
        Map<Object, BigDecimal> rateInfo = Collections.emptyMap();
        Set<Object> currencyIdSet = new HashSet<>(currencyInfoMap.values());
        if (currencyIdSet.size() > 1 && report instanceof Report) {
            rateInfo = ((Report) report).getExchangeRateMap();
        }
        return rateInfo.getOrDefault(currencyId, BigDecimal.ONE);
    }

    /**
     * Returns, per summary cell, a predicate that selects which cells it may add. It repeats the
     * range logic of resolvePeriodSubtotalColRange inside the predicate. When isSum is set, there
     * is no period column dimension or there is no detail period type, every cell is accepted.
     */
    protected Function<ReportCalcVal, Predicate<ReportCalcVal>> getPeriodSummaryOnOneLevelFilter(ReportCalcModel reportCalcModel, Predicate<Integer> rowLittleSumFilter, boolean isSum) {
        if (isSum) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }
        ReportTemplate template = report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();
        Optional<TemplateDim> templateDimOptional = colDimList.stream().filter(td -> td.getDimType() == DimensionType.PERIOD).sorted(Comparator.comparing(TemplateDim::getLevel)).findFirst();
        if (!templateDimOptional.isPresent()) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if (detailPeriodType == null) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }
        ReportCalcTree colTree = reportCalcModel.getColTree();
        ReportCalcValTreeNode root = colTree.getRoot();
        TemplateDim templateDim = templateDimOptional.get();
        return currentLittleSumCell -> reportCalcVal -> {
            // Cells tested against a summary row are always accepted.
            if (rowLittleSumFilter.test(currentLittleSumCell.getRow())) {
                return true;
            }
            List<ReportCalcValTreeNode> children = root.getChildren();
            int currentCol = currentLittleSumCell.getCol();
            for (int level = getRealLevelIfNeed(templateDim, colTree, currentLittleSumCell); level > 1; level--) {
                Optional<ReportCalcValTreeNode> first = children.stream().filter(node -> node.getCol() <= currentCol && node.getCol() + node.getColSpan() - 1 >= currentCol).findFirst();
                if (!first.isPresent()) {
                    break;
                }
                children = first.get().getChildren();
            }
            Long dimensionId = templateDim.getDimensionId();
            Optional<ReportCalcValTreeNode> first = children.stream().filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), dimensionId) && node.isSummary() && node.getRow() == templateDim.getLevel() - 1 && node.getCol() == currentLittleSumCell.getCol()).findFirst();
            if (!first.isPresent()) {
                first = children.stream().filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), dimensionId) && currentCol > node.getCol() && currentCol <= node.getCol() + node.getColSpan()).findFirst();
            }
            if (!first.isPresent()) {
                // When no period node is found, the cell is accepted.
                return true;
            }
            ReportCalcValTreeNode treeNode = first.get();
            int colStart = treeNode.getCol();
            int colEnd = colStart + treeNode.getColSpan() - 1;
            // Only isSummary is checked here. A node that is only a total keeps its own span.
            if (treeNode.isSummary()) {
                ReportCalcValTreeNode parent = treeNode.getParent();
                Long summaryCellDimensionId = treeNode.getCalcVal().getDimensionId();
                Long parentCellDimensionId = parent.getCalcVal().getDimensionId();
                List<ReportCalcValTreeNode> parentChildren = parent.getChildren();
                colStart = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? parent.getCol() : parentChildren.get(0).getCol();
                colEnd = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? colStart + parent.getColSpan() - 1 : treeNode.getCol();
            }
            int littleColEnd = currentLittleSumCell.getCol() + currentLittleSumCell.getColSpan() - 1;
            if (currentLittleSumCell.getCol() + currentLittleSumCell.getColSpan() - 1 < colEnd) {
                colEnd = littleColEnd;
            }
            return colStart <= reportCalcVal.getCol() && colEnd > reportCalcVal.getCol() && currentLittleSumCell.getRow() == reportCalcVal.getRow();
        };
    }

    /**
     * Adds one level for an expanded period dimension when the report's rolls contain detail. It
     * removes that level again when the cell is the last column of the first top-level period node
     * and that node has a summary child. It assumes the report is a Report whenever the dimension
     * is a period dimension, because the cast is unconditional there.
     */
    private int getRealLevelIfNeed(TemplateDim templateDim, ReportCalcTree colTree, ReportCalcVal currentLittleSumCell) {
        int level = templateDim.getLevel();
        if (!templateDim.getDimType().isPeriodDim()) {
            return level;
        }
        Report targetReport = (Report) report;
        if (!targetReport.isRollContainsDetail()) {
            return level;
        }
        if (!templateDim.isExpand()) {
            return level;
        }
        level++;
        ReportCalcValTreeNode root = colTree.getRoot();
        Optional<ReportCalcValTreeNode> first = root.getChildren().stream().filter(rcv -> Objects.equals(rcv.getCalcVal().getDimensionId(), templateDim.getDimensionId())).findFirst();
        if (!first.isPresent()) {
            return level;
        }
        ReportCalcValTreeNode treeNode = first.get();
        Optional<ReportCalcValTreeNode> summaryNodeOP = treeNode.getChildren().stream().filter(ReportCalcValTreeNode::isSummary).findFirst();
        if (treeNode.getCol() + treeNode.getColSpan() - 1 == currentLittleSumCell.getCol() && summaryNodeOP.isPresent()) {
            level--;
        }
        return level;
    }

    /**
     * Builds "left = v1*r1 + v2*r2 + ..." as a deque of operands and symbols, with each term's
     * current value and its currency rate. The trailing PLUS is removed, so an empty list gives an
     * empty deque. Names come from POI CellReference, for example row 3, col 2 gives "C4".
     */
    protected Formula getSumFormula(ReportCalcVal leftCalcVal, List<ReportCalcVal> reportCalcValList, Map<String, Object> currencyInfoMap) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        Map<Object, BigDecimal> rateInfo = Collections.emptyMap();
        Set<Object> currencyIdSet = new HashSet<>(currencyInfoMap.values());
        if (currencyIdSet.size() > 1 && report instanceof Report) {
            rateInfo = ((Report) report).getExchangeRateMap();
        }
        Deque<IFormulaOperator> operator = new LinkedList<>();
        for (int i = 0; i < reportCalcValList.size(); i++) {
            ReportCalcVal reportCalcVal = reportCalcValList.get(i);
            int currCol = reportCalcVal.getCol();
            int currRow = reportCalcVal.getRow();
            String excelPost = new CellReference(currRow, currCol).formatAsString();
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            if (reportCalcVal.getValue() != null) {
                rightVal.setValue(reportCalcVal.getValue().toString());
            }
            operator.add(rightVal);
            FormulaOperatorSymbol multiSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.MULTI);
            operator.add(multiSymbol);
            FormulaOperationVal rateVal = new FormulaOperationVal();
            String key = String.join("_", String.valueOf(reportCalcVal.getCol()), String.valueOf(reportCalcVal.getRow()));
            // A cell without a currency entry uses key 0L, which normally finds no rate and falls
            // back to 1.
            Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
            BigDecimal rate = rateInfo.getOrDefault(currencyId, BigDecimal.ONE);
            rateVal.setName(rate.toPlainString());
            rateVal.setValue(rate.toPlainString());
            rateVal.setValType(FormulaOperationValType.CONSTANT);
            operator.add(rateVal);
            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        if (!EmptyUtil.isEmpty(operator)) {
            operator.removeLast();
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * Row subtotal indexes come from every summary row header. Column indexes come from summary
     * column headers that pass the filter, and a null filter accepts them all. Spans are expanded
     * into individual rows and columns.
     */
    protected void fillRowAndColIndex(Set<Integer> rowLittleSumIndex, Set<Integer> colLittleSumIndex, ReportCalcModel reportCalcModel, Predicate<ReportCalcVal> filter) {
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        rowDimValList.stream().filter(ReportCalcVal::isSummary).forEach(reportCalcVal -> {
            int row = reportCalcVal.getRow();
            for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                rowLittleSumIndex.add(i);
            }
        });
        if (EmptyUtil.isEmpty(filter)) {
            filter = reportCalcVal -> true;
        }
        colDimValList.stream().filter(ReportCalcVal::isSummary).filter(filter::test).forEach(reportCalcVal -> {
            int col = reportCalcVal.getCol();
            for (int i = col; i < col + reportCalcVal.getColSpan(); i++) {
                colLittleSumIndex.add(i);
            }
        });
    }

    /**
     * Parses a +/- formula such as "C4-(C5+0)" into operands and symbols. "SUM(" becomes a bare
     * opening bracket, and each round bracket becomes a bracket symbol around its operands.
     * Numeric parts become constants. Other parts are read as cell addresses, turned into
     * "col_row" keys through ExcelUtils, and given the indexed cell's current value when one
     * exists.
     */
    protected Formula getFormula(String excelFormula, ReportCalcVal leftCalcVal, Map<String, ReportCalcVal> dataMap) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        excelFormula = excelFormula.replaceAll("SUM\\(", "\\(");
        String regEx = "\\+|\\-";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);
        String[] excelPostArr = p.split(excelFormula);
        // The matcher finds the separators in order, so the i-th symbol sits between the i-th and
        // (i+1)-th operands.
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        if (excelPostArr.length > 0) {
            for (int count = 0; count < excelPostArr.length; count++) {
                if (m.find()) {
                    symbolArr.add(m.group());
                }
            }
        }
        for (int i = 0; i < excelPostArr.length; i++) {
            String excelPost = excelPostArr[i].replaceAll("[()]", "");
            excelPostArr[i].chars().filter(c -> c == '(').forEach(c -> operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_LEFT)));
            boolean numeric = NumberUtils.isNumber(excelPost);
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            if (!numeric) {
                int col = ExcelUtils.pos2X(excelPost);
                int row = ExcelUtils.pos2Y(excelPost);
                String key = String.join("_", String.valueOf(col), String.valueOf(row));
                ReportCalcVal item = dataMap.get(key);
                if (EmptyUtil.isNoEmpty(item) && Objects.nonNull(item.getValue())) {
                    rightVal.setValue(item.getValue().toString());
                }
            } else {
                rightVal.setValue(excelPost);
                rightVal.setValType(FormulaOperationValType.CONSTANT);
            }
            operator.add(rightVal);
            excelPostArr[i].chars().filter(c -> c == ')').forEach(c -> operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_RIGHT)));
            if (i < symbolArr.size()) {
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }
        }
        formula.setOperator(operator);
        return formula;
    }

    public CalcValColQueryIndex build(List<CalcValColRowInfo> calcValColRowInfoList, ReportCalcModel reportCalcModel) {
        return build(calcValColRowInfoList, reportCalcModel, reportCalcVal -> true);
    }

    /**
     * Indexes each cell under every (main dimension, member) pair of its dimension info, virtual
     * dimensions included. indexQueryMap.findList can then return the keys of cells matching a
     * partial member set. dataMap resolves each key to its cell.
     */
    public CalcValColQueryIndex build(List<CalcValColRowInfo> calcValColRowInfoList, ReportCalcModel reportCalcModel, Predicate<ReportCalcVal> predicate) {
        calcValColRowInfoList = calcValColRowInfoList.stream()
                .filter(Objects::nonNull)
                .filter(calcValColRowInfo -> predicate.test(calcValColRowInfo.getReportCalcVal()))
                .collect(Collectors.toList());
        ReportDataIndexQueryMap<String> map = new ReportDataIndexQueryMap<>(calcValColRowInfoList.size());
        Set<Long> mainDimensionIds = system.getMainDimList().stream().map(Dimension::getId).collect(Collectors.toSet());
        boolean enableSubjectFlowCombine = TemplateInfoHelper.hasEnableSubjectFlowCombine(report.getTemplate());
        // With subject flow combining enabled, the dimensions of virtual leaf columns are indexed
        // as well, so cells split by them stay distinct.
        if (enableSubjectFlowCombine) {
            List<Long> dimensionIds = reportCalcModel.getColTree().getLeafList().stream().filter(item -> item.getCalcVal().isVirtualCell()).map(item -> item.getCalcVal().getDimensionId()).collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(dimensionIds)) {
                mainDimensionIds.addAll(dimensionIds);
            }
        }
        Map<String,ReportCalcVal> dataMap = new ConcurrentHashMap<>(calcValColRowInfoList.size());
        calcValColRowInfoList.parallelStream().forEach(calcValColRowInfo -> {
            ReportCalcVal reportCalcVal = calcValColRowInfo.getReportCalcVal();
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(reportCalcVal.getCol(), reportCalcVal.getRow());
            filterNullIfNeed(dimensionInfo);
            List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
            List<Object> memberIdList = dimensionInfo.getMemberIdList();
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                if (mainDimensionIds.contains(dimensionId)) {
                    // Member ids are cast to Long, so every indexed member of a main dimension
                    // must be a Long.
                    Long memberId = (Long) memberIdList.get(i);
                    map.addData(dimensionId, memberId, calcValColRowInfo.getColRow());
                }
            }
            dataMap.put(calcValColRowInfo.getColRow(), reportCalcVal);
        });
        return new CalcValColQueryIndex(map, dataMap);
    }

    /**
     * Detail templates only. Removes positions whose member is null, and positions of system
     * dimensions that are not main dimensions. Dimensions outside the system are kept. The loop
     * runs backwards so that removals do not shift positions still to be visited.
     */
    protected void filterNullIfNeed(DimensionInfoBean dimensionInfo) {
        ReportTemplate template = report.getTemplate();
        if (TemplateType.DETAIL != template.getTemplateType()) {
            return;
        }
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        for (int i = dimensionIdList.size() - 1; i >= 0; i--) {
            if (Objects.isNull(memberIdList.get(i))
                    || (!mainDimensionIds.contains(dimensionIdList.get(i)) && allDimIdSet.contains(dimensionIdList.get(i)))) {
                memberIdList.remove(i);
                dimensionIdList.remove(i);
            }
        }
    }

    /**
     * Pairs the dimension index with the key-to-cell map. Both are filled by build and shared by
     * all lookups for one calc model.
     */
    public static class CalcValColQueryIndex {

        private ReportDataIndexQueryMap<String> indexQueryMap;
        private Map<String, ReportCalcVal> dataMap;

        public CalcValColQueryIndex(ReportDataIndexQueryMap<String> indexQueryMap, Map<String, ReportCalcVal> dataMap) {
            this.indexQueryMap = indexQueryMap;
            this.dataMap = dataMap;
        }

        public ReportDataIndexQueryMap<String> getIndexQueryMap() {
            return indexQueryMap;
        }

        public void setIndexQueryMap(ReportDataIndexQueryMap<String> indexQueryMap) {
            this.indexQueryMap = indexQueryMap;
        }

        public Map<String, ReportCalcVal> getDataMap() {
            return dataMap;
        }

        public void setDataMap(Map<String, ReportCalcVal> dataMap) {
            this.dataMap = dataMap;
        }

        /**
         * Keys without a cell are dropped. Keys are not de-duplicated here, unlike
         * findReportCalcValListByDimensionInfoInfo.
         */
        public List<ReportCalcVal> findList(DimensionInfoBean dimensionInfoBean) {
            return indexQueryMap.findList(dimensionInfoBean).stream()
                    .map(dataMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Wraps a cell with its key "col_row", for example col 3, row 7 gives "3_7".
     * getCurrencyInfoMap, getSumFormula and getFormula use the same key format.
     */
    public static class CalcValColRowInfo {

        private ReportCalcVal reportCalcVal;

        private String colRow;

        public CalcValColRowInfo(ReportCalcVal reportCalcVal) {
            this.colRow = String.join("_", String.valueOf(reportCalcVal.getCol()), String.valueOf(reportCalcVal.getRow()));
            this.reportCalcVal = reportCalcVal;
        }

        public ReportCalcVal getReportCalcVal() {
            return reportCalcVal;
        }

        public String getColRow() {
            return colRow;
        }
    }

    /**
     * Turns a percent cell's sum formula into an average over non-zero values: the operators are
     * wrapped in brackets and divided by the count of BigDecimal or Integer values that are not
     * zero. For example, values 0.2, 0 and 0.4 give a count of 2 and a result of 0.3. Without any
     * non-zero value the sum is left as it is.
     */
    protected void handlePercentVal(ReportCalcVal reportCalcVal, List<ReportCalcVal> reportCalcValList) {
        if (reportCalcVal.getValueType() == null
                || reportCalcVal.getValueType().getReportCellType() != ReportCellType.PERCENT) {
            return;
        }
        if (reportCalcVal.getFormula() == null) {
            return;
        }
        if (EmptyUtil.isEmpty(reportCalcVal.getFormula().getOperator())) {
            return;
        }
        long count = reportCalcValList.stream().filter(item -> Objects.nonNull(item.getValue())).filter(item -> {
            if (item.getValue() instanceof BigDecimal) {
                return ((BigDecimal) item.getValue()).compareTo(BigDecimal.ZERO) != 0;
            } else if (item.getValue() instanceof Integer) {
                return ((Integer) item.getValue()).compareTo(0) != 0;
            }
            return false;
        }).count();
        if (count <= 0) {
            return;
        }
        Deque<IFormulaOperator> operator = reportCalcVal.getFormula().getOperator();
        FormulaOperatorSymbol division = new FormulaOperatorSymbol(FormulaSymbolEnum.DIVI);
        FormulaOperatorSymbol bracketLeft = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_LEFT);
        FormulaOperatorSymbol bracketRight =new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_RIGHT);
        FormulaOperationVal divisionVal=new FormulaOperationVal();
        divisionVal.setName(count + "");
        divisionVal.setValue(count + "");
        divisionVal.setValType(FormulaOperationValType.CONSTANT);
        operator.addFirst(bracketLeft);
        operator.addLast(bracketRight);
        operator.add(division);
        operator.add(divisionVal);
    }

    private void calTotalRowBaseMetricValCal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex, ReportCalcModel reportCalcModel) {
        List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfo, queryTotalRowIndex);
        if (EmptyUtil.isEmpty(reportCalcValList)) {
            return;
        }
        Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
        BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
        for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
            if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                continue;
            }
            String key = String.join("_", String.valueOf(baseMetricReportCalcVal.getCol()), String.valueOf(baseMetricReportCalcVal.getRow()));
            Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
            BigDecimal rate = getCurrencyRate((Long) currencyId, currencyInfoMap);
            BigDecimal baseMetricValAmt = rate.multiply((BigDecimal) baseMetricReportCalcVal.getValue());
            currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
        }
        reportCalcVal.setValue(currBaseMetricTotalAmt);
        reportCalcVal.setDisplayVal(currBaseMetricTotalAmt.toPlainString());
        reportCalcVal.setFormula(null);
    }

    /**
     * Resolves the index keys, removing duplicate keys and keys without a cell.
     */
    private List<ReportCalcVal> findReportCalcValListByDimensionInfoInfo(DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex) {
        ReportDataIndexQueryMap<String> indexQueryMap = queryTotalRowIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryTotalRowIndex.getDataMap();
        List<String> list = indexQueryMap.findList(dimensionInfo);
        if (EmptyUtil.isEmpty(list)) {
            return new ArrayList<>(0);
        }
        return list.stream().distinct()
                .map(dataMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Computes an analysis metric from its base metrics. For each base type it swaps the metric
     * member and collects matching cells within the period range. For period-direction subjects it
     * picks boundary periods, sums the values with currency rates, and then evaluates the metric's
     * expression.
     */
    private void calTotalRowAnalyseMetricVal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo, MetricMember analyseMetricMember,
                                             CalcValColQueryIndex queryTotalRowIndex, ReportCalcModel reportCalcModel) {
        // Row numbers where a summary row header starts. Only the starting row counts, not the
        // rest of its span.
        Set<Integer> rowSummaryNum = reportCalcModel.getRowDimValList()
                .stream()
                .filter(ReportCalcVal::isSummary)
                .map(ReportCalcVal::getRow)
                .collect(Collectors.toSet());
        boolean isRowSummary = rowSummaryNum.contains(reportCalcVal.getRow());
        Function<ReportCalcVal, Predicate<ReportCalcVal>> periodSummaryOnOneLevelFunction = getPeriodSummaryOnOneLevelFilter(reportCalcModel, rowSummaryNum::contains, false);
        Predicate<ReportCalcVal> periodSummaryOnOneLevelFilter = periodSummaryOnOneLevelFunction.apply(reportCalcVal);
        Map<TemplateMetricType, String> calculateParam = new HashMap<>(8);
        List<ReportValueFormulaTypeEnum> reportValueFormulaTypeEnums = MetricValueUtils.splitFormulaBaseMetricType(analyseMetricMember.getValStr());
        for (ReportValueFormulaTypeEnum reportValueFormulaTypeEnum : reportValueFormulaTypeEnums) {
            TemplateMetricType templateMetricType = MetricValueUtils.switchType(reportValueFormulaTypeEnum);
            MetricMember currBaseMetricMember = templateMetricType2MetricMemberMap.get(templateMetricType.getCode());
            // A copy is used so the bean passed in keeps the analysis metric member for the next
            // base type.
            DimensionInfoBean dimensionInfoBeanCopy = dimensionInfo.copy();
            dimensionInfoBeanCopy.replaceValueIfContains(analyseMetricMember.getDimensionId(), currBaseMetricMember.getId());
            List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex);
            // If any base metric has no cells at all, the whole value is set to zero and the
            // remaining base types are not evaluated.
            if (EmptyUtil.isEmpty(reportCalcValList)) {
                reportCalcVal.setValue(BigDecimal.ZERO);
                reportCalcVal.setDisplayVal(BigDecimal.ZERO.toPlainString());
                reportCalcVal.setFormula(null);
                return;
            }
            reportCalcValList = reportCalcValList.stream()
                    .filter(Objects::nonNull)
                    .filter(periodSummaryOnOneLevelFilter)
                    .collect(Collectors.toList());
            if (!isRowSummary) {
                Long subjectDimId = system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId();
                Long subjectMemId = (Long) dimensionInfoBeanCopy.getMemberByDimensionId(subjectDimId);
                AccountMember accountMember = periodStartEndMap.get(subjectMemId);
                // A dimension info without the period dimension marks a column that totals across
                // periods.
                boolean isPeriodSummaryCol = !dimensionInfo.getDimensionIdList().contains(periodDimensionId);
                // In such a column, a beginning subject takes its earliest period and an ending
                // subject its latest. For example, over January to March a beginning subject uses
                // January's value and an ending subject uses March's.
                if (accountMember != null && !EmptyUtil.isEmpty(reportCalcValList) && isPeriodSummaryCol) {
                    if (accountMember.getPeriodDirection().isBeginning()) {
                        // 期初科目：取期间最小月份的值
                        reportCalcValList = filterCellsByPeriodBoundary(reportCalcValList, reportCalcModel, true);
                    } else if (accountMember.getPeriodDirection().isEnding()) {
                        if (isFormulaUnlinkedPeriodEnd(subjectMemId)) {
                            // 公式输入未关联的期末科目：按公式引用科目的值计算
                            BigDecimal formulaVal = calcFormulaUnlinkedPeriodEndMetric(
                                    subjectMemId, dimensionInfoBeanCopy, queryTotalRowIndex,
                                    reportCalcModel, periodSummaryOnOneLevelFilter);
                            calculateParam.put(templateMetricType, formulaVal.toPlainString());
                            continue;
                        }
                        // 其余期末科目：取期间最大月份的值
                        reportCalcValList = filterCellsByPeriodBoundary(reportCalcValList, reportCalcModel, false);
                    }
                }
            }
            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
            BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
            for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
                if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                    continue;
                }
                String key = String.join("_", String.valueOf(baseMetricReportCalcVal.getCol()), String.valueOf(baseMetricReportCalcVal.getRow()));
                Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
                BigDecimal rate = getCurrencyRate((Long) currencyId, currencyInfoMap);
                BigDecimal baseMetricValAmt = rate.multiply((BigDecimal) baseMetricReportCalcVal.getValue());
                currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
            }
            calculateParam.put(templateMetricType, currBaseMetricTotalAmt.toPlainString());
        }
        // MetricValueUtils evaluates the metric's expression with the base totals; a percent
        // result is rescaled before it is stored.
        BigDecimal analyseMetricTotalAmt = MetricValueUtils.computeByExpress(analyseMetricMember, calculateParam);
        analyseMetricTotalAmt = MetricValueUtils.transferScaleIfPercent(analyseMetricMember.getDataType().isPercent(), analyseMetricTotalAmt);
        reportCalcVal.setValue(analyseMetricTotalAmt);
        reportCalcVal.setDisplayVal(analyseMetricTotalAmt.toPlainString());
        reportCalcVal.setFormula(null);
    }

    /**
     * 计算公式输入未关联期末科目的度量值金额。
     * 通过索引查询每个被引用科目的值（期初/期末科目按期间边界过滤，并折算币种），再按公式计算。
     */
    private BigDecimal calcFormulaUnlinkedPeriodEndMetric(Long subjectMemId, DimensionInfoBean baseMetricDimInfo,
                                                           CalcValColQueryIndex queryTotalRowIndex,
                                                           ReportCalcModel reportCalcModel,
                                                           Predicate<ReportCalcVal> periodFilter) {
        // Evaluates the formula of an unlinked ending subject. Each referenced subject is summed
        // with the same boundary and currency rules, the results are put into the text, and the
        // expression is run through FormulaEngine.
        String formula = getSubjectFormula(subjectMemId);
        if (formula == null || formula.isEmpty()) return BigDecimal.ZERO;
        Map<Long, String> subjectIdItemMap = parseFormulaSubjectItems(formula);
        if (subjectIdItemMap.isEmpty()) return BigDecimal.ZERO;

        Long subjectDimId = subjectDim.getId();
        int subjectIndex = baseMetricDimInfo.getDimensionIdList().indexOf(subjectDimId);
        if (subjectIndex == -1) return BigDecimal.ZERO;
        Object originalSubjectMemberId = baseMetricDimInfo.getMemberIdList().get(subjectIndex);

        // 对每个被引用科目，通过索引查询取值（含期间过滤和外币折算）
        Map<String, BigDecimal> formulaValues = new HashMap<>(subjectIdItemMap.size());
        for (Map.Entry<Long, String> entry : subjectIdItemMap.entrySet()) {
            Long refSubjectId = entry.getKey();
            String placeholder = entry.getValue();
            // The subject position of the shared bean is overwritten for each reference and
            // restored after the loop.
            baseMetricDimInfo.getMemberIdList().set(subjectIndex, refSubjectId);

            List<ReportCalcVal> refCalcValList = findReportCalcValListByDimensionInfoInfo(baseMetricDimInfo, queryTotalRowIndex);
            if (EmptyUtil.isEmpty(refCalcValList)) {
                formulaValues.put(placeholder, BigDecimal.ZERO);
                continue;
            }

            // 对该科目也应用同样的期初/期末过滤逻辑
            AccountMember refAccountMember = periodStartEndMap.get(refSubjectId);
            if (refAccountMember != null && refAccountMember.getPeriodDirection() != null) {
                if (refAccountMember.getPeriodDirection().isBeginning()) {
                    refCalcValList = filterCellsByPeriodBoundary(refCalcValList, reportCalcModel, true);
                } else if (refAccountMember.getPeriodDirection().isEnding()
                        && !isFormulaUnlinkedPeriodEnd(refSubjectId)) {
                    refCalcValList = filterCellsByPeriodBoundary(refCalcValList, reportCalcModel, false);
                }
            }

            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, refCalcValList);
            BigDecimal refAmt = BigDecimal.ZERO;
            for (ReportCalcVal rcv : refCalcValList) {
                if (Objects.isNull(rcv.getValue())) continue;
                String key = String.join("_",
                        String.valueOf(rcv.getCol()), String.valueOf(rcv.getRow()));
                Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
                BigDecimal rate = getCurrencyRate((Long) currencyId, currencyInfoMap);
                refAmt = refAmt.add(rate.multiply((BigDecimal) rcv.getValue()));
            }
            formulaValues.put(placeholder, refAmt);
        }
        baseMetricDimInfo.getMemberIdList().set(subjectIndex, originalSubjectMemberId);

        // 替换公式中的科目ID为计算值
        String expression = formula;
        for (Map.Entry<String, BigDecimal> entry : formulaValues.entrySet()) {
            BigDecimal val = entry.getValue();
            // Negative values are wrapped in parentheses so that "[11]-[12]" with 100 and -5
            // becomes "100-(-5)" and not "100--5".
            String valStr = val.compareTo(BigDecimal.ZERO) < 0
                    ? "(" + val.toPlainString() + ")" : val.toPlainString();
            expression = expression.replace(entry.getKey(), valStr);
        }
        try {
            expression = MetricValueUtils.handleNum(expression);
            Expr expr = FormulaEngine.parseFormula(expression);
            Object result = FormulaEngine.execExcelFormula(expr, Collections.emptyMap());
            return result != null ? new BigDecimal(result.toString()) : BigDecimal.ZERO;
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * The template's FORMULA setting takes priority. Only without one is the member's own formula
     * used, and that only for period-direction subjects.
     */
    private String getSubjectFormula(Long subjectMemberId) {
        List<TemplateAccountSetting> accountSettings = report.getTemplate().getAccountSettings();
        if (!EmptyUtil.isEmpty(accountSettings)) {
            Optional<TemplateAccountSetting> settingOpt = accountSettings.stream()
                    .filter(Objects::nonNull)
                    .filter(s -> Objects.equals(s.getAccountMemId(), subjectMemberId)
                            && ReportInputType.FORMULA == s.getInputType())
                    .findFirst();
            if (settingOpt.isPresent()) return settingOpt.get().getFormula();
        }
        AccountMember accountMember = periodStartEndMap.get(subjectMemberId);
        return accountMember != null ? accountMember.getFormula() : null;
    }

    /**
     * Same parsing as getFormulaChildItem: only parts that are exactly "[digits]" are kept, keyed
     * by subject id.
     */
    private Map<Long, String> parseFormulaSubjectItems(String formula) {
        String[] formulaItemArr = formula.replaceAll("\\(", "").replaceAll("\\)", "").split("[\\+|\\-]");
        Map<Long, String> subjectIdItemMap = new HashMap<>(formulaItemArr.length);
        for (String formulaItem : formulaItemArr) {
            if (formulaItem.matches("^(\\[)[0-9]+(\\])$")) {
                Long subjectId = Long.valueOf(formulaItem.replace("[", "").replace("]", ""));
                subjectIdItemMap.put(subjectId, formulaItem);
            }
        }
        return subjectIdItemMap;
    }

    /**
     * 过滤单元格到期间维度边界（期初取最小月份，期末取最大月份）
     *
     * @param reportCalcValList [单元格列表]
     * @param reportCalcModel   [报表计算模型]
     * @param isFirst           [true取最小月值，false取最大月值]
     * @return [过滤后的单元格列表]
     */
    private List<ReportCalcVal> filterCellsByPeriodBoundary(List<ReportCalcVal> reportCalcValList, ReportCalcModel reportCalcModel, boolean isFirst) {
        if (EmptyUtil.isEmpty(reportCalcValList) || reportCalcValList.size() == 1) {
            return reportCalcValList;
        }
        // Groups keep the order in which cells arrive. A cell without a period member forms its
        // own null-keyed group.
        Map<Object, List<ReportCalcVal>> periodGroupMap = new LinkedHashMap<>();
        for (ReportCalcVal rcv : reportCalcValList) {
            DimensionInfoBean dimInfo = reportCalcModel.getDimensionInfo(rcv.getCol(), rcv.getRow());
            Object periodMemberId = dimInfo.getMemberByDimensionId(periodDimensionId);
            periodGroupMap.computeIfAbsent(periodMemberId, k -> new ArrayList<>()).add(rcv);
        }
        if (periodGroupMap.size() <= 1) {
            return reportCalcValList;
        }
        // 按每组单元格中的最小列号排序
        List<Map.Entry<Object, List<ReportCalcVal>>> sortedEntries = new ArrayList<>(periodGroupMap.entrySet());
        // Groups are ordered by their leftmost column; List.sort is stable, so tied groups keep
        // their arrival order. For example, groups at columns 5, 2 and 8 give 2 as the first group
        // and 8 as the last.
        sortedEntries.sort(Comparator.comparingInt(e -> e.getValue().stream().mapToInt(ReportCalcVal::getCol).min().orElse(0)));
        if (isFirst) {
            return sortedEntries.get(0).getValue();
        } else {
            return sortedEntries.get(sortedEntries.size() - 1).getValue();
        }
    }

}
