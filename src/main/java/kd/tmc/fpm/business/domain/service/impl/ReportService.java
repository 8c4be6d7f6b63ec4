/*
 * Report domain service: creates reports from a template copy for an org, period and report type,
 * fills in zero-amount data for each cell the template lays out, calculates the formula subjects,
 * sums detail periods up to their parent periods and adds a sub-report's data, subject by subject,
 * into its main report. Its static helpers (amounts, units, key dimensions) serve other services.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

import com.google.common.collect.Lists;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表领域服务：由模板、期间和组织生成报表，按模板布局补齐空数据，计算公式、汇总上级期间，子表汇总到主表
 */
public class ReportService implements IReportService {

    private static final Log logger = LogFactory.getLog(ReportService.class);

    /**
     * Each generate info is resolved against the system's main org and period dimensions. Then one
     * report is built per non-null template of that info, all over the same report periods.
     */
    @Override
    public FpmOperateResult<List<Report>> generateReport(FundPlanSystem system, List<ReportGenerateInfo> reportGenerateInfoList) {
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<Report> reportList = new ArrayList<>(reportGenerateInfoList.size());
        // The result wraps reportList itself, so reports added in the loop below are returned
        // through it. Skipped infos only add tip messages; the result stays a success.
        FpmOperateResult<List<Report>> result = FpmOperateResult.success(reportList);
        for (ReportGenerateInfo info : reportGenerateInfoList) {
            OrgMember org = orgDim.getDimMemberById(info.getReportOrgId(), OrgMember.class);
            PeriodMember period = periodDim.getDimMemberById(info.getPeriodMemberId(), PeriodMember.class);
            ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(info.getReportPeriodId());
            if (org == null || period == null || periodType == null) {
                // The tip shows the raw ids, because the org or period member could not be found
                // to give its name.
                result.addTipsMessage(String.format(ResManager.loadKDString("组织“%1$s”期间“%2$s”在体系中不存在，已跳过报表生成。",
                        "ReportService_0", "tmc-fpm-business"), info.getReportOrgId(), info.getPeriodMemberId()));
                continue;
            }
            // Periods are worked out once per info and passed to every template of that info.
            List<PeriodMember> periodList = listReportPeriods(system, periodType, period);
            for (ReportTemplate template : info.getTemplateList()) {
                if (template == null) {
                    continue;
                }
                Report report = buildReport(system, template, periodType, org, periodList);
                report.setStartDate(info.getStartDate());
                report.setCloseDate(info.getCloseDate());
                report.setExchangeRateTableId(info.getExchangeRateTableId());
                report.setExchangeRateDate(info.getExchangeRateDate());
                // Only sub tables keep the info's parent template id; a main table gets null.
                report.setParentTemplateId(template.isMainTable() ? null : info.getParentTemplateId());
                reportList.add(report);
            }
        }
        logger.info("generateReport: {} reports from {} generate infos", reportList.size(), reportGenerateInfoList.size());
        return result;
    }

