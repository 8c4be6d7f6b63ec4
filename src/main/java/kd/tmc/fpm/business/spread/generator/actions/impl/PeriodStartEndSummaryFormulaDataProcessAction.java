/*
 * Rebuilds the subtotal and formula cells of a report for accounts whose values are read at the
 * start or end of a period, so each such cell points at one chosen period member instead of
 * summing across periods. Construction works out, once per report, the report's opening and
 * closing period member ids and a per-direction map from each report period to the member that
 * stands for it. The superclass drives the run and calls the overridden hooks here.
 * getResetConsumer returns a per-cell callback. It builds a PeriodStartEndCell from the cell's
 * column and row tree paths, then writes either a rewritten account formula or a row or column sum
 * formula. The shared state is the fields set in init plus the inherited periodStartEndMap,
 * periodDimensionId, subjectDim, system and report.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.utils.LogFormatUtil;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * 期初期末科目的小计公式处理，小计的公式需要按期初期末取对应期间的值重新设置
 * 明细模板且传入了原公式处理器时，使用原公式处理器处理
 */
public class PeriodStartEndSummaryFormulaDataProcessAction extends FormulaProcessV3Action {

    private static final Log logger = LogFactory.getLog(PeriodStartEndSummaryFormulaDataProcessAction.class);

    /**
     * Set only by the wrapping constructor. When non-null and the template type is detail, execute
     * hands the whole model to this processor.
     */
    private FormulaProcessV3Action formulaProcessV3Action;
    /**
     * 期初期末时期 当前报表期间期初和期末的成员ID
     */
    private Long periodStartCurrentMemberId;
    /**
     * Without detail periods this is the last report period member. With detail periods it is the
     * last entry of the report's full current period member list.
     */
    private Long periodEndCurrentMemberId;

    /**
     * 期初 期末期间成员与原期间成员的映射
     */
    private Map<PeriodDirection, Map<Long, Long>> periodStartEndPeriodMemberMap;

    /**
     * Three-state override read by needDisposeFormulaAndSummary. A null value means the template
     * use and the superclass decide, and a non-null value is returned as it is.
     */
    private Boolean forceDisposeFormulaAndSummary = null;


