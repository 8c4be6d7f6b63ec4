/*
 * Fills the total row of detail fund plan reports, taking over the parent's summary step for
 * DETAIL templates and passing every other case back to it. processSummary walks each total-row
 * cell and reads the metric member of its column. It then does one of three things: sums the plain
 * column, builds a sum formula over the total-row cells between little-sum crossings
 * (filterSumItems), or looks up matching data cells through an index from buildIndex. Index
 * lookups add values in the same column for base metrics, feed currency-converted base metric sums
 * into the metric's expression for analyse metrics, and take inflow minus outflow for net-inflow
 * members. The index is built once per call, before any cell is computed, and all paths share it.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.util.CellReference;

/**
 * 明细表公式拆解
 */
public class DetailReportFormulaProcessAction extends FormulaProcessV3Action {

    private static final Log logger = LogFactory.getLog(DetailReportFormulaProcessAction.class);


    /**
     * Ids of every member of the period main dimension, filled once in the constructor.
     * isSummarySumCol uses them to tell whether a column's parent header is a period member.
     */
    private final Set<Object> periodMemberIds;


    /**
     * The system must supply a period main dimension, otherwise periodDim is null and construction
     * fails. The member set is a snapshot taken here, so members added to the dimension later are
     * not seen.
     */
    public DetailReportFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        this.periodMemberIds = periodDim.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toSet());
    }

    /**
     * Only total-row cells (those matching sumPredicate) are handled here. Little-sum cells and
     * every non-detail case go to the parent implementation, which also receives queryIndex and
     * colLittleSumCellFilter, both unused on the detail path.
     */
    @Override
    protected void processSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex, Predicate<ReportCalcVal> sumPredicate, Predicate<ReportCalcVal> colLittleSumCellFilter) {
        // 提前校验 若存在合计行，根据合计行的每列的指标值来算，具体处理在计算每个指标的方式
        ReportTemplate template = report.getTemplate();
        if (template.getTemplateType() != TemplateType.DETAIL) {
            super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
            return;
        }

        // An empty list returns without calling the parent, unlike the no-total-row case below, so
        // nothing at all is computed.
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }
        // Only the first matching cell's isTotalSummary flag is checked, and it decides for the
        // whole list whether the detail total-row logic applies.
        List<ReportCalcVal> totalRowCells = summaryDataList.stream().filter(sumPredicate).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(totalRowCells) || !totalRowCells.get(0).isTotalSummary()) {
            logger.info("不存在合计行的cell");
            super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
            return;
        }
        // 为合计行建立查询的映射关系
        CalcValColQueryIndex queryTotalRowIndex = buildIndex(reportCalcModel, 0);

        Optional<TemplateDim> currencyOptional = template.getColDimList().stream().filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY).findFirst();
        Optional<TemplateDim> subjectOptional = template.getColDimList().stream().filter(templateDim -> templateDim.getDimType() == DimensionType.SUBJECTS).findFirst();
        final boolean currencyInCol = currencyOptional.isPresent();
        final boolean subjectInCol = subjectOptional.isPresent();
        // The first branch below is taken when neither currency nor subject is a column dimension.
        // It is also taken when subject-flow combination is off and currency is not in columns,
        // whatever the subject's position. Example: subject in columns, currency on the page,
        // combination off gives offCombineAndCurrencyInPage true.
        final boolean allInPage = !currencyInCol && !subjectInCol;
        final boolean offCombineAndCurrencyInPage = !TemplateInfoHelper.hasEnableSubjectFlowCombine(template) && !currencyInCol;
        for (ReportCalcVal reportCalcVal : totalRowCells) {
            int col = reportCalcVal.getCol(); // 总计行的列为当前列
            // Stays an empty list on the index-based paths, so handlePercentVal then gets no
            // source cells for this cell.
            List<ReportCalcVal> reportCalcValList = new ArrayList<>(0);
            if (allInPage || offCombineAndCurrencyInPage) {  // 若分录/币别/页面上
                DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(col, reportCalcVal.getRow());
                filterNullIfNeed(dimensionInfo); // 清理掉清理的维表信息
                // Reads the metric member of this total cell. A member id of 0L means no metric is
                // set, the optional stays empty, and the cell is treated like a base metric.
                final Long metricDimId = this.metricDim.getId();
                final Object metricMemberId = dimensionInfo.getMemberByDimensionId(metricDimId);
                Optional<MetricMember> metricMemberOpt = Optional.empty();
                if (!Objects.equals(metricMemberId, 0L)) {
                    metricMemberOpt = this.metricDim.getAllDimMemberList()
                            .stream()
                            .filter(MetricMember.class::isInstance)
                            .filter(member -> Objects.equals(member.getId(), metricMemberId))
                            .map(MetricMember.class::cast).findAny();
                }
                // Non-base metrics (such as analyse metrics) need the dimension-aware index
                // lookup. A plain column sum would add values of unrelated base metrics.
                if (metricMemberOpt.isPresent() && metricMemberOpt.get().getMetricType() != MetricMemberTypeEnum.BASE) {
                    calTotalRowMetricVal(reportCalcVal, reportCalcModel, queryTotalRowIndex);
                } else {
                    // 先判断是否存在小计行和合计行交叉的情况
                    if (reportCalcVal.isTotalSummaryOfLittleSummary()) {
                        // Where a little-sum column crosses the total row, the cell gets a formula
                        // over the items between crossings instead of a computed value. The
                        // currency map is taken from those items.
                        reportCalcValList = filterSumItems(totalRowCells, reportCalcVal, reportCalcModel);
                        //计算币别换算公式与公式集合
                        Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
                        reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
                    } else {
                        // 汇总当前列中除合计行外的所有cell
                        reportCalcValList = reportCalcModel.getDataValList().stream()
                                .filter(rcv -> rcv.getCol() == col && rcv.getRow() != reportCalcVal.getRow())
                                .collect(Collectors.toList());
                        BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
                        for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
                            if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                                continue;
                            }
                            BigDecimal baseMetricValAmt = (BigDecimal) baseMetricReportCalcVal.getValue();
                            currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
                        }
                        // Value and display string are always set together. The display uses
                        // toPlainString, so 1E+3 shows as 1000.
                        reportCalcVal.setValue(currBaseMetricTotalAmt);
                        reportCalcVal.setDisplayVal(currBaseMetricTotalAmt.toPlainString());
                    }
                }
            } else {
                if (reportCalcVal.isTotalSummaryOfLittleSummary()) {
                    reportCalcValList = filterSumItems(totalRowCells, reportCalcVal, reportCalcModel);
                    //计算币别换算公式与公式集合
                    Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
                    reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
                } else {
                    calTotalRowMetricVal(reportCalcVal, reportCalcModel, queryTotalRowIndex);
                }
            }
            // Runs for every total-row cell, whichever branch set its value or formula.
            handlePercentVal(reportCalcVal, reportCalcValList); // 处理百分比数值
        }
    }

    /**
     * Returns the total-row cells in the same row that lie between the previous little-sum
     * crossing column and this one. Example with crossings at columns [3, 6, 9]: for 6,
     * currentIdx=1 and previous=3, giving columns 4 and 5. Column 3 is added when
     * includePreviousSum holds. For 3, previous stays 0 and every non-crossing cell left of 3,
     * column 0 included, is returned.
     */
    protected List<ReportCalcVal> filterSumItems(List<ReportCalcVal> totalRowCells, ReportCalcVal reportCalcVal, ReportCalcModel reportCalcModel) {
        // 取出同一行中小计行与合计行交叉的列索引
        List<Integer> indexes = totalRowCells.stream()
                .filter(rcv -> rcv.getRow() == reportCalcVal.getRow())
                .filter(ReportCalcVal::isTotalSummaryOfLittleSummary)
                .sorted(Comparator.comparing(ReportCalcVal::getCol))
                .map(ReportCalcVal::getCol).collect(Collectors.toList());

        Integer previousSumColIndex = 0;
        final int currentCol = reportCalcVal.getCol();
        // indexOf gives -1 when the current column is not a crossing. Then no previous column is
        // chosen and all non-crossing cells to its left are summed.
        final int currentIdx = indexes.indexOf(currentCol);
        final int size = indexes.size();
        final int lastIdx = size - 1;

        if (currentIdx >= 1) {
            if (size > 2) {
                // 最后一个交叉列与前一个相邻时，从起始列开始取值
                final int theLastOne = indexes.get(size - 1);
                final int lastButTwo = indexes.get(size - 2);
                // With three or more crossings, the last one takes its previous crossing only when
                // it is not directly next to it. Example [3, 6, 7] for column 7: 7-6=1, so
                // previous stays 0 and summing starts from column 0. With [3, 6, 9] for column 9:
                // 9-6=3, so previous=6.
                if (currentIdx < lastIdx || theLastOne - lastButTwo > 1) {
                    previousSumColIndex = indexes.get(currentIdx - 1);
                }
            } else if (size > 1) {
                previousSumColIndex = indexes.get(currentIdx - 1);
            }
        }
        final int beginCol = previousSumColIndex;  // 该位置为上一个即将合计的合计行列
        // if值等于0时 临时变更为从索引0开始取值
        int effectiveBeginCol = beginCol;


        // 判断上一个小计位置处的列是否需要参与合计
        final boolean includePreviousSum;
        // The check is made from the current cell's column header. The previous crossing can only
        // join when a real previous column (>0) was found.
        if (currentIdx >= 1 && previousSumColIndex > 0) {
            includePreviousSum = isSummarySumCol(reportCalcModel, reportCalcVal);
        } else {
            includePreviousSum = false;
        }
        // 过滤非合计行列，及小于beginCol的列;获取列表中的合计行小计项
        final int previousSumCol = previousSumColIndex;
        List<ReportCalcVal> result = totalRowCells.stream()
                .filter(rcv -> rcv.isTotalSummaryOfLittleSummary() ? includePreviousSum && rcv.getCol() == previousSumCol : true)
                .filter(rcv -> rcv.getRow() == reportCalcVal.getRow())
                .filter(rcv -> {
                    final boolean lowSumCol = rcv.getCol() < reportCalcVal.getCol();
                    // The included previous crossing skips the begin-column test, since it sits
                    // exactly at beginCol and the strict > would reject it.
                    if (includePreviousSum && rcv.getCol() == previousSumCol) return lowSumCol;
                    final boolean highCol = effectiveBeginCol == 0 ? rcv.getCol() >= effectiveBeginCol : rcv.getCol() > effectiveBeginCol;
                    return highCol && lowSumCol;
                })
                .collect(Collectors.toList());
        return result;
    }


    /**
     * Maps the cell to its column-tree leaf by subtracting colOffset. Example: colOffset 2, col 5
     * gives leaf 3. A missing tree or an out-of-range leaf yields false.
     */
    private boolean isSummarySumCol(ReportCalcModel reportCalcModel, ReportCalcVal reportCalcVal) {
        // 当前列的上级节点为期间成员时不参与合计
        ReportCalcTree colTree = reportCalcModel.getColTree();
        if (colTree == null) {
            return false;
        }
        int colOffset = reportCalcModel.getColOffset();
        int colIdx = reportCalcVal.getCol() - colOffset;
        List<ReportCalcValTreeNode> leafList = colTree.getLeafList();
        if (colIdx < 0 || colIdx >= leafList.size()) {
            return false;
        }
        ReportCalcValTreeNode node = leafList.get(colIdx);
        ReportCalcValTreeNode parent = node.getParent();
        // A leaf directly under the root, or with no parent, always counts. Only a parent whose
        // dimension is the period dimension and whose value is a known period member excludes it.
        if (parent == null || parent == colTree.getRoot()) {
            return true;
        }
        ReportCalcVal parentCalcVal = parent.getCalcVal();
        if (Objects.equals(parentCalcVal.getDimensionId(), this.periodDimensionId) && this.periodMemberIds.contains(parentCalcVal.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * Builds "left = A + B + ..." with the total cell as left operand and each listed cell as a
     * right operand. CellReference takes zero-based row and column, so (0, 2) becomes "C1".
     */
    protected Formula getSumFormulaForTotalRow(ReportCalcVal leftCalcVal, List<ReportCalcVal> reportCalcValList) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        for (ReportCalcVal reportCalcVal : reportCalcValList) {
            int currCol = reportCalcVal.getCol();
            int currRow = reportCalcVal.getRow();
            String excelPost = new CellReference(currRow, currCol).formatAsString();
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            // An operand carries its value as a string only when the cell has one; otherwise only
            // the address is set.
            if (reportCalcVal.getValue() != null) {
                rightVal.setValue(reportCalcVal.getValue().toString());
            }
            operator.add(rightVal);
            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        // Each operand is followed by a PLUS, so the trailing one is removed. An empty list leaves
        // an empty operator deque with only the left value set.
        if (CollectionUtils.isNotEmpty(operator)) {
            operator.removeLast();
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * Indexes data or amount cells that are neither references nor summaries. Each is keyed by its
     * colRow string under every main-dimension member it carries. rowOffset shifts the row used to
     * read dimension info, not the stored cell position.
     */
    protected CalcValColQueryIndex buildIndex(ReportCalcModel reportCalcModel, int rowOffset) {
        List<CalcValColRowInfo> calcValColRowInfoList = reportCalcModel.getDataValList().stream()
                .filter(reportCalcVal -> reportCalcVal.isDataCell() || isAmountType(reportCalcVal))
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());

        ReportDataIndexQueryMap<String> map = new ReportDataIndexQueryMap<>(calcValColRowInfoList.size());
        Set<Long> mainDimensionIds = this.system.getMainDimList().stream().map(Dimension::getId).collect(Collectors.toSet());

        boolean enableSubjectFlowCombine = TemplateInfoHelper.hasEnableSubjectFlowCombine(report.getTemplate());
        // With subject-flow combination on, dimensions of virtual column leaves are indexed too.
        // This path reads getColTree without a null check, so the model must carry a column tree.
        if (enableSubjectFlowCombine) {
            List<Long> dimensionIds = reportCalcModel.getColTree().getLeafList().stream()
                    .filter(item -> item.getCalcVal().isVirtualCell())
                    .map(item -> item.getCalcVal().getDimensionId())
                    .collect(Collectors.toList());

            if (!CollectionUtils.isEmpty(dimensionIds)) {
                mainDimensionIds.addAll(dimensionIds);
            }
        }

        Map<String, ReportCalcVal> dataMap = new HashMap<>(calcValColRowInfoList.size());
        for (CalcValColRowInfo calcValColRowInfo : calcValColRowInfoList) {
            ReportCalcVal reportCalcVal = calcValColRowInfo.getReportCalcVal();
            // Blank dimension entries are filtered before indexing, so they do not add index keys.
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(reportCalcVal.getCol(), reportCalcVal.getRow() - rowOffset);
            filterNullIfNeed(dimensionInfo); // 清理掉清理的维表信息
            List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
            List<Object> memberIdList = dimensionInfo.getMemberIdList();
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                // 仅主维度作为索引
                if (!mainDimensionIds.contains(dimensionId)) {
                    continue;
                }
                // Member ids are cast to Long, so a non-Long id for an indexed dimension throws
                // ClassCastException.
                Long memberId = (Long) memberIdList.get(i);
                map.addData(dimensionId, memberId, calcValColRowInfo.getColRow());
            }
            // Keyed by the same colRow string as the index, so keys returned by a query resolve
            // back to cells. Two cells with one colRow would leave only the later.
            dataMap.put(calcValColRowInfo.getColRow(), reportCalcVal);
        }
        return new CalcValColQueryIndex(map, dataMap);
    }

    /**
     * Null value type or null cell type counts as not amount, so such cells are indexed only if
     * they are data cells.
     */
    private boolean isAmountType(ReportCalcVal reportCalcVal) {
        if (reportCalcVal.getValueType() == null) {
            return false;
        }
        if (reportCalcVal.getValueType().getReportCellType() == null) {
            return false;
        }
        return reportCalcVal.getValueType().getReportCellType() == ReportCellType.AMOUNT;
    }

    /**
     * Picks the calculation by the metric type of this cell's column. No metric or a base metric
     * goes to the base sum. An analyse metric goes to the expression path. Any other metric type
     * leaves the cell unchanged.
     */
    private void calTotalRowMetricVal(ReportCalcVal currReportCalcVal, ReportCalcModel reportCalcModel, CalcValColQueryIndex queryTotalRowIndex) {
        int col = currReportCalcVal.getCol();
        int row = currReportCalcVal.getRow();
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(col, row);
        filterNullIfNeed(dimensionInfo); // 清理掉清理的维表信息
        final Long metricDimId = this.metricDim.getId();
        final Object metricMemberId = dimensionInfo.getMemberByDimensionId(metricDimId);
        Optional<MetricMember> metricMemberOpt = Optional.empty();
        if (!Objects.equals(metricMemberId, 0L)) {
            metricMemberOpt = this.metricDim.getAllDimMemberList()
                    .stream()
                    .filter(MetricMember.class::isInstance)
                    .filter(member -> Objects.equals(member.getId(), metricMemberId))
                    .map(MetricMember.class::cast).findAny();
        }
        if (!metricMemberOpt.isPresent() || metricMemberOpt.get().getMetricType() == MetricMemberTypeEnum.BASE) {
            calTotalRowBaseMetricValCal(currReportCalcVal, dimensionInfo, queryTotalRowIndex);
        } else {
            if (metricMemberOpt.get().getMetricType() == MetricMemberTypeEnum.ANALYSE) {
                calTotalRowAnalyseMetricVal(currReportCalcVal, dimensionInfo, metricMemberOpt.get(), queryTotalRowIndex, reportCalcModel);
            }
        }
    }

    private void calTotalRowBaseMetricValCal(ReportCalcVal reportCalcVal,
                                             DimensionInfoBean dimensionInfo,
                                             CalcValColQueryIndex queryTotalRowIndex) {
        // Scans every member id of the cell, not only the flow dimension, for the net-inflow
        // virtual id. The first position found is handed on so the flow dimension can be located.
        OptionalInt netInFlowMemberIdx = IntStream.range(0, dimensionInfo.getMemberIdList().size())
                .filter(i -> {
                    return Objects.equals(dimensionInfo.getMemberIdList().get(i),FlowType.NETINFLOW.getVirtualId());
                })
                .findAny();
        if(netInFlowMemberIdx.isPresent()){
            //如果指标是基础指标，且有流动净额，则计算流入与流出的差额
            calNetFlowTotalRowBaseMetricValCal(reportCalcVal, dimensionInfo, queryTotalRowIndex,netInFlowMemberIdx.getAsInt());
            return;
        }
        // Matches can come from any column carrying the same members, so only cells in the total
        // cell's own column are summed next.
        List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfo, queryTotalRowIndex);
        if (CollectionUtils.isEmpty(reportCalcValList)) {
            return;
        }
        reportCalcValList = reportCalcValList.stream()
                .filter(item -> item.getCol() == reportCalcVal.getCol())
                .collect(Collectors.toList());
        // With no match in the column the cell keeps its previous value rather than becoming zero.
        if (CollectionUtils.isEmpty(reportCalcValList)) {
            return;
        }
        BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
        for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
            if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                continue;
            }
            BigDecimal baseMetricValAmt = (BigDecimal) baseMetricReportCalcVal.getValue();
            currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
        }
        reportCalcVal.setValue(currBaseMetricTotalAmt);
        reportCalcVal.setDisplayVal(currBaseMetricTotalAmt.toPlainString());
    }


    /**
     * Turns index keys back into cells. distinct keeps one copy of a key returned more than once,
     * so the same cell is not added twice. Keys without a cell in dataMap are dropped, and a
     * missing query result gives an empty list.
     */
    private List<ReportCalcVal> findReportCalcValListByDimensionInfoInfo(DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex) {
        ReportDataIndexQueryMap<String> indexQueryMap = queryTotalRowIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryTotalRowIndex.getDataMap();

        List<String> list = indexQueryMap.findList(dimensionInfo);
        if (EmptyUtil.isEmpty(list)) {
            return new ArrayList<>(0);
        }
        return list.stream().distinct().map(dataMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 计算合计行分析指标
     */
    private void calTotalRowAnalyseMetricVal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo,
                                             MetricMember analyseMetricMember,
                                             CalcValColQueryIndex queryTotalRowIndex, ReportCalcModel reportCalcModel) {
        //第一步判断是否有流动净额
        OptionalInt netInFlowMemberIdx = IntStream.range(0, dimensionInfo.getMemberIdList().size())
                .filter(i -> {
                    return Objects.equals(dimensionInfo.getMemberIdList().get(i),FlowType.NETINFLOW.getVirtualId());
                })
                .findAny();
        if(netInFlowMemberIdx.isPresent()){
            //存在流动净额，则计算流入的总额与流出的总额
            calNetFlowTotalRowAnalyseMetricValCal(reportCalcVal, dimensionInfo, analyseMetricMember,
                    queryTotalRowIndex, reportCalcModel,netInFlowMemberIdx.getAsInt());
            return;
        }
        // For each base metric letter in the analyse metric's expression, the metric member in the
        // dimension info is swapped for that letter's base member. Matching cells are summed after
        // currency conversion. Each letter's type must map to a member in
        // templateMetricType2MetricMemberMap, otherwise getId throws.
        Map<TemplateMetricType, String> calculateParam = new HashMap<>(8);
        List<ReportValueFormulaTypeEnum> reportValueFormulaTypeEnums
                = MetricValueUtils.splitFormulaBaseMetricType(analyseMetricMember.getValStr());
        for (ReportValueFormulaTypeEnum reportValueFormulaTypeEnum : reportValueFormulaTypeEnums) {
            TemplateMetricType templateMetricType = MetricValueUtils.switchType(reportValueFormulaTypeEnum);// 计算字母
            MetricMember currBaseMetricMember = templateMetricType2MetricMemberMap.get(templateMetricType.getCode());
            DimensionInfoBean dimensionInfoBeanCopy = dimensionInfo.copy();
            dimensionInfoBeanCopy.replaceValueIfContains(analyseMetricMember.getDimensionId(), currBaseMetricMember.getId());
            // This lookup is not limited to the total cell's column, so matching cells in any
            // column count.
            List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex);
            // If any letter has no matching cells, the whole cell becomes zero and its formula is
            // cleared, even when other letters have data.
            if (CollectionUtils.isEmpty(reportCalcValList)) {
                reportCalcVal.setValue(BigDecimal.ZERO);
                reportCalcVal.setDisplayVal(BigDecimal.ZERO.toPlainString());
                reportCalcVal.setFormula(null);
                return;
            }

            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);


            BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
            for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
                if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                    continue;
                }
                // The currency key is "col_row", for example column 4, row 7 gives "4_7". A
                // missing key defaults to 0L before the rate lookup, and each value is multiplied
                // by its rate before adding.
                String key = String.join("_", String.valueOf(baseMetricReportCalcVal.getCol()), String.valueOf(baseMetricReportCalcVal.getRow()));
                Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
                BigDecimal rate = getCurrencyRate((Long) currencyId, currencyInfoMap);
                BigDecimal baseMetricValAmt = rate.multiply((BigDecimal) baseMetricReportCalcVal.getValue());
                currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
            }
            // 存入当前单元值
            calculateParam.put(templateMetricType, currBaseMetricTotalAmt.toPlainString());
        }
        // The expression gets each letter's total as a plain string.
        BigDecimal analyseMetricTotalAmt = MetricValueUtils.computeByExpress(analyseMetricMember, calculateParam);

        // 处理百分号保留数值
        analyseMetricTotalAmt = MetricValueUtils.transferScaleIfPercent(analyseMetricMember.getDataType().isPercent(), analyseMetricTotalAmt);

        reportCalcVal.setValue(analyseMetricTotalAmt);
        reportCalcVal.setDisplayVal(analyseMetricTotalAmt.toPlainString());
    }

    /**
     * 计算合计行基础指标，如：流动净额
     */
    private void calNetFlowTotalRowBaseMetricValCal(ReportCalcVal reportCalcVal,
                                             DimensionInfoBean dimensionInfo,
                                             CalcValColQueryIndex queryTotalRowIndex,
                                             int netInFlowMemberIdIdx){
        // One copy is reused for both queries. The second replacement overwrites the flow member
        // of the first, so the inflow sum must be taken before it.
        DimensionInfoBean dimensionInfoBeanCopy = dimensionInfo.copy();
        //分别找出流入与流出的值
        //找出流动方向ID
        Long flowDimId = dimensionInfoBeanCopy.getDimensionIdList().get(netInFlowMemberIdIdx);
        //流入的dimensionInfo
        dimensionInfoBeanCopy.replaceValueIfContains(flowDimId,FlowType.IN.getVirtualId());
        BigDecimal inFlowTotalAmt = sumReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex, reportCalcVal.getCol());
        //流出的dimensionInfo
        dimensionInfoBeanCopy.replaceValueIfContains(flowDimId,FlowType.OUT.getVirtualId());
        BigDecimal outFlowTotalAmt = sumReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex, reportCalcVal.getCol());

        // Example: inflow cells 500 and outflow cells 200 in this column give 300. A side with no
        // matches counts as zero.
        BigDecimal netInFlowTotalAmt = inFlowTotalAmt.subtract(outFlowTotalAmt);
        reportCalcVal.setValue(netInFlowTotalAmt);
        reportCalcVal.setDisplayVal(netInFlowTotalAmt.toPlainString());
    }

    /**
     * 计算存在流动净额时的合计行分析指标
     */
    private void calNetFlowTotalRowAnalyseMetricValCal(ReportCalcVal reportCalcVal,
                                                        DimensionInfoBean dimensionInfo,
                                                        MetricMember analyseMetricMember,
                                                        CalcValColQueryIndex queryTotalRowIndex,
                                                        ReportCalcModel reportCalcModel,
                                                        int netInFlowMemberIdIdx){
        // Same letter-by-letter evaluation as the plain analyse path. Each letter's value is its
        // converted inflow sum minus its converted outflow sum, and a side without matches stays
        // zero instead of zeroing the cell.
        Map<TemplateMetricType, String> calculateParam = new HashMap<>(8);
        List<ReportValueFormulaTypeEnum> reportValueFormulaTypeEnums
                = MetricValueUtils.splitFormulaBaseMetricType(analyseMetricMember.getValStr());
        for (ReportValueFormulaTypeEnum reportValueFormulaTypeEnum : reportValueFormulaTypeEnums) {
            TemplateMetricType templateMetricType = MetricValueUtils.switchType(reportValueFormulaTypeEnum);// 计算字母
            MetricMember currBaseMetricMember = templateMetricType2MetricMemberMap.get(templateMetricType.getCode());
            DimensionInfoBean dimensionInfoBeanCopy = dimensionInfo.copy();
            dimensionInfoBeanCopy.replaceValueIfContains(analyseMetricMember.getDimensionId(), currBaseMetricMember.getId());

            //计算的值有正负的区分
            Map<FlowType,BigDecimal> inOutMap = new HashMap<>(2,1);
            //默认流入与流出都为0
            inOutMap.put(FlowType.IN,BigDecimal.ZERO);
            // Both directions start at zero, so a missing side leaves IN minus OUT equal to the
            // other side's signed sum.
            inOutMap.put(FlowType.OUT,BigDecimal.ZERO);
            //流入与流出分别取值，再计算
            for(FlowType flowType : inOutMap.keySet()){
                //找到流动方向，并不是流动净额
                Long flowDimId = dimensionInfoBeanCopy.getDimensionIdList().get(netInFlowMemberIdIdx);
                //流入或流出的dimensionInfo
                dimensionInfoBeanCopy.replaceValueIfContains(flowDimId,flowType.getVirtualId());
                //去查找这种方向下的流入或流出值
                List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex);
                if (CollectionUtils.isEmpty(reportCalcValList)) {
                    continue;//没有取到值
                }

                Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
                BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
                //先转换币别，再累计总的值
                for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
                    if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                        continue;
                    }
                    // Same "col_row" currency key and 0L default as in the plain analyse path.
                    String key = String.join("_", String.valueOf(baseMetricReportCalcVal.getCol()), String.valueOf(baseMetricReportCalcVal.getRow()));
                    Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
                    BigDecimal rate = getCurrencyRate((Long) currencyId, currencyInfoMap);
                    BigDecimal baseMetricValAmt = rate.multiply((BigDecimal) baseMetricReportCalcVal.getValue());
                    currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
                }
                //找到了，就加入
                inOutMap.put(flowType,currBaseMetricTotalAmt);
            }
            //最后将流入的减去流出的
            BigDecimal currBaseMetricTotalAmt = inOutMap.get(FlowType.IN).subtract(inOutMap.get(FlowType.OUT));

            // 存入当前单元值
            calculateParam.put(templateMetricType, currBaseMetricTotalAmt.toPlainString());
        }
        //最后代入公式计算
        BigDecimal analyseMetricTotalAmt = MetricValueUtils.computeByExpress(analyseMetricMember, calculateParam);

        // 处理百分号保留数值
        analyseMetricTotalAmt = MetricValueUtils.transferScaleIfPercent(analyseMetricMember.getDataType().isPercent(), analyseMetricTotalAmt);

        // Value and display string are set together, as in the other paths.
        reportCalcVal.setValue(analyseMetricTotalAmt);
        reportCalcVal.setDisplayVal(analyseMetricTotalAmt.toPlainString());
    }

    /**
     * Sums matching cells in column currCol without currency conversion. It returns zero when
     * nothing matches at all or nothing matches in that column. Null values are skipped and others
     * must be BigDecimal.
     */
    private BigDecimal sumReportCalcValListByDimensionInfoInfo(DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex, int currCol) {
        List<ReportCalcVal> reportCalcValList = findReportCalcValListByDimensionInfoInfo(dimensionInfo, queryTotalRowIndex);
        if (CollectionUtils.isEmpty(reportCalcValList)) {
            //没有值的时候直接返回
            return BigDecimal.ZERO;
        }

        reportCalcValList = reportCalcValList.stream()
                .filter(item -> item.getCol() == currCol)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportCalcValList)) {
            return BigDecimal.ZERO;
        }

        //累计所有单元格的值
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (ReportCalcVal reportCalcVal:  reportCalcValList) {
            if (Objects.isNull(reportCalcVal.getValue())){
                continue;
            }
            BigDecimal baseMetricValAmt = (BigDecimal) reportCalcVal.getValue();
            totalAmt = totalAmt.add(baseMetricValAmt);
        }
        return totalAmt;
    }
}