    @Override
    public FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate template, Long periodTypeId, Long sumOrgId) {
        ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        if (periodType == null) {
            return FpmOperateResult.error(ResManager.loadKDString("体系中未查询到模板的编报类型。", "ReportService_1", "tmc-fpm-business"));
        }
        // Sorted by start date, so typePeriods.get(0) below is the earliest period of the type.
        List<PeriodMember> typePeriods = listPeriodsOfType(system, periodType);
        if (typePeriods.isEmpty()) {
            return FpmOperateResult.error(ResManager.loadKDString("编报类型未查询到期间成员。", "ReportService_2", "tmc-fpm-business"));
        }
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        OrgMember org = null;
        // A sumOrgId of 0 is treated the same as null.
        if (sumOrgId != null && sumOrgId != 0L) {
            org = orgDim.getDimMemberById(sumOrgId, OrgMember.class);
        } else {
            TemplateDim orgTplDim = findTemplateDim(template, DimensionType.ORG);
            List<Long> scope = orgTplDim == null ? Collections.emptyList() : orgTplDim.getMemberScope();
            Long orgId = scope.isEmpty() ? null : scope.get(0);
            // Without a sum org, the preview uses the first id of the template's org scope. For
            // example, scope [7, 9] gives org 7. With an empty scope, it uses the first org member
            // whose source id equals the system's org id, and null if none matches.
            org = orgId != null ? orgDim.getDimMemberById(orgId, OrgMember.class) : orgDim.getAllDimMemberList(OrgMember.class).stream()
                    .filter(m -> Objects.equals(m.getSourceId(), system.getOrgId())).findFirst().orElse(null);
        }
        if (org == null) {
            return FpmOperateResult.error(ResManager.loadKDString("未查询到模板预览的编报组织。", "ReportService_3", "tmc-fpm-business"));
        }
        Report report = buildReport(system, template, periodType, org, listReportPeriods(system, periodType, typePeriods.get(0)));
        return FpmOperateResult.success(report);
    }

    /**
     * 以模板副本创建报表：组织维范围为编报组织（汇总模板含全部启用下级），期间维范围为报表期间
     */
    private Report buildReport(FundPlanSystem system, ReportTemplate template, ReportPeriodType periodType, OrgMember org, List<PeriodMember> periodList) {
        boolean summary = template.getTemplateUse() == TemplateUseType.SUMMARY;
        Report report = summary ? new SumPlanReport() : new Report();
        // The report holds the clone returned by serializeClone. All later scope changes, made by
        // fillTemplateScope, go to that clone and not to the template argument.
        ReportTemplate tpl = template.serializeClone();
        // listReportPeriods puts the current period first, so this is the period the report is
        // named after and the one reference periods are matched against. periodList must not be
        // empty.
        PeriodMember period = periodList.get(0);
        report.setSystemId(system.getId());
        report.setTemplate(tpl);
        // For org "A", period "P1" and template "T", the name is "A-P1-T".
        report.setName(String.join("-", org.getName(), period.getName(), tpl.getName()));
        report.setReportPeriodType(periodType);
        report.setPeriodMemberList(periodList);
        report.setCompanyMemberList(new ArrayList<>(Collections.singletonList(org)));
        report.setReportPlanType(summary ? ReportPlanType.SUMPLAN : ReportPlanType.REPORTPLAN);
        // New reports start disabled, in save status, with an empty data list. Data is added
        // later, for example by genEmptyReportData.
        report.setReportStatus(ReportStatus.DISABLE);
        report.setProcessStatus(ReportProcessStatus.SAVE);
        report.setInitFlag(false);
        report.setReportDataList(new ArrayList<>(16));
        // Both calls read the template, period type, company list and period list set above, so
        // they must come after those setters.
        fillReferencePeriod(system, report, period);
        fillTemplateScope(report, system);
        return report;
    }

    /**
     * 报表模板的维度范围：组织维为编报组织（汇总模板含全部启用下级），期间维为报表期间，
     * 未选成员的“全部成员”维度取该维度的全部启用成员（科目维有科目设置时取设置的科目）
     */
    public static void fillTemplateScope(Report report, FundPlanSystem system) {
        ReportTemplate tpl = report.getTemplate();
        for (TemplateDim dim : tpl.getAllTemplateDim()) {
            // Detail, virtual and untyped dimensions keep the scope they already have.
            if (dim.isDetailDim() || dim.isViDim() || dim.getDimType() == null) {
                continue;
            }
            // Org scope is the report org first, then, for summary templates, each enabled lower
            // org not yet in the list. Example: org 10 with children 11 (enabled) and 12
            // (disabled) gives [10, 11] for a summary template and [10] otherwise.
            if (dim.getDimType() == DimensionType.ORG && EmptyUtil.isNoEmpty(report.getCompanyMemberList())) {
                DimMember org = report.getCompanyMemberList().get(0);
                List<Long> orgScope = new ArrayList<>(8);
                orgScope.add(org.getId());
                if (tpl.getTemplateUse() == TemplateUseType.SUMMARY) {
                    org.getAllChildMember().stream().filter(DimMember::isEnable).map(DimMember::getId)
                            .filter(id -> !orgScope.contains(id)).forEach(orgScope::add);
                }
                dim.setMemberScope(orgScope);
            } else if (dim.getDimType() == DimensionType.PERIOD && EmptyUtil.isNoEmpty(report.getPeriodMemberList())) {
                // The period scope is replaced by the report period ids, in report period order.
                dim.setMemberScope(report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            } else if (EmptyUtil.isEmpty(dim.getMemberScope()) && dim.getScopeType() != TemplateDimMemScopeType.FIXED_MEMBER) {
                // Rebuilt for each such dimension. The subject ids are collected depth first, so a
                // setting's subject comes before its children's.
                Map<Long, ReportInputType> settingSubjects = new LinkedHashMap<>(16);
                collectInputType(tpl.getAccountSettings(), settingSubjects);
                Dimension dimension = system.getMainDimensionByDimensionId(dim.getDimensionId());
                // Subjects take the account-setting subjects when there are any. Otherwise a
                // dimension takes all enabled members of the system dimension. If the system has
                // no such dimension, the scope stays empty.
                if (dim.getDimType() == DimensionType.SUBJECTS && !settingSubjects.isEmpty()) {
                    dim.setMemberScope(new ArrayList<>(settingSubjects.keySet()));
                } else if (dimension != null) {
                    dim.setMemberScope(dimension.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList()));
                }
            }
        }
    }

    /**
     * 模板按编报类型配置了参照编报类型时，取参照类型中包含当前期间开始日的期间为参照期间
     */
    private void fillReferencePeriod(FundPlanSystem system, Report report, PeriodMember period) {
        // Takes the template report type entry whose id equals the report's period type id, and
        // from it the first non-null reference type id.
        Long refTypeId = report.getTemplate().getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId()))
                .map(TemplateReportType::getReferenceReportTypeId).filter(Objects::nonNull).findFirst().orElse(null);
        ReportPeriodType refType = refTypeId == null ? null : system.getPeriodTypeByPeriodTypeId(refTypeId);
        if (refType == null) {
            return;
        }
        // The reference period is the first period of the reference type, by start date, whose
        // start to end range contains the current period's start, both ends inclusive. Periods
        // with a missing start or end, or a current period with no start date, never match. In
        // that case no reference is set.
        listPeriodsOfType(system, refType).stream()
                .filter(p -> p.getStartDate() != null && p.getEndDate() != null && period.getStartDate() != null
                        && p.getStartDate().compareTo(period.getStartDate()) <= 0 && p.getEndDate().compareTo(period.getStartDate()) >= 0)
                .findFirst().ifPresent(p -> {
                    report.setReferencePeriodType(refType);
                    report.setReferencePeriodMember(p);
                });
    }

    /**
     * 编报类型的全部期间成员，按开始日期排序（月周报含年周）
     */
    private List<PeriodMember> listPeriodsOfType(FundPlanSystem system, ReportPeriodType periodType) {
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> result = new ArrayList<>(16);
        // Searches under each top-level period member, so periods of the type are found in every
        // top-level tree.
        for (PeriodMember top : periodDim.getMemberList(PeriodMember.class)) {
            result.addAll(top.getAllMemberByPeriodTypeAndPeriodId(periodType.getPeriodType(), periodType.getReportPeriodId()));
            // For the month-week type, year-week members with the same report period id are also
            // included.
            if (periodType.getPeriodType() == PeriodType.MONTH_WEEK) {
                result.addAll(top.getAllMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, periodType.getReportPeriodId()));
            }
        }
        // distinct drops members found more than once, for example by both type searches. Members
        // with a null start date sort last.
        return result.stream().distinct()
                .sorted(Comparator.comparing(PeriodMember::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    /**
     * 报表期间：当前期间；滚动编报时再加其后的（滚动期数-1）个同类型期间
     */
    private List<PeriodMember> listReportPeriods(FundPlanSystem system, ReportPeriodType periodType, PeriodMember period) {
        List<PeriodMember> result = new ArrayList<>(4);
        result.add(period);
        // A type that does not roll, or has a roll count of 1 or less, gives only the current
        // period.
        if (!periodType.isRoll() || periodType.getRollNum() <= 1) {
            return result;
        }
        List<PeriodMember> typePeriods = listPeriodsOfType(system, periodType);
        int idx = typePeriods.indexOf(period);
        // Example: roll count 3, type periods [P1..P5], current P2 at index 1, so P3 and P4 are
        // added, giving [P2, P3, P4]. Near the end of the list fewer periods are added. If the
        // current period is not in the list (index -1), the loop does not run.
        for (int i = idx + 1; idx >= 0 && i < typePeriods.size() && result.size() < periodType.getRollNum(); i++) {
            result.add(typePeriods.get(i));
        }
        return result;
    }

    @Override
    public void genEmptyReportData(Report report, FundPlanSystem system) {
        // Defaults to rebuilding the whole index tree after adding data.
        genEmptyReportData(report, system, true);
    }

    @Override
    public void genEmptyReportData(Report report, FundPlanSystem system, boolean rebuildTree) {
        ReportTemplate tpl = report.getTemplate();
        // 明细表的行由用户录入，只有固定表按模板布局生成空数据
        if (tpl == null || tpl.getTemplateType() != TemplateType.FIXED || EmptyUtil.isEmpty(report.getPeriodMemberList())) {
            return;
        }
        // Scopes are refreshed first, so the member scopes read below match the report's org and
        // periods.
        fillTemplateScope(report, system);
        List<TemplateDim> dims = listKeyDims(tpl);
        Map<Long, List<Long>> scopeMap = new HashMap<>(dims.size());
        // Left and right are parallel lists, dimension ids and their member ids. These members
        // take precedence over the template dimension's own scope.
        Pair<List<Long>, List<List<Long>>> dimAndVal = report.getTplDimAndValInfo(system);
        for (int i = 0; i < dimAndVal.getLeft().size(); i++) {
            scopeMap.put(dimAndVal.getLeft().get(i), dimAndVal.getRight().get(i));
        }
        Long planMetricId = getPlanMetricId(system);
        List<List<Long>> scopes = new ArrayList<>(dims.size());
        for (TemplateDim dim : dims) {
            // When the system has a plan amount metric, the metric dimension is limited to it.
            // Empty cells are then made only for plan amounts.
            List<Long> scope = dim.getDimType() == DimensionType.METRIC && planMetricId != null
                    ? Collections.singletonList(planMetricId) : scopeMap.getOrDefault(dim.getDimensionId(), dim.getMemberScope());
            // Any dimension without members stops the method: nothing is added and the tree is not
            // rebuilt.
            if (EmptyUtil.isEmpty(scope)) {
                logger.info("genEmptyReportData: dimension {} of report {} has no members", dim.getDimensionId(), report.getId());
                return;
            }
            scopes.add(scope);
        }
        List<Long> dimIds = dims.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // Keys of the existing non-auxiliary data. Combinations already present are skipped below,
        // so calling this again adds no duplicate cells.
        Set<DimensionInfoBean> existKeys = report.getReportDataList().stream().filter(rd -> !rd.isAuxiliaryInfo())
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, tpl)).collect(Collectors.toSet());
        Map<Long, ReportInputType> inputTypeMap = new HashMap<>(16);
        collectInputType(tpl.getAccountSettings(), inputTypeMap);
        Map<List<Object>, Integer> rowIndex = layoutIndex(tpl.getRowDimList(), dimIds, scopes);
        Map<List<Object>, Integer> colIndex = layoutIndex(tpl.getColDimList(), dimIds, scopes);
        // The first data row depends on whether the period type has a detail period type.
        int startRow = tpl.getDataStartRow(report.getReportPeriodType() != null && report.getReportPeriodType().getDetailPeriodType() != null);
        int rowHeadCols = tpl.getRowDimList().size();
        List<ReportData> newDataList = new ArrayList<>(64);
        // One combination per cell, from the cartesian product in dims order. Example: scopes
        // [[1], [5, 6]] give [1, 5] and [1, 6].
        for (List<Long> combination : Lists.cartesianProduct(scopes)) {
            List<Object> members = new ArrayList<>(combination);
            if (existKeys.contains(new DimensionInfoBean(dimIds, members))) {
                continue;
            }
            ReportData rd = newReportData(report, new ArrayList<>(dims), members);
            Object subjectId = rd.getDimValByDimType(DimensionType.SUBJECTS);
            ReportInputType inputType = subjectId == null ? null : inputTypeMap.get(subjectId);
            // Cells are editable when their subject is manual input or has no account setting.
            // This includes data with no subject.
            rd.setEditable(inputType == null || inputType == ReportInputType.MANUAL_INPUT);
            // Example: start row 3, row dims [subject] with scope [5, 6], member 6 gives row 3 + 1
            // = 4. Columns are offset by the number of row dims, the row header columns. A
            // combination missing from an index falls back to offset 0.
            rd.setRow(startRow + rowIndex.getOrDefault(project(tpl.getRowDimList(), dimIds, members), 0));
            rd.setCol(rowHeadCols + colIndex.getOrDefault(project(tpl.getColDimList(), dimIds, members), 0));
            newDataList.add(rd);
        }
        report.getReportDataList().addAll(newDataList);
        logger.info("genEmptyReportData: {} empty rows added to report {}", newDataList.size(), report.getId());
        // Without a rebuild, only the new data is mounted onto the existing tree.
        if (rebuildTree) {
            report.rebuildTree(system);
        } else {
            report.mountReportData(newDataList);
        }
    }

    /**
     * 行（列）维成员组合在布局中的序号，组合顺序为各维范围的笛卡尔积
     */
    private Map<List<Object>, Integer> layoutIndex(List<TemplateDim> layoutDims, List<Long> dimIds, List<List<Long>> scopes) {
        // Layout dimensions that are not key dimensions are skipped. project skips the same ones,
        // so both sides build keys the same way.
        List<List<Long>> layoutScopes = new ArrayList<>(layoutDims.size());
        for (TemplateDim dim : layoutDims) {
            int idx = dimIds.indexOf(dim.getDimensionId());
            if (idx >= 0) {
                layoutScopes.add(scopes.get(idx));
            }
        }
        Map<List<Object>, Integer> result = new HashMap<>(64);
        // With no layout scopes the map is empty, and callers' getOrDefault then places every cell
        // at offset 0.
        if (layoutScopes.isEmpty()) {
            return result;
        }
        int i = 0;
        // Indexes count up in cartesian order. Example: col scope [[P1, P2]] gives P1 to 0 and P2
        // to 1.
        for (List<Long> combination : Lists.cartesianProduct(layoutScopes)) {
            result.put(new ArrayList<>(combination), i++);
        }
        return result;
    }

    /**
     * Picks the members at the positions of the layout dims in dimIds, in layout order. The result
     * equals, by list content, the keys built by layoutIndex.
     */
    private List<Object> project(List<TemplateDim> layoutDims, List<Long> dimIds, List<Object> members) {
        List<Object> result = new ArrayList<>(layoutDims.size());
        for (TemplateDim dim : layoutDims) {
            int idx = dimIds.indexOf(dim.getDimensionId());
            if (idx >= 0) {
                result.add(members.get(idx));
            }
        }
        return result;
    }

    @Override
    public void calculateReport(Report report, FundPlanSystem system) {
        ReportTemplate tpl = report.getTemplate();
        // Formulas are only worked for fixed templates that have report periods.
        if (tpl == null || tpl.getTemplateType() != TemplateType.FIXED || EmptyUtil.isEmpty(report.getPeriodMemberList())) {
            return;
        }
        fillTemplateScope(report, system);
        // The index tree is rebuilt before the formula manager is fetched, so the formulas work on
        // the report's current data.
        report.rebuildTree(system, false);
        ReportTreeNodeFormulaManager formulaManager = report.getFormulaManager(system, true);
        if (formulaManager == null) {
            return;
        }
        // Input nodes with data are the starting points. Every node the manager returns has its
        // report data marked dirty.
        List<TreeNode> reCalcNodes = formulaManager.updateData(listInputNodes(report, system));
        reCalcNodes.stream().map(TreeNode::getDataList).filter(Objects::nonNull).flatMap(List::stream)
                .filter(ReportData.class::isInstance).map(ReportData.class::cast).forEach(rd -> rd.setDirty(Boolean.TRUE));
        logger.info("calculateReport: {} formula cells recalculated in report {}", reCalcNodes.size(), report.getId());
    }

    /**
     * 有数据的录入科目节点（汇总、公式科目是公式结果，不作为计算起点）
     */
    static List<TreeNode> listInputNodes(Report report, FundPlanSystem system) {
        Map<Long, ReportInputType> inputTypeMap = new HashMap<>(16);
        collectInputType(report.getTemplate().getAccountSettings(), inputTypeMap);
        // Only leaf nodes that hold data are considered. The subject is read from the node's first
        // data row.
        return report.getIndexTree(system).getLeafList().stream().filter(node -> EmptyUtil.isNoEmpty(node.getDataList())).filter(node -> {
            Object subjectId = ((ReportData) node.getDataList().get(0)).getDimValByDimType(DimensionType.SUBJECTS);
            ReportInputType inputType = inputTypeMap.get(subjectId);
            // Subjects without an account setting (null input type) count as input.
            return inputType != ReportInputType.SUMMARY && inputType != ReportInputType.FORMULA;
        }).collect(Collectors.toList());
    }

    @Override
    public void reBuildReportData(Report report, FundPlanSystem system) {
        // Defaults finalState to false.
        reBuildReportData(report, system, false);
    }

    @Override
    public void reBuildReportData(Report report, FundPlanSystem system, boolean finalState) {
        ReportTemplate tpl = report.getTemplate();
        if (tpl == null || EmptyUtil.isEmpty(report.getPeriodMemberList())) {
            return;
        }
        fillTemplateScope(report, system);
        ReportPeriodType periodType = report.getReportPeriodType();
        // 有明细期间时，明细期间数据汇总到上级期间
        if (periodType != null && periodType.getDetailPeriodType() != null) {
            // The index tree is cleared before period summing, which changes data.
            report.clearIndexTree();
            report.sumToParentPeriod(system, finalState);
        }
        // 还原索引树与公式（汇总引用只用于期间汇总）
        report.rebuildTree(system, false);
        // The formula manager is fetched, and so restored, only for fixed templates, matching
        // calculateReport.
        if (tpl.getTemplateType() == TemplateType.FIXED) {
            report.getFormulaManager(system, true);
        }
    }

    @Override
    public void sumToParent(Report parentReport, Report subReport, FundPlanSystem system) {
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // The default metric list is every plan amount metric member. It is empty when the system
        // has no metric dimension, and then only data whose metric resolves to null passes the
        // metric check below.
        List<MetricMember> planMetric = metricDim == null ? Collections.emptyList() : metricDim.getAllDimMemberList(MetricMember.class).stream()
                .filter(m -> m.getTemplateMetricType() == TemplateMetricType.PLANAMT).collect(Collectors.toList());
        sumToParent(parentReport, subReport, system, planMetric);
    }

    @Override
    public void sumToParent(Report parentReport, Report subReport, FundPlanSystem system, List<MetricMember> metricMemberList) {
        ReportTemplate parentTpl = parentReport.getTemplate();
        Set<Long> subjectIds = TemplateInfoHelper.loadNeedSummaryToMainReportAllSubjectIds(parentTpl, subReport.getTemplate());
        // Nothing happens when no subject of the sub template sums into the main template, or when
        // the sub report has no data.
        if (subjectIds.isEmpty() || EmptyUtil.isEmpty(subReport.getReportDataList())) {
            return;
        }
        Set<Object> metricIds = metricMemberList.stream().map(DimMember::getId).collect(Collectors.toSet());
        Long planMetricId = getPlanMetricId(system);
        // A saved parent with no data in memory loads its main-table data first, so the cells it
        // already has are found.
        if (EmptyUtil.isEmpty(parentReport.getReportDataList()) && parentReport.getId() != null) {
            parentReport.setReportDataList(loadReportData(parentReport.getId()));
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<TemplateDim> dims = listKeyDims(parentTpl);
        List<Long> dimIds = dims.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // Parent cells are indexed by their key dimension values. With duplicate keys, putIfAbsent
        // keeps the first cell.
        Map<DimensionInfoBean, ReportData> parentIndex = new LinkedHashMap<>(parentReport.getReportDataList().size());
        for (ReportData rd : parentReport.getReportDataList()) {
            if (rd.isAuxiliaryInfo()) {
                continue;
            }
            parentIndex.putIfAbsent(DimensionInfoHelper.getDimensionInfoBean(rd, parentTpl), rd);
            Object metric = metricOf(rd, planMetricId);
            // 子表录入科目先清零，再按子表数据重新汇总，重复汇总不会累加
            if (subjectIds.contains(rd.getDimValByDimType(DimensionType.SUBJECTS)) && (metric == null || metricIds.contains(metric))) {
                rd.clearAmt();
                rd.setDirty(Boolean.TRUE);
            }
        }
        // The parent's org and first period are used for sub data that has no value in those
        // dimensions.
        Object parentOrgId = EmptyUtil.isEmpty(parentReport.getCompanyMemberList()) ? null : parentReport.getCompanyMemberList().get(0).getId();
        Object parentPeriodId = EmptyUtil.isEmpty(parentReport.getPeriodMemberList()) ? null : parentReport.getPeriodMemberList().get(0).getId();
        int summed = 0;
        for (ReportData subRd : subReport.getReportDataList()) {
            Object metric = metricOf(subRd, planMetricId);
            // Auxiliary rows and rows whose metric is not in the list are skipped. A row without a
            // metric value counts as plan amount through metricOf.
            if (subRd.isAuxiliaryInfo() || metric != null && !metricIds.contains(metric)) {
                continue;
            }
            // The sub subject is mapped onto the main-table subject it rolls up to; unmapped
            // subjects are skipped.
            Long subjectId = mapToSubject(subjectDim, subRd.getDimValByDimType(DimensionType.SUBJECTS), subjectIds);
            if (subjectId == null) {
                continue;
            }
            List<Object> members = new ArrayList<>(dims.size());
            for (TemplateDim dim : dims) {
                Object val;
                switch (dim.getDimType()) {
                    case SUBJECTS:
                        val = subjectId;
                        break;
                    case METRIC:
                        val = metric;
                        break;
                    default:
                        val = subRd.getDimValByDimensionId(dim.getDimensionId());
                        // Fallbacks for an empty value: org gives the parent org, period gives the
                        // parent's first period, and any other dimension gives its scope's only
                        // member when the scope has exactly one.
                        if (EmptyUtil.isEmpty(val)) {
                            val = dim.getDimType() == DimensionType.ORG ? parentOrgId : dim.getDimType() == DimensionType.PERIOD ? parentPeriodId
                                    : dim.getMemberScope().size() == 1 ? dim.getMemberScope().get(0) : null;
                        }
                }
                // A dimension with no value ends the loop early. The row is then short and is
                // skipped just below.
                if (val == null) {
                    break;
                }
                members.add(val);
            }
            if (members.size() < dims.size()) {
                continue;
            }
            DimensionInfoBean key = new DimensionInfoBean(dimIds, members);
            ReportData target = parentIndex.get(key);
            // A missing parent cell is created with zero amounts and indexed, so later sub rows
            // with the same key add to it.
            if (target == null) {
                target = newReportData(parentReport, new ArrayList<>(dims), members);
                parentReport.getReportDataList().add(target);
                parentIndex.put(key, target);
            }
            addAmount(target, subRd);
            target.setDirty(Boolean.TRUE);
            summed++;
        }
        // The index tree is cleared after the data changed.
        parentReport.clearIndexTree();
        logger.info("sumToParent: {} rows of report {} summed into report {}", summed, subReport.getId(), parentReport.getId());
    }

    /**
     * 科目自身或其最近的上级属于主表子表录入科目时，返回该主表科目
     */
    private Long mapToSubject(Dimension subjectDim, Object subjectVal, Set<Long> subjectIds) {
        // Non-Long subject values map to nothing.
        if (!(subjectVal instanceof Long)) {
            return null;
        }
        DimMember member = subjectDim == null ? null : subjectDim.getDimMemberById((Long) subjectVal);
        if (member == null) {
            // A subject unknown to the dimension maps to itself only when it is one of the summed
            // subjects.
            return subjectIds.contains(subjectVal) ? (Long) subjectVal : null;
        }
        // The walk goes up from the subject itself to the first summed ancestor. Example: S3 under
        // S2 under S1, with summed set {S1}, maps S3 to S1. If S3 is itself in the set, S3 is
        // returned.
        for (DimMember m = member; m != null; m = m.getParent()) {
            if (subjectIds.contains(m.getId())) {
                return m.getId();
            }
        }
        return null;
    }

    private List<ReportData> loadReportData(Long reportId) {
        // Queries the main-table data of this single report. An empty or null result gives a new
        // empty list.
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setReportIdS(Collections.singletonList(reportId));
        queryObject.setMainTable(true);
        List<ReportDataQueryResult> results = FpmServiceFactory.getBizService(IReportDataQueryService.class).queryReportData(queryObject);
        return EmptyUtil.isEmpty(results) ? new ArrayList<>(16) : ReportHelper.convert(results);
    }

    /**
     * 按源数据金额单位换算到目标数据金额单位后累加各项金额
     */
    static void addAmount(ReportData target, ReportData source) {
        // Each amount is converted from the source's unit to the target's unit before being added.
        // convertAmt turns null source amounts into zero.
        AmountUnit from = source.getAmountUnit();
        AmountUnit to = target.getAmountUnit();
        target.addPlanAmt(convertAmt(source.getPlanAmt(), from, to));
        target.addReportPlanAmt(convertAmt(source.getReportPlanAmt(), from, to));
        target.addOriginalPlanAmt(convertAmt(source.getOriginalPlanAmt(), from, to));
        target.addPlanReferenceAmt(convertAmt(source.getPlanReferenceAmt(), from, to));
        target.addActAmt(convertAmt(source.getActAmt(), from, to));
        target.addLockAmt(convertAmt(source.getLockAmt(), from, to));
        target.setPreCalcActAmt(CommonUtils.getValueIfNull(target.getPreCalcActAmt()).add(convertAmt(source.getPreCalcActAmt(), from, to)));
        target.setBigDecimalValueOrDefault(target.getBigDecimalValue().add(convertAmt(source.getBigDecimalValue(), from, to)));
    }

    static BigDecimal convertAmt(BigDecimal amt, AmountUnit from, AmountUnit to) {
        // A null amount counts as zero.
        if (amt == null) {
            return BigDecimal.ZERO;
        }
        // A missing unit on either side, or equal units, leaves the amount unchanged.
        if (from == null || to == null || from == to) {
            return amt;
        }
        return AmountCurrencyRateHelper.convertAmt(amt, AmountUnit.convert(from), AmountUnit.convert(to));
    }


    /**
     * 数据的指标成员，没有指标维的数据视为计划金额
     */
    static Object metricOf(ReportData rd, Long planMetricId) {
        Object metric = rd.getDimValByDimType(DimensionType.METRIC);
        // Data with no metric value is treated as plan amount. This gives null when the system has
        // no plan amount metric.
        return metric == null ? planMetricId : metric;
    }

    static Long getPlanMetricId(FundPlanSystem system) {
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Returns the first plan amount metric in the dimension's member list order, or null when
        // there is no metric dimension or no such member.
        return metricDim == null ? null : metricDim.getAllDimMemberList(MetricMember.class).stream()
                .filter(m -> m.getTemplateMetricType() == TemplateMetricType.PLANAMT).map(DimMember::getId).findFirst().orElse(null);
    }

    /**
     * 报表数据的坐标维度：模板中除明细、虚拟维以外的维度，顺序同模板
     */
    static List<TemplateDim> listKeyDims(ReportTemplate tpl) {
        // This order fixes the positions in dimIds and in member lists. Keys built from it only
        // match keys built in the same order.
        return tpl.getAllTemplateDim().stream().filter(d -> !d.isDetailDim() && !d.isViDim()).collect(Collectors.toList());
    }

    private static TemplateDim findTemplateDim(ReportTemplate tpl, DimensionType dimType) {
        // Returns the first non-detail dimension of the type. Virtual dimensions are not excluded
        // here.
        return tpl.getAllTemplateDim().stream().filter(d -> d.getDimType() == dimType && !d.isDetailDim()).findFirst().orElse(null);
    }

    /**
     * 新建零金额的报表数据（无id，保存时新增）
     */
    static ReportData newReportData(Report report, List<TemplateDim> dims, List<Object> members) {
        ReportData rd = new ReportData();
        rd.setReportId(report.getId());
        rd.setSystemId(report.getSystemId());
        rd.setDimList(dims);
        rd.setDimValList(members);
        // The data's report period is the report's first period, or null when the report has none.
        rd.setReportPeriodId(EmptyUtil.isEmpty(report.getPeriodMemberList()) ? null : report.getPeriodMemberList().get(0).getId());
        rd.setMainTable(report.getTemplate().isMainTable());
        rd.setAmountUnit(report.getTemplate().getAmountUnit());
        rd.setEffectFlag(false);
        rd.setAuxiliaryInfo(false);
        // Amounts start at zero and the row is marked dirty. It has no id, as the comment above
        // says, so saving inserts it.
        rd.clearAmt();
        rd.setDirty(Boolean.TRUE);
        return rd;
    }

    private static void collectInputType(List<TemplateAccountSetting> settings, Map<Long, ReportInputType> inputTypeMap) {
        // Walks the settings tree depth first. putIfAbsent keeps the first input type seen for a
        // subject, so a parent's setting wins over a later duplicate lower down.
        if (settings == null) {
            return;
        }
        for (TemplateAccountSetting setting : settings) {
            if (setting.getAccountMemId() != null) {
                inputTypeMap.putIfAbsent(setting.getAccountMemId(), setting.getInputType());
            }
            collectInputType(setting.getChildren(), inputTypeMap);
        }
    }
}