    /**
     * init runs straight after super, so report and system must already be usable. With this
     * constructor formulaProcessV3Action is null, so init always computes the period fields.
     */
    public PeriodStartEndSummaryFormulaDataProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
        init();
    }

    /**
     * init runs inside this(...) before formulaProcessV3Action is assigned, so during that init
     * shouldUseOther still sees null and the period fields are computed. The wrapped processor
     * only takes effect from execute onward.
     */
    public PeriodStartEndSummaryFormulaDataProcessAction(FormulaProcessV3Action formulaProcessV3Action) {
        this(formulaProcessV3Action.system, formulaProcessV3Action.report);
        this.formulaProcessV3Action = formulaProcessV3Action;
    }

    public Boolean getForceDisposeFormulaAndSummary() {
        return forceDisposeFormulaAndSummary;
    }

    /**
     * Call before execute. true forces formula and summary handling even for summary templates,
     * and false turns it off for every template use.
     */
    public void setForceDisposeFormulaAndSummary(Boolean forceDisposeFormulaAndSummary) {
        this.forceDisposeFormulaAndSummary = forceDisposeFormulaAndSummary;
    }

    /**
     * 1、判断是否含明细期间
     * 2、不含明细期间，记录当前期间成员，直接返回
     * 3、含明细期间时，将当前期间成员的第一个子节点作为期初时的期间成员ID，
     *    报表当前所有期间成员的最后一个作为期末时的期间成员ID
     */
    private void init() {
        if (shouldUseOther()) {
            //使用原来的公式处理器处理
            logger.info("使用原公式处理器：{}", formulaProcessV3Action.getClass().getName());
            return;
        }
        logger.info("初始化期初期末处理对象.....");
        // Expects at least one report period member, because get(0) is taken without a size check.
        List<PeriodMember> reportPeriodMemberList = report.getPeriodMemberList();

        PeriodMember periodMember = reportPeriodMemberList.get(0);

        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        //不含明细期间
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            // Without detail periods, every direction maps each period to itself. Example: periods
            // [A, B, C] give start A, end C, and {A→A, B→B, C→C} for both beginning and ending.
            periodEndCurrentMemberId = reportPeriodMemberList.get(reportPeriodMemberList.size() - 1).getId();
            periodStartCurrentMemberId = periodMember.getId();

            periodStartEndPeriodMemberMap = Arrays.stream(PeriodDirection.values()).collect(Collectors.toMap(Function.identity(),
                    p -> reportPeriodMemberList.stream().map(PeriodMember::getId).collect(Collectors.toMap(Function.identity(), Function.identity()))));
            logger.info("当前报表不含明细期间：{}", periodStartEndPeriodMemberMap);
            return;
        }

        // Children of the first report period, ordered by start date. The earliest becomes the
        // opening member, and the latest is the ending target for that first period.
        List<PeriodMember> periodMemberList = periodMember.getChildren()
                .stream()
                .map(PeriodMember.class::cast)
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());
        // Raises a business exception naming the system, the report period type and the period
        // when the report type declares detail periods but the first period has none.
        if (EmptyUtil.isEmpty(periodMemberList)) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系“%1$s”编报类型“%2$s”含明细期间，但期间“%3$s”无明细期间，请检查维度成员配置是否正确。", "PeriodStartEndSummaryFormulaDataProcessAction_0", "tmc-fpm-business", new Object[0]), system.getName(), reportPeriodType.getName(), periodMember.getName()));
        }
        // With detail periods the data source is cast to Report to reach the rolling flag and the
        // full current period list. A data source of another type ends in ClassCastException.
        Report targetReport = (Report) report;
        periodStartCurrentMemberId = periodMemberList.get(0).getId();
        List<PeriodMember> currentAllPeriodMembers = targetReport.getCurrentAllPeriodMembers();

        // The closing member comes from the report's full current period list, not from the first
        // period's children.
        periodEndCurrentMemberId = currentAllPeriodMembers.get(currentAllPeriodMembers.size() - 1).getId();

        // Each direction gets its own map. The first period maps to its first detail child for
        // beginning and to its last detail child for ending. Later periods map the same way when
        // the rolling report contains detail, or otherwise to themselves.
        periodStartEndPeriodMemberMap = new HashMap<>(4);
        for (PeriodDirection periodDirection : PeriodDirection.values()) {
            Map<Long, Long> periodMemberMap = periodStartEndPeriodMemberMap.computeIfAbsent(periodDirection, k -> new HashMap<>(2));

            if (periodDirection.isBeginning()) {
                periodMemberMap.put(periodMember.getId(), periodStartCurrentMemberId);
            }
            if (periodDirection.isEnding()) {
                periodMemberMap.put(periodMember.getId(), periodMemberList.get(periodMemberList.size() - 1).getId());
            }
            // Starts at index 1 because the first period was handled above. Example with rolling
            // detail: P1(d1, d2, d3) and P2(e1, e2) give beginning {P1→d1, P2→e1} and ending
            // {P1→d3, P2→e2}.
            for (int i = 1; i < reportPeriodMemberList.size(); i++) {
                PeriodMember current = reportPeriodMemberList.get(i);

                if (targetReport.isRollContainsDetail()) {
                    List<PeriodMember> currentDetails = current.getChildren()
                            .stream()
                            .map(PeriodMember.class::cast)
                            .sorted(Comparator.comparing(PeriodMember::getStartDate))
                            .collect(Collectors.toList());
                    // Later periods are not checked for children the way the first period is. An
                    // empty child list here makes get fail.
                    periodMemberMap.put(current.getId(), currentDetails.get(periodDirection.isBeginning() ? 0 : currentDetails.size() - 1).getId());
                } else {
                    periodMemberMap.put(current.getId(), current.getId());
                }

            }
            // Runs once per direction, so the map is logged as it is filled.
            logger.info("含明细期间：{}", periodStartEndPeriodMemberMap);
        }
    }


    @Override
    public void execute(ReportModel reportModel) {
        // Delegation is decided on every call, because it depends on the wrapped processor and the
        // template type, not on anything cached in init.
        if (shouldUseOther()) {
            //使用原来的公式处理器处理
            formulaProcessV3Action.execute(reportModel);
            return;
        }
        super.execute(reportModel);
    }

    /**
     * Common templates use the superclass lookup. Other templates take the account dimension's
     * member scope, keep the ids that are keys of periodStartEndMap, and return the ids of the
     * mapped account members. Returns an empty set when the template has no account dimension.
     */
    @Override
    protected Set<Long> getPeriodStartEndSubjectIds() {
        ReportTemplate template = report.getTemplate();
        if (isCommonTemplate()) {
            logger.info("调用父类获取期初期末科目");
            return super.getPeriodStartEndSubjectIds();
        }
        // Only the first template dimension of type SUBJECTS is considered.
        Optional<TemplateDim> first = template.getAllTemplateDim().stream().filter(templateDim -> templateDim.getDimType() == DimensionType.SUBJECTS).findFirst();
        if (!first.isPresent()) {
            logger.info("不存在科目维度");
            return Collections.emptySet();
        }
        TemplateDim templateDim = first.get();
        List<Long> memberScope = templateDim.getMemberScope();
        return memberScope.stream()
                .filter(periodStartEndMap::containsKey)
                .map(periodStartEndMap::get)
                .filter(Objects::nonNull)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Returns true only when the template use is neither analysis nor statistic, the type is not
     * detail, and it is not a summary template without account settings. A summary template that
     * has account settings counts as common.
     */
    private boolean isCommonTemplate() {
        ReportTemplate template = report.getTemplate();
        if (template.getTemplateUse() == TemplateUseType.ANALYSIS) {
            return false;
        }
        if (template.getTemplateUse() == TemplateUseType.STATISTIC) {
            return false;
        }
        if (template.getTemplateType() == TemplateType.DETAIL) {
            return false;
        }
        // 汇总表未设置科目配置时，不按普通模板处理
        if (template.getTemplateUse() == TemplateUseType.SUMMARY && EmptyUtil.isEmpty(template.getAccountSettings())) {
            return false;
        }
        return true;
    }

    /**
     * Summary templates always answer false. Every other template use defers to the superclass.
     */
    @Override
    protected boolean onlyNeedResetSummaryCell() {
        if (report.getTemplate().getTemplateUse() == TemplateUseType.SUMMARY) {
            return false;
        }
        return super.onlyNeedResetSummaryCell();
    }

    /**
     * The forced flag takes precedence over everything. Otherwise summary templates always answer
     * false, and the rest defer to the superclass.
     */
    @Override
    protected boolean needDisposeFormulaAndSummary() {
        if (getForceDisposeFormulaAndSummary() != null) {
            return getForceDisposeFormulaAndSummary();
        }
        if (report.getTemplate().getTemplateUse() == TemplateUseType.SUMMARY) {
            return false;
        }
        return super.needDisposeFormulaAndSummary();
    }

    /**
     * For summary templates the reference-period step is skipped and the callback is never
     * invoked.
     */
    @Override
    protected void processSetProcessPeriodStartEndForReferencePeriodIfNeed(ReportCalcModel reportCalcModel, Consumer<CalcValColQueryIndex> callBack) {
        if (report.getTemplate().getTemplateUse() == TemplateUseType.SUMMARY) {
            return;
        }
        super.processSetProcessPeriodStartEndForReferencePeriodIfNeed(reportCalcModel, callBack);
    }

    /**
     * 传入了原公式处理器且为明细模板时，使用原公式处理器执行
     */
    private boolean shouldUseOther() {
        if (Objects.isNull(formulaProcessV3Action)) {
            return false;
        }
        ReportTemplate template = report.getTemplate();
        // Delegation needs both a wrapped processor and a template type that reports itself as
        // detail. Otherwise this class processes the model itself.
        if (template.getTemplateType().isDetail()) {
            return true;
        }
        return false;
    }

    ///////////////////////////////////为期初期末独属业务//////////////////////////////////////////////////////////////////////////////

    @Override
    protected Consumer<ReportCalcVal> getResetConsumer(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
        Map<Integer, ReportCalcValTreeNode> leafColDimMap = reportCalcModel.getColTree().getLeafList().stream().collect(Collectors.toMap(ReportCalcValTreeNode::getCol, Function.identity(), (a, b) -> a));
        Map<Integer, ReportCalcValTreeNode> leafRowDimMap = reportCalcModel.getRowTree().getLeafList().stream().collect(Collectors.toMap(ReportCalcValTreeNode::getRow, Function.identity(), (a, b) -> a));
        // Cells are keyed "row_col", for example row 5, column 3 becomes "5_3". This toMap has no
        // merge function, so two cells sharing a row and column throw IllegalStateException.
        Map<String, ReportCalcVal> reportCalcValMap = reportCalcModel.getDataValList().stream().collect(Collectors.toMap(rcv -> String.join("_",
                String.valueOf(rcv.getRow()), String.valueOf(rcv.getCol())), Function.identity()));
        return reportCalcVal -> {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            ReportCalcValTreeNode colLeafDimNode = leafColDimMap.get(col);
            ReportCalcValTreeNode rowLeafDimNode = leafRowDimMap.get(row);
            // A cell whose row or column has no leaf node becomes a text cell showing "--", with
            // no value and no formula.
            if (Objects.isNull(colLeafDimNode) || Objects.isNull(rowLeafDimNode)) {
                logger.info("行：{}，列：{} 列维叶子节点或行维叶子节点为空", row, col);
                reportCalcVal.setValue(null);
                reportCalcVal.setDisplayVal("--");
                reportCalcVal.getValueType().setReportCellType(ReportCellType.TEXT);
                reportCalcVal.setFormula(null);
                return;
            }
            // 先找出期初期末的情况，再对行小计、列小计进行公式设置

            PeriodStartEndCell periodStartEndCell = getPeriodStartEndCell(reportCalcModel, colLeafDimNode, rowLeafDimNode, reportCalcVal);
            // For accounts that pass the inherited isFormulaUnlinkedPeriodEnd check, the account's
            // own formula is rewritten to cell references, and the sum formulas below are not
            // written.
            if (isFormulaUnlinkedPeriodEnd(periodStartEndCell.getSubjectMemberId())) {
                processFormulaInSummaryColumn(reportCalcVal, periodStartEndCell.getSubjectMemberId(), reportCalcModel, reportCalcValMap);
                return;
            }

            // Row summaries are handled first. processColSummary returns at once for row
            // summaries, so a cell that is both gets only the row sum.
            processRowSummary(reportCalcValMap, periodStartEndCell);

            processColSummary(reportCalcValMap, periodStartEndCell, queryIndex);


        };
    }

    /**
     * Finds, through queryIndex, the cells whose coordinates match those built for this subtotal,
     * including the period member chosen for start or end accounts. It then writes a sum formula
     * over them.
     */
    private void processColSummary(Map<String, ReportCalcVal> reportCalcValMap, PeriodStartEndCell periodStartEndCell, CalcValColQueryIndex queryIndex) {
        if (periodStartEndCell.isRowSummary()) {
            return;
        }

        if (!periodStartEndCell.isColSummary()) {
            return;
        }
        ReportCalcVal reportCalcVal = periodStartEndCell.getCurrentLittleSumCell();
        ReportCalcModel reportCalcModel = periodStartEndCell.getReportCalcModel();
        DimensionInfoBean dimensionInfoBean = periodStartEndCell.getDimensionInfoBean();
        List<ReportCalcVal> list = queryIndex.findList(dimensionInfoBean);

        if (EmptyUtil.isNoEmpty(list)) {
            // Drops the subtotal cell itself from the matches, so the formula never refers to its
            // own position.
            list.removeIf(i -> i.getCol() == reportCalcVal.getCol() && i.getRow() == reportCalcVal.getRow());
        }

        Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, list);
        reportCalcVal.setFormula(getSumFormula(reportCalcVal, list, currencyInfoMap));
        return;
    }

    /**
     * Sums the cells in the same column over the rows covered by the direct upper row node. This
     * needs rowDirectUpperNode, which fillDimensionInfo sets only when the summary node's parent
     * is not the tree root.
     */
    private void processRowSummary(Map<String, ReportCalcVal> reportCalcValMap, PeriodStartEndCell periodStartEndCell) {
        if (!periodStartEndCell.isRowSummary()) {
            return;
        }
        // 行小计
        if (periodStartEndCell.isRowMultiSummary()) {
            // 暂不处理
        }
        // The row range runs from the upper node's row, inclusive, to its rowEnd, exclusive.
        // Example: row 4, rowEnd 7 in column 2 looks up "4_2", "5_2" and "6_2", and missing cells
        // are dropped.
        List<ReportCalcVal> reportCalcValList = IntStream.range(periodStartEndCell.getRowDirectUpperNode().getRow(),
                        periodStartEndCell.getRowDirectUpperNode().getRowEnd())
                .mapToObj(i -> String.join("_",
                        String.valueOf(i),
                        String.valueOf(periodStartEndCell.getCol())
                ))
                .map(reportCalcValMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        Map<String, Object> currencyInfoMap = getCurrencyInfoMap(periodStartEndCell.getReportCalcModel(), reportCalcValList);
        ReportCalcVal reportCalcVal = periodStartEndCell.getCurrentLittleSumCell();
        reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
        return;
    }

    /**
     * Rewrites the account formula so each bracketed account term points at the cell holding that
     * account's value in the same column. Subject member ids that are not Long are ignored.
     */
    private void processFormulaInSummaryColumn(ReportCalcVal reportCalcVal, Object subjectMemberId, ReportCalcModel reportCalcModel, Map<String, ReportCalcVal> reportCalcValMap) {
        if (!(subjectMemberId instanceof Long)) {
            return;
        }
        Long memberId = (Long) subjectMemberId;

        String formula = null;
        // A template account setting with FORMULA input for this account comes first. The account
        // member's own formula is used only when no such setting has a non-empty formula.
        List<TemplateAccountSetting> accountSettings = report.getTemplate().getAccountSettings();
        if (!EmptyUtil.isEmpty(accountSettings)) {
            Optional<TemplateAccountSetting> settingOpt = accountSettings.stream()
                    .filter(Objects::nonNull)
                    .filter(s -> Objects.equals(s.getAccountMemId(), memberId) && ReportInputType.FORMULA == s.getInputType())
                    .findFirst();
            if (settingOpt.isPresent()) {
                formula = settingOpt.get().getFormula();
            }
        }

        if (EmptyUtil.isEmpty(formula)) {
            AccountMember accountMember = periodStartEndMap.get(memberId);
            if (accountMember != null) {
                formula = accountMember.getFormula();
            }
        }

        if (formula != null && !formula.isEmpty()) {
            // Removes parentheses, then splits on '+', '-' or '|'. Example: "([101]+[102])-[103]"
            // gives the terms "[101]", "[102]" and "[103]". A term such as "[101]*2" fails the
            // pattern below and is not mapped.
            String[] formulaItemArr = formula.replaceAll("\\(", "").replaceAll("\\)", "").split("[\\+|\\-]");
            Map<Long, String> subjectIdItemMap = new HashMap<>(formulaItemArr.length);

            for (String formulaItem : formulaItemArr) {
                if (!formulaItem.matches("^(\\[)[0-9]+(\\])$")) {
                    continue;
                }

                // Strips the brackets to get the account id. A repeated term maps to the same
                // entry, so it is looked up only once.
                Long subjectId = Long.valueOf(formulaItem.replace("[", "").replace("]", ""));
                subjectIdItemMap.put(subjectId, formulaItem);
            }
            if (subjectIdItemMap.isEmpty()){
                return;
            }
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            // These are the coordinates of the formula cell. Only the account coordinate is
            // swapped, so every child lookup keeps the same page, column and row members.
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);

            Long subjectDimId = subjectDim.getId();
            List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
            int subjectIndex = dimensionIdList.indexOf(subjectDimId);
            if (subjectIndex == -1) {
                return;
            }
            Map<String, ReportCalcVal>  dataMap = new HashMap<>(subjectIdItemMap.size());
            for (Map.Entry<Long, String> entry : subjectIdItemMap.entrySet()) {
                Long formulaChildId = entry.getKey();
                // The bean's member list is changed in place for each child account. The original
                // account id is put back once the loop ends.
                dimensionInfo.getMemberIdList().set(subjectIndex,formulaChildId);
                ReportCalcVal childCalcVal = findCellByDimensionInColumn(reportCalcModel, reportCalcValMap, dimensionInfo, col);
                if (childCalcVal == null) {
                    // A child account with no data cell in this column contributes the constant 0.
                    // String.replace changes every occurrence of the bracketed term.
                    formula = formula.replace(entry.getValue(),"0");
                    continue;
                }
                // A found child is referenced by its spreadsheet position from
                // ExcelUtils.xy2Pos(column, row). Its cell is kept under its "row_col" key so
                // getFormula can resolve the reference.
                String formulaItem = ExcelUtils.xy2Pos(childCalcVal.getCol(), childCalcVal.getRow());
                formula = formula.replace(entry.getValue(), formulaItem);
                String key = String.join("_", String.valueOf(childCalcVal.getRow()), String.valueOf(childCalcVal.getCol()));
                dataMap.put(key,childCalcVal);
            }
            dimensionInfo.getMemberIdList().set(subjectIndex,memberId);
            if (EmptyUtil.isEmpty(formula)){
                return;
            }

            // The rewritten text and the referenced cells go to the inherited getFormula, which
            // produces the final cell formula.
            reportCalcVal.setFormula(getFormula(formula, reportCalcVal, dataMap));
            return;
        }
    }

    /**
     * 在列中查找与指定维度信息匹配的单元格
     * 说明：科目公式中的子科目所在单元格与公式所在单元格二者维度成员除了科目维度成员外是相同的，
     * 行不一定与公式所在单元格相同，需要查找
     * @param reportCalcModel 报表计算模型
     * @param reportCalcValMap 行_列 到数据单元格的映射
     * @param targetDimInfo 目标维度信息（已包含科目维度成员）
     * @param col 列索引
     * @return 找到的单元格，未找到返回 null
     */
    private ReportCalcVal findCellByDimensionInColumn(ReportCalcModel reportCalcModel, Map<String, ReportCalcVal> reportCalcValMap,
                                                      DimensionInfoBean targetDimInfo, int col) {
        // 收集所有实际存在的数据行
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        // Each row-header cell is expanded over its rowSpan. Example: row 4 with rowSpan 3 adds
        // rows 4, 5 and 6.
        Set<Integer> allRows = new HashSet<>(64);
        for (ReportCalcVal rcv : rowDimValList) {
            for (int i = rcv.getRow(); i < rcv.getRow() + rcv.getRowSpan(); i++) {
                allRows.add(i);
            }
        }

        // 返回第一个非空且维度匹配的数据单元格
        for (Integer rowNum : allRows) {
            String key = String.join("_", String.valueOf(rowNum), String.valueOf(col));
            ReportCalcVal candidate = reportCalcValMap.get(key);
            if (candidate != null && candidate.isDataCell()) {
                DimensionInfoBean candidateDimInfo = reportCalcModel.getDimensionInfo(col, rowNum);
                if (dimensionInfoEquals(targetDimInfo, candidateDimInfo)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Compares two coordinate sets regardless of dimension order. Example: dimensions [10, 20]
     * with members [x, y] equal dimensions [20, 10] with members [y, x]. If a repeats a dimension
     * id, its later member replaces the earlier one before the comparison.
     */
    private boolean dimensionInfoEquals(DimensionInfoBean a, DimensionInfoBean b) {
        if (a == null || b == null) return false;
        List<Long> aDimIds = a.getDimensionIdList();
        List<Object> aMembers = a.getMemberIdList();
        List<Long> bDimIds = b.getDimensionIdList();
        List<Object> bMembers = b.getMemberIdList();
        if (aDimIds.size() != bDimIds.size()) return false;
        Map<Long, Object> aMap = new HashMap<>(aDimIds.size());
        for (int i = 0; i < aDimIds.size(); i++) {
            aMap.put(aDimIds.get(i), aMembers.get(i));
        }
        for (int i = 0; i < bDimIds.size(); i++) {
            Object aMember = aMap.get(bDimIds.get(i));
            if (!Objects.equals(aMember, bMembers.get(i))) return false;
        }
        return true;
    }

    private PeriodStartEndCell getPeriodStartEndCell(ReportCalcModel reportCalcModel, ReportCalcValTreeNode colLeafDimNode, ReportCalcValTreeNode rowLeafDimNode, ReportCalcVal currentLittleSumCell) {
        // Page dimensions are seeded by the constructor. Column info is filled before row info,
        // and the row walk is what records the account member id used by the period lookups.
        PeriodStartEndCell periodStartEndCell = new PeriodStartEndCell(reportCalcModel, currentLittleSumCell);
        fillPeriodStartEndCellColInfo(periodStartEndCell, colLeafDimNode);

        fillPeriodStartEndCellRowInfo(periodStartEndCell, rowLeafDimNode);

        if (periodStartEndCell.isRowSummary()) {
            logger.info("行小计，直接返回");
            return periodStartEndCell;
        }

        if (!periodStartEndCell.isColSummary()) {
            logger.info("不是列小计，直接返回");
            return periodStartEndCell;
        }


        // A column with two or more subtotals, or a total, whose coordinates already hold a period
        // member takes the report-level period route.
        if (periodStartEndCell.isMultiSummary() && periodStartEndCell.isOriginalDimensionInfoContainsPeriod()) {
            addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(periodStartEndCell);
            return periodStartEndCell;
        }

        ReportCalcValTreeNode periodNode = periodStartEndCell.getCurrentColLittleSummaryNode();
        Dimension dimension = getDimensionFromNode(periodNode);
        // When the deepest column subtotal is not on a period dimension, or its dimension is
        // unknown, the report-level start or end member is used.
        if (Objects.isNull(dimension) || !dimension.getDimType().isPeriodDim()) {
            addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(periodStartEndCell);
            return periodStartEndCell;
        }
        // 小计所在的期间维度的上一级维度成员是否是同一个期间
        ReportCalcValTreeNode colDirectUpperNode = periodStartEndCell.getColDirectUpperNode();
        Dimension upperNodeDim = getDimensionFromNode(colDirectUpperNode);
        // 上一级节点同为期间维度时，按上一级节点的子节点取期初期末
        if (Objects.nonNull(upperNodeDim) && Objects.equals(upperNodeDim.getId(), dimension.getId())) {
            addPeriodStartEndDimensionIfNeed(periodStartEndCell, colDirectUpperNode);
            return periodStartEndCell;
        }
        // Only period subtotals whose upper node is on another dimension reach this point. They
        // use the report's opening or closing member.
        addAllPeriodStartEndMember(periodStartEndCell);
        return periodStartEndCell;
    }

    /**
     * Does nothing for accounts without an entry in periodStartEndMap. Beginning accounts get the
     * report's opening member, and all other directions get the closing member.
     */
    private void addAllPeriodStartEndMember(PeriodStartEndCell periodStartEndCell) {
        AccountMember accountMember = periodStartEndMap.get(periodStartEndCell.getSubjectMemberId());
        if (Objects.isNull(accountMember)) {
            return;
        }
        // 期初取当前报表期初成员，否则取当前报表期末成员
        if (accountMember.getPeriodDirection().isBeginning()) {
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, periodStartCurrentMemberId);
        } else {
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, periodEndCurrentMemberId);
        }
    }

    /**
     * Chooses the period member for a start or end account at report level. Accounts outside
     * periodStartEndMap get no period coordinate.
     */
    private void addPeriodStartEndDimensionForCurrentReportPeriodIfNeed(PeriodStartEndCell periodStartEndCell) {
        AccountMember accountMember = periodStartEndMap.get(periodStartEndCell.getSubjectMemberId());
        if (Objects.isNull(accountMember)) {
            return;
        }
        ReportCalcValTreeNode skipPeriodNode = periodStartEndCell.getSkipPeriodNode();
        if (Objects.nonNull(skipPeriodNode)) {
            // A skipped period column node is resolved through the per-direction map, and 0L is
            // used when the node's value is not mapped. Example: an ending account and node value
            // P2 with {P2→e2} give e2.
            periodStartEndCell.getDimensionInfoBean()
                    .addDimensionInfo(periodDimensionId,
                            periodStartEndPeriodMemberMap.getOrDefault(accountMember.getPeriodDirection(), Collections.emptyMap()).getOrDefault(skipPeriodNode.getValue(), 0L));
            return;
        }
        // 期初取当前报表期初成员
        if (accountMember.getPeriodDirection().isBeginning()) {
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, periodStartCurrentMemberId);
        }
        // Beginning accounts stop here. Only ending accounts continue to the upward search.
        if (!accountMember.getPeriodDirection().isEnding()) {
            return;
        }
        // 期末从小计节点向上查找期间维度节点
        ReportCalcValTreeNode currentColLittleSummaryNode = periodStartEndCell.getCurrentColLittleSummaryNode();
        ReportCalcValTreeNode periodNode = null;
        boolean summaryDownPeriod = false;
        // Walks from the deepest column subtotal toward the root. It stops at the first node whose
        // dimension is the period dimension.
        while (currentColLittleSummaryNode != null) {
            if (Objects.equals(periodDimensionId, currentColLittleSummaryNode.getCalcVal().getDimensionId())) {
                periodNode = currentColLittleSummaryNode;
                summaryDownPeriod = true;
                break;
            }
            currentColLittleSummaryNode = currentColLittleSummaryNode.getParent();
        }
        if (summaryDownPeriod) {
            List<ReportCalcValTreeNode> brothers = new ArrayList<>(1);
            // 子节点取上一级代表期间的子节点的  最后一个非小计节点
            if(report.getReportPeriodType().getDetailPeriodType() != null){
                List<ReportCalcValTreeNode> parentPeriods = periodNode.getParent().getChildren().stream().filter(node -> !node.isSummary()).collect(Collectors.toList());
                ReportCalcValTreeNode parentPeriod = parentPeriods.get(parentPeriods.size() - 1);
                List<ReportCalcValTreeNode> children = parentPeriod.getChildren();
                if(!CollectionUtils.isEmpty(children)){
                    brothers = children.stream().filter(node -> !node.isSummary()).collect(Collectors.toList());
                }
            }else{
                brothers = periodNode.getParent().getChildren().stream().filter(node -> !node.isSummary()).collect(Collectors.toList());
            }
            if (!CollectionUtils.isEmpty(brothers)) {
                // The node value is cast to Long, so period tree nodes must hold Long member ids.
                Long maxBrother = (Long) brothers.get(brothers.size() - 1).getCalcVal().getValue();
                periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, maxBrother);
            }
        }
        // Runs for every ending account, whether or not a sibling-based member was added above.
        periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, periodEndCurrentMemberId);
    }

    /**
     * Picks the period member from the children of a period upper node. Accounts outside
     * periodStartEndMap are left without a period coordinate.
     */
    private void addPeriodStartEndDimensionIfNeed(PeriodStartEndCell periodStartEndCell, ReportCalcValTreeNode colDirectUpperNode) {
        AccountMember accountMember = periodStartEndMap.get(periodStartEndCell.getSubjectMemberId());
        if (Objects.isNull(accountMember)) {
            return;
        }
        // 期初取第一个子节点，期末取最后一个非小计子节点
        if (accountMember.getPeriodDirection().isBeginning()) {
            // The beginning member is always the first child, with no summary check.
            ReportCalcValTreeNode treeNode = colDirectUpperNode.getChildren().get(0);
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, treeNode.getValue());
        }
        if (accountMember.getPeriodDirection().isEnding()) {
            List<ReportCalcValTreeNode> children = colDirectUpperNode.getChildren();

            // Scans backward past trailing summary children. Example: [m1, m2, m3, subtotal] gives
            // m3. lastNode stays null only when there are no children.
            int index = children.size() - 1;
            ReportCalcValTreeNode lastNode = null;
            while (index >= 0) {
                lastNode = children.get(index);
                if (lastNode.isSummary()) {
                    index--;
                } else {
                    break;
                }
            }
            if (lastNode == null) {
                return;
            }
            periodStartEndCell.getDimensionInfoBean().addDimensionInfo(periodDimensionId, lastNode.getCalcVal().getValue());
        }

    }

    /**
     * Walks from the row leaf up to, but not including, the root. Non-skipped, non-summary nodes
     * add their coordinates.
     */
    private void fillPeriodStartEndCellRowInfo(PeriodStartEndCell periodStartEndCell, ReportCalcValTreeNode leafDimNode) {
        DimensionInfoBean dimensionInfoBean = periodStartEndCell.getDimensionInfoBean();
        ReportCalcValTreeNode currentLeafDimNode = leafDimNode;

        int summaryCount = 0;
        while (currentLeafDimNode != null && currentLeafDimNode.getParent() != null) {
            Long dimensionId = currentLeafDimNode.getCalcVal().getDimensionId();
            Dimension subjectDim = system.getMainDimensionByDimensionId(dimensionId);

            // Every account-dimension node on the path overwrites the account id, so the one
            // nearest the root is kept.
            if (Objects.nonNull(subjectDim) && subjectDim.getDimType().isSubjectDim()) {
                periodStartEndCell.setSubjectMemberId(currentLeafDimNode.getCalcVal().getValue());
            }
            if (!currentLeafDimNode.isSkipVal() && !currentLeafDimNode.isSummary()) {
                dimensionInfoBean.addDimensionInfo(dimensionId, currentLeafDimNode.getValue());
            }
            // Every summary node on the path is counted. Only the deepest one becomes the row
            // subtotal node, because later ones find that node already set.
            if (currentLeafDimNode.isSummary()) {
                summaryCount++;
                periodStartEndCell.setRowSummary(true);
                if (Objects.isNull(periodStartEndCell.getCurrentRowLittleSummaryNode())) {
                    fillDimensionInfo(periodStartEndCell, currentLeafDimNode, false);
                }
            }
            currentLeafDimNode = currentLeafDimNode.getParent();
        }
        periodStartEndCell.setRowMultiSummary(summaryCount > 1);
    }


    /**
     * Walks the column path the same way as the row walk. It also records whether a period
     * coordinate was added and which skipped nodes were passed.
     */
    private void fillPeriodStartEndCellColInfo(PeriodStartEndCell periodStartEndCell, ReportCalcValTreeNode leafDimNode) {
        DimensionInfoBean dimensionInfoBean = periodStartEndCell.getDimensionInfoBean();
        Set<ReportCalcValTreeNode> skipNode = new HashSet<>(4);
        ReportCalcValTreeNode currentLeafDimNode = leafDimNode;
        int summaryCount = 0;
        while (currentLeafDimNode != null && currentLeafDimNode.getParent() != null) {
            Long dimensionId = currentLeafDimNode.getCalcVal().getDimensionId();
            if (!currentLeafDimNode.isSkipVal() && !currentLeafDimNode.isSummary()) {
                dimensionInfoBean.addDimensionInfo(dimensionId, currentLeafDimNode.getValue());
                if (Objects.equals(dimensionId, periodDimensionId)) {
                    periodStartEndCell.setOriginalDimensionInfoContainsPeriod(true);
                }
            }
            if (currentLeafDimNode.isSkipVal()) {
                skipNode.add(currentLeafDimNode);
            }
            // Only summaries below the first dimension level count as column subtotals. A level-1
            // total is handled next.
            if (currentLeafDimNode.isSummary() && currentLeafDimNode.getDimLevel() > 1) {
                summaryCount++;
                periodStartEndCell.setColSummary(true);
                if (Objects.isNull(periodStartEndCell.getCurrentColLittleSummaryNode())) {
                    fillDimensionInfo(periodStartEndCell, currentLeafDimNode, true);
                }
            }
            // A level-1 total also marks the cell as a column summary. Example: a level-2 subtotal
            // under a level-1 total counts 2, so multiSummary becomes true.
            if (currentLeafDimNode.isTotalSummary() && currentLeafDimNode.getDimLevel() == 1) {
                periodStartEndCell.setTotalSummary(true);
                periodStartEndCell.setColSummary(true);
                summaryCount++;
                periodStartEndCell.setTotalSummaryNode(currentLeafDimNode);
            }


            currentLeafDimNode = currentLeafDimNode.getParent();
        }

        Optional<ReportCalcValTreeNode> periodSkipNode = skipNode.stream()
                .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), periodDimensionId))
                .findFirst();
        // The skipped period node is kept only when no period coordinate was added. That node then
        // drives the map lookup in the report-level route.
        if (periodSkipNode.isPresent() && !dimensionInfoBean.getDimensionIdList().contains(periodDimensionId)) {
            // 列维中跳过的节点含有期间维度，而维度信息中不含期间维度成员时记录
            periodStartEndCell.setSkipPeriodNode(periodSkipNode.get());
        }
        periodStartEndCell.setMultiSummary(summaryCount > 1);
    }

    /**
     * Records the deepest subtotal node for the given axis. Its parent becomes the direct upper
     * node only when that parent is not the tree root, otherwise the upper node stays null.
     */
    private void fillDimensionInfo(PeriodStartEndCell periodStartEndCell, ReportCalcValTreeNode currentLeafDimNode, boolean isCol) {
        if (isCol) {
            periodStartEndCell.setCurrentColLittleSummaryNode(currentLeafDimNode);
        } else {
            periodStartEndCell.setCurrentRowLittleSummaryNode(currentLeafDimNode);
        }
        ReportCalcValTreeNode parent = currentLeafDimNode.getParent();
        if (Objects.nonNull(parent) && Objects.nonNull(parent.getParent())) {
            if (isCol) {
                periodStartEndCell.setColDirectUpperNode(parent);
            } else {
                periodStartEndCell.setRowDirectUpperNode(parent);

            }
        }
    }

    /**
     * Maps a tree node to its main dimension through the system. Returns null for a null node.
     */
    private Dimension getDimensionFromNode(ReportCalcValTreeNode node) {
        if (node == null) {
            return null;
        }
        Long dimensionId = node.getCalcVal().getDimensionId();
        return system.getMainDimensionByDimensionId(dimensionId);
    }

    /**
     *跟踪小计单元格的位置信息
     */
    class PeriodStartEndCell {
        /**
         * Coordinates gathered in this order: page dimensions, the column path, the row path, and
         * finally the chosen period member.
         */
        private DimensionInfoBean dimensionInfoBean;
        /**
         * 直接上级行节点
         */
        private ReportCalcValTreeNode rowDirectUpperNode;
        /**
         * 直接上级列节点
         */
        private ReportCalcValTreeNode colDirectUpperNode;

        /**
         * Set together with colSummary when the column path holds a level-1 total.
         */
        private boolean totalSummary;
        /**
         * 是否列小计
         */
        private boolean colSummary;
        /**
         * 是否行小计
         */
        private boolean rowSummary;
        /**
         * 列含有两个或以上的小计
         */
        private boolean multiSummary;
        /**
         * 行含有两个或以上的小计
         */
        private boolean rowMultiSummary;
        /**
         * 当前单元格的行位置
         */
        private int row;
        /**
         * 当前单元格的列位置
         */
        private int col;
        /**
         * 当前单元最深的列小计
         */
        private ReportCalcValTreeNode currentColLittleSummaryNode;
        /**
         * 当前单元最深的行小计
         */
        private ReportCalcValTreeNode currentRowLittleSummaryNode;
        /**
         * 总额小计
         */
        private ReportCalcValTreeNode totalSummaryNode;
        /**
         * 列维度信息是否含有期间维度
         */
        private boolean originalDimensionInfoContainsPeriod;
        /**
         * 跳过的期间节点
         */
        private ReportCalcValTreeNode skipPeriodNode;
        /**
         * 当前单元格的科目成员Id值
         */
        private Object subjectMemberId;
        /**
         * 当前小计单元格
         */
        private ReportCalcVal currentLittleSumCell;

        /**
         * Kept so the row and column summary steps can reach the model without passing it
         * separately.
         */
        private ReportCalcModel reportCalcModel;

        public PeriodStartEndCell(ReportCalcModel reportCalcModel, ReportCalcVal currentLittleSumCell) {
            dimensionInfoBean = new DimensionInfoBean();
            this.currentLittleSumCell = currentLittleSumCell;
            this.row = currentLittleSumCell.getRow();
            this.col = currentLittleSumCell.getCol();
            this.reportCalcModel = reportCalcModel;
            // Page dimension cells are copied into the coordinates first, so every later lookup is
            // scoped to the current page members.
            List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
            Optional.of(pageDimValList).orElseGet(Collections::emptyList).forEach(rcv ->
                    getDimensionInfoBean().addDimensionInfo(rcv.getDimensionId(), rcv.getValue()));
        }

        public DimensionInfoBean getDimensionInfoBean() {
            return dimensionInfoBean;
        }

        public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
            this.dimensionInfoBean = dimensionInfoBean;
        }

        public ReportCalcValTreeNode getRowDirectUpperNode() {
            return rowDirectUpperNode;
        }

        public void setRowDirectUpperNode(ReportCalcValTreeNode rowDirectUpperNode) {
            this.rowDirectUpperNode = rowDirectUpperNode;
        }

        public ReportCalcValTreeNode getColDirectUpperNode() {
            return colDirectUpperNode;
        }

        public void setColDirectUpperNode(ReportCalcValTreeNode colDirectUpperNode) {
            this.colDirectUpperNode = colDirectUpperNode;
        }

        public boolean isTotalSummary() {
            return totalSummary;
        }

        public void setTotalSummary(boolean totalSummary) {
            this.totalSummary = totalSummary;
        }

        public boolean isColSummary() {
            return colSummary;
        }

        public void setColSummary(boolean colSummary) {
            this.colSummary = colSummary;
        }

        public boolean isRowSummary() {
            return rowSummary;
        }

        public void setRowSummary(boolean rowSummary) {
            this.rowSummary = rowSummary;
        }


        public boolean isMultiSummary() {
            return multiSummary;
        }

        public void setMultiSummary(boolean multiSummary) {
            this.multiSummary = multiSummary;
        }

        public int getRow() {
            return row;
        }

        public void setRow(int row) {
            this.row = row;
        }

        public int getCol() {
            return col;
        }

        public void setCol(int col) {
            this.col = col;
        }

        public ReportCalcValTreeNode getCurrentColLittleSummaryNode() {
            return currentColLittleSummaryNode;
        }

        public void setCurrentColLittleSummaryNode(ReportCalcValTreeNode currentColLittleSummaryNode) {
            this.currentColLittleSummaryNode = currentColLittleSummaryNode;
        }

        public ReportCalcValTreeNode getCurrentRowLittleSummaryNode() {
            return currentRowLittleSummaryNode;
        }

        public void setCurrentRowLittleSummaryNode(ReportCalcValTreeNode currentRowLittleSummaryNode) {
            this.currentRowLittleSummaryNode = currentRowLittleSummaryNode;
        }

        public ReportCalcValTreeNode getTotalSummaryNode() {
            return totalSummaryNode;
        }

        /**
         * Setting the total node also sets the total flag, so the two never disagree.
         */
        public void setTotalSummaryNode(ReportCalcValTreeNode totalSummaryNode) {
            this.totalSummaryNode = totalSummaryNode;
            this.totalSummary = true;
        }

        public Object getSubjectMemberId() {
            return subjectMemberId;
        }

        public void setSubjectMemberId(Object subjectMemberId) {
            this.subjectMemberId = subjectMemberId;
        }

        public boolean isRowMultiSummary() {
            return rowMultiSummary;
        }

        public void setRowMultiSummary(boolean rowMultiSummary) {
            this.rowMultiSummary = rowMultiSummary;
        }

        public ReportCalcVal getCurrentLittleSumCell() {
            return currentLittleSumCell;
        }

        public void setCurrentLittleSumCell(ReportCalcVal currentLittleSumCell) {
            this.currentLittleSumCell = currentLittleSumCell;
        }

        public ReportCalcModel getReportCalcModel() {
            return reportCalcModel;
        }

        public void setReportCalcModel(ReportCalcModel reportCalcModel) {
            this.reportCalcModel = reportCalcModel;
        }

        public boolean isOriginalDimensionInfoContainsPeriod() {
            return originalDimensionInfoContainsPeriod;
        }

        public void setOriginalDimensionInfoContainsPeriod(boolean originalDimensionInfoContainsPeriod) {
            this.originalDimensionInfoContainsPeriod = originalDimensionInfoContainsPeriod;
        }

        public ReportCalcValTreeNode getSkipPeriodNode() {
            return skipPeriodNode;
        }

        public void setSkipPeriodNode(ReportCalcValTreeNode skipPeriodNode) {
            this.skipPeriodNode = skipPeriodNode;
        }

        @Override
        public String toString() {
            // Gives the position and the coordinates formatted with the outer system's dimension
            // names, for log output.
            StringBuilder sb = new StringBuilder();

            return sb.append("PeriodStartEndCell: ")
                    .append("row：").append(row)
                    .append("col:").append(col).append("\n")
                    .append("dimensionInfo: ").append(LogFormatUtil.formatDimensionBeanInfo(dimensionInfoBean, system))
                    .append("\n")
                            .toString();
        }
    }
}
