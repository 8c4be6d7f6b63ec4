/*
 * Report helpers: turning query rows into report rows, mounting rows on a report's index tree,
 * checks run before a report is saved or submitted, the sheet rows of a detail report's page and
 * their renumbering, the current page's members, and the after-generate extension point.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.sdk.tmc.fpm.extpoint.IReportBizSDKService;
import kd.sdk.tmc.fpm.param.AfterReportGenerateParam;

/**
 * Holds only static methods and no state. resetDetailReportRow and sortDetailReportDataRowByDim
 * both split data into pages through groupByPage. Because groupByPage leaves remark (auxiliary)
 * rows out, resetDetailReportRow moves those rows itself in a second pass.
 */
public class ReportHelper {

    /**
     * 查询结果转为报表数据
     */
    public static List<ReportData> convert(List<ReportDataQueryResult> queryResults) {
        // A null list gives an empty mutable list rather than null, and the stream drops null
        // elements.
        if (queryResults == null) {
            return new ArrayList<>(0);
        }
        return queryResults.stream().filter(Objects::nonNull).map(ReportHelper::convert).collect(Collectors.toList());
    }

    /**
     * 并行转换，结果顺序与查询结果一致
     */
    public static List<ReportData> parallelConvert(List<ReportDataQueryResult> queryResults) {
        if (queryResults == null) {
            return new ArrayList<>(0);
        }
        // collect(toList) on a parallel stream keeps encounter order, so the result lines up with
        // the input. This is safe to parallelise because each convert call builds a fresh
        // ReportData and writes to nothing shared.
        return queryResults.parallelStream().filter(Objects::nonNull).map(ReportHelper::convert).collect(Collectors.toList());
    }

    /**
     * Copies the query row field by field. The two dimension lists and the auxiliary map are
     * copied into new collections, with null becoming empty, so later edits to the ReportData
     * leave the query result's lists untouched.
     */
    private static ReportData convert(ReportDataQueryResult result) {
        ReportData reportData = new ReportData();
        reportData.setId(result.getId());
        reportData.setReportId(result.getReportId());
        reportData.setSystemId(result.getSystemId());
        reportData.setReportPeriodId(result.getReportPeriodId());
        reportData.setVersion(result.getVersion());
        reportData.setDimList(result.getDimList() == null ? new ArrayList<>(0) : new ArrayList<>(result.getDimList()));
        reportData.setDimValList(result.getDimValList() == null ? new ArrayList<>(0) : new ArrayList<>(result.getDimValList()));
        reportData.setBigDecimalValueOrDefault(result.getBigDecimalValue());
        reportData.setPlanAmt(result.getPlanAmt());
        reportData.setReportPlanAmt(result.getReportPlanAmt());
        reportData.setOriginalPlanAmt(result.getOriginalPlanAmt());
        reportData.setPlanReferenceAmt(result.getPlanReferenceAmt());
        reportData.setActAmt(result.getActAmt());
        reportData.setLockAmt(result.getLockAmt());
        reportData.setPreCalcActAmt(result.getPreCalcActAmt());
        reportData.setOffsetAmt(result.getOffsetAmt());
        reportData.setAmountUnit(result.getAmountUnit());
        reportData.setRow(result.getRow());
        reportData.setCol(result.getCol());
        reportData.setMainTable(result.isMainTable());
        reportData.setEffectFlag(result.isEffectFlag());
        reportData.setSourceIdList(result.getSourceIdList());
        reportData.putAllMetricVal(result.getMetricValMap());
        reportData.setAuxiliaryValMap(result.getAuxiliaryValMap() == null ? new HashMap<>(0) : new HashMap<>(result.getAuxiliaryValMap()));
        reportData.setAuxiliaryInfo(result.isAuxiliaryInfo());
        return reportData;
    }

    /**
     * 把数据挂到Z树上各自坐标的节点（缺少树维度的数据不挂）
     */
    public static void mountReportData(DimensionIndexTree indexTree, List<ReportData> mountReportDataList) {
        // Does nothing if either the tree or the list is null.
        if (indexTree == null || mountReportDataList == null) {
            return;
        }
        for (ReportData reportData : mountReportDataList) {
            // The data's coordinates come from DimensionInfoHelper, and the tree decides which
            // node each data lands on.
            indexTree.addData(DimensionInfoHelper.getDimensionInfoBean(reportData), reportData);
        }
    }

    /**
     * 报表生成后的扩展点
     */
    public static void afterReportGenerate(AfterReportGenerateParam param) {
        // A proxy is created on every call, bound to the named extension point.
        PluginProxy<IReportBizSDKService> pluginProxy = PluginProxy.create(IReportBizSDKService.class,
                "kd.sdk.tmc.fpm.extpoint.IReportBizSDKService.afterReportGenerate");
        // The lambda returns null because the replace result is not used.
        pluginProxy.callReplace(proxy -> {
            proxy.afterReportGenerate(param);
            return null;
        });
    }

    /**
     * 报表当前期间中最早的期间
     */
    public static PeriodMember getFirstPeriod(Report report) {
        // Falls back to the whole period list when the current period members are empty.
        List<PeriodMember> periods = report.getCurrentAllPeriodMembers();
        if (EmptyUtil.isEmpty(periods)) {
            periods = report.getPeriodMemberList();
        }
        // The minimum is taken by start date with nulls last, so a member without a start date
        // wins only if no member has one. An empty list gives null.
        return periods.stream().filter(Objects::nonNull)
                .min(Comparator.comparing(PeriodMember::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())))
                .orElse(null);
    }

    /**
     * 提交前校验明细报表数据：有金额的明细行，体系中设为必录的明细字段必须有值
     */
    public static void checkReportData(Report report, FundPlanSystem system) {
        // Only detail templates that have data are checked.
        if (!report.getTemplate().getTemplateType().isDetail() || EmptyUtil.isEmpty(report.getReportDataList())) {
            return;
        }
        // A detail dimension is must-input only when the system's matching dimension is flagged
        // mustInput. Template dimensions with no match in the system are ignored.
        List<TemplateDim> mustInputDims = report.getTemplate().getAllTemplateDim().stream()
                .filter(TemplateDim::isDetailDim)
                .filter(td -> {
                    Dimension dimension = findDimension(system, td.getDimensionId());
                    return dimension != null && dimension.isMustInput();
                }).collect(Collectors.toList());
        if (mustInputDims.isEmpty()) {
            return;
        }
        for (ReportData reportData : report.getReportDataList()) {
            // Remark rows are skipped, and so are rows whose plan amount (null counted through
            // getValueIfNull) and value are both zero.
            if (reportData.isAuxiliaryInfo() || isZero(reportData)) {
                continue;
            }
            for (TemplateDim mustInputDim : mustInputDims) {
                if (EmptyUtil.isEmpty(reportData.getDimValByDimensionId(mustInputDim.getDimensionId()))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s：第%2$s行明细字段“%3$s”为必录项，请填写。",
                            "ReportHelper_0", "tmc-fpm-business"), report.getName(), reportData.getRow() + 1, mustInputDim.getDimensionName()));
                }
            }
        }
    }

    /**
     * 保存前整理金额与批注：金额行的空金额置 0；没有任何批注内容的附属信息行去掉
     */
    public static void checkReportDataAmt(Report report) {
        List<ReportData> reportDataList = report.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        List<ReportData> checked = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            // A remark row survives only if at least one auxiliary value is non-empty. Otherwise
            // it is left out of checked and so dropped.
            if (reportData.isAuxiliaryInfo()) {
                boolean hasRemark = reportData.getAuxiliaryValMap() != null
                        && reportData.getAuxiliaryValMap().values().stream().anyMatch(EmptyUtil::isNoEmpty);
                if (hasRemark) {
                    checked.add(reportData);
                }
                continue;
            }
            reportData.setPlanAmt(CommonUtils.getValueIfNull(reportData.getPlanAmt()));
            reportData.setReportPlanAmt(CommonUtils.getValueIfNull(reportData.getReportPlanAmt()));
            reportData.setOriginalPlanAmt(CommonUtils.getValueIfNull(reportData.getOriginalPlanAmt()));
            reportData.setPlanReferenceAmt(CommonUtils.getValueIfNull(reportData.getPlanReferenceAmt()));
            reportData.setActAmt(CommonUtils.getValueIfNull(reportData.getActAmt()));
            reportData.setLockAmt(CommonUtils.getValueIfNull(reportData.getLockAmt()));
            reportData.setOffsetAmt(CommonUtils.getValueIfNull(reportData.getOffsetAmt()));
            checked.add(reportData);
        }
        // The report's own list is rewritten in place, and only when something was dropped. The
        // caller keeps the same list object, and the order of the remaining data is unchanged.
        if (checked.size() != reportDataList.size()) {
            reportDataList.clear();
            reportDataList.addAll(checked);
        }
    }

    /**
     * 明细报表空白页的数据起始行：表头行之后、合计行之后
     */
    public static int getPlanReportEmptyPageDataStartRow(Report report, ReportTemplate template) {
        // The detail-period flag selects which header layout the template uses to compute its data
        // start row. The total row is then added. For example, a start row of 3 and a total row of
        // 1 give 4.
        boolean hasDetailPeriod = report.getReportPeriodType() != null && report.getReportPeriodType().getDetailPeriodType() != null;
        return template.getDataStartRow(hasDetailPeriod) + template.getTotalRow();
    }

    /**
     * 明细报表一页可用的最大数据行：空白页数据起始行起模板最大行数行
     */
    public static int getPlanReportPageDataMaxRow(Report report, ReportTemplate template) {
        // Gives the last usable row, inclusive. For example, a start row of 4 and a max line count
        // of 100 give 103.
        return getPlanReportEmptyPageDataStartRow(report, template) + template.getMaxLineCount() - 1;
    }

    /**
     * 当前页签的成员，key：页签维度 id；成员按所在的页签维度成员范围归位，其余按页签维度顺序
     */
    public static Map<Long, Long> getReportCurPageValMap(ReportTemplate template, List<Long> pageDimValList) {
        // Insertion order is kept, so members placed by scope come first and leftover members
        // follow.
        Map<Long, Long> result = new LinkedHashMap<>(4);
        if (EmptyUtil.isEmpty(pageDimValList)) {
            return result;
        }
        List<TemplateDim> pageDims = template.getPageDimList();
        List<Long> unplaced = new ArrayList<>(pageDimValList.size());
        // First pass: each member goes to the first page dimension that is still free and whose
        // member scope contains it. Each dimension takes at most one member.
        for (Long memberId : pageDimValList) {
            TemplateDim owner = pageDims.stream()
                    .filter(td -> !result.containsKey(td.getDimensionId()) && td.getMemberScope() != null && td.getMemberScope().contains(memberId))
                    .findFirst().orElse(null);
            if (owner != null) {
                result.put(owner.getDimensionId(), memberId);
            } else {
                unplaced.add(memberId);
            }
        }
        // Second pass: leftover members are given out, in input order, to free page dimensions in
        // template order. Members beyond the free dimensions are dropped. For example, with page
        // dimensions A (scope {1}) and B (no scope) and values [7, 1], member 1 goes to A and 7
        // then goes to B.
        for (int i = 0; i < pageDims.size() && !unplaced.isEmpty(); i++) {
            if (!result.containsKey(pageDims.get(i).getDimensionId())) {
                result.put(pageDims.get(i).getDimensionId(), unplaced.remove(0));
            }
        }
        return result;
    }

    /**
     * 提交时是否需要按期间加锁：存在明细报表，且其体系有启用的内部交易（内部审核）规则
     */
    public static boolean needLockIfExistInnerTrade(DynamicObject[] reports) {
        // A report counts as detail when its template type string equals the DETAIL value. Its
        // system id is read from bodysys.id.
        Set<Long> detailSystemIds = Arrays.stream(reports)
                .filter(dy -> TemplateTypeEnum.DETAIL.getValue().equals(dy.getString("templatebak.templatetype")))
                .map(dy -> dy.getLong("bodysys.id")).collect(Collectors.toSet());
        // No detail reports means no query runs.
        if (detailSystemIds.isEmpty()) {
            return false;
        }
        // One query covers all systems through "in", and any matching rule row makes the result
        // true.
        return !QueryServiceHelper.query("fpm_internalcancelrule", "id", new QFilter[]{
                new QFilter("purpose", "=", InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber()),
                new QFilter("enable", "=", "1"),
                new QFilter("bodysys", "in", detailSystemIds)}).isEmpty();
    }

    /**
     * 明细报表按页重排行号：每页从空白页数据起始行开始，依原行号顺序紧密排列
     */
    public static void resetDetailReportRow(Report report, FundPlanSystem system) {
        ReportTemplate template = report.getTemplate();
        if (!template.getTemplateType().isDetail() || EmptyUtil.isEmpty(report.getReportDataList())) {
            return;
        }
        int dataStartRow = getPlanReportEmptyPageDataStartRow(report, template);
        List<Long> pageDimIds = template.getPageDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // Per page key, records each old row number and the new row it moved to. The remark pass
        // below uses this to follow its data rows.
        Map<List<Object>, Map<Integer, Integer>> rowMapping = new HashMap<>(4);
        for (Map.Entry<List<Object>, List<ReportData>> page : groupByPage(template, report.getReportDataList()).entrySet()) {
            // The TreeMap sorts old rows in ascending order. Data sharing a row number stay
            // together and receive the same new row. For example, old rows 5, 9 and 12 with a
            // start row of 4 become 4, 5 and 6.
            TreeMap<Integer, List<ReportData>> rowMap = page.getValue().stream()
                    .collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toList()));
            Map<Integer, Integer> pageMapping = new HashMap<>(rowMap.size());
            rowMapping.put(page.getKey(), pageMapping);
            int row = dataStartRow;
            for (Map.Entry<Integer, List<ReportData>> rowEntry : rowMap.entrySet()) {
                pageMapping.put(rowEntry.getKey(), row);
                for (ReportData reportData : rowEntry.getValue()) {
                    reportData.setRow(row);
                }
                row++;
            }
        }
        // Remark rows were left out of the paging, so each one is moved here to the new row of the
        // data row it sat on. A remark whose old row had no data on its page keeps its row number.
        for (ReportData reportData : report.getReportDataList()) {
            if (!reportData.isAuxiliaryInfo()) {
                continue;
            }
            // The key must be built exactly as in groupByPage, with the same page dimensions in
            // the same order, or the lookup misses.
            List<Object> key = pageDimIds.stream().map(reportData::getDimValByDimensionId).collect(Collectors.toList());
            Map<Integer, Integer> pageMapping = rowMapping.get(key);
            Integer newRow = pageMapping == null ? null : pageMapping.get(reportData.getRow());
            if (newRow != null) {
                reportData.setRow(newRow);
            }
        }
    }

    /**
     * 明细报表新增数据按模板排序维度排序：各页新增数据占用的行号不变，按排序维度的成员编码（文本按值）重新分配
     */
    public static void sortDetailReportDataRowByDim(ReportTemplate template, List<ReportData> newDataList, FundPlanSystem system) {
        if (EmptyUtil.isEmpty(newDataList) || !template.getTemplateType().isDetail()) {
            return;
        }
        // Dimensions flagged as default sort items are used. If there are none, the row dimensions
        // are used instead.
        List<TemplateDim> sortDims = template.getAllTemplateDim().stream().filter(TemplateDim::isDefaultSortItem).collect(Collectors.toList());
        if (sortDims.isEmpty()) {
            sortDims = template.getRowDimList();
        }
        List<TemplateDim> finalSortDims = sortDims;
        for (List<ReportData> pageDataList : groupByPage(template, newDataList).values()) {
            TreeMap<Integer, List<ReportData>> rowMap = pageDataList.stream()
                    .collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toList()));
            // The occupied row numbers stay fixed, in ascending order. After the groups are
            // sorted, the i-th smallest row goes to the i-th group. For example, rows 10, 11 and
            // 12 holding sort values B, A and C end up as A at 10, B at 11 and C at 12.
            List<Integer> rows = new ArrayList<>(rowMap.keySet());
            List<List<ReportData>> rowGroups = new ArrayList<>(rowMap.values());
            // Each row is compared through its first data only.
            rowGroups.sort((a, b) -> compareRow(a.get(0), b.get(0), finalSortDims, system));
            for (int i = 0; i < rows.size(); i++) {
                for (ReportData reportData : rowGroups.get(i)) {
                    reportData.setRow(rows.get(i));
                }
            }
        }
    }

    /**
     * Sort dimensions are compared in order, and the first difference decides. Null values sort
     * last. Ties fall back to the old row number, so the ordering is total and repeatable.
     */
    private static int compareRow(ReportData a, ReportData b, List<TemplateDim> sortDims, FundPlanSystem system) {
        for (TemplateDim sortDim : sortDims) {
            String va = sortValue(a.getDimValByDimensionId(sortDim.getDimensionId()), sortDim, system);
            String vb = sortValue(b.getDimValByDimensionId(sortDim.getDimensionId()), sortDim, system);
            int cmp = Comparator.nullsLast(Comparator.<String>naturalOrder()).compare(va, vb);
            if (cmp != 0) {
                return cmp;
            }
        }
        return Integer.compare(a.getRow(), b.getRow());
    }

    /**
     * For a non-detail dimension holding a Long member id, the member number from the system is
     * used. Otherwise numbers are turned into fixed-width text and anything else into
     * String.valueOf.
     */
    private static String sortValue(Object value, TemplateDim sortDim, FundPlanSystem system) {
        if (value == null) {
            return null;
        }
        if (!sortDim.isDetailDim() && value instanceof Long && system != null) {
            Dimension dimension = findDimension(system, sortDim.getDimensionId());
            DimMember member = dimension == null ? null : dimension.getDimMemberById((Long) value);
            if (member != null && member.getNumber() != null) {
                return member.getNumber();
            }
        }
        if (value instanceof Number) {
            // The value is zero-padded to width 30 with six decimals, so comparing the strings
            // matches numeric order: 5 gives …05.000000, which sorts before 12 as …12.000000. A
            // minus sign sorts before 0, so negative numbers come before positive ones.
            String formatted = String.format("%030.6f", new BigDecimal(value.toString()));
            // Among negative numbers a larger magnitude must sort first. Inverting the digits does
            // that: -12 becomes -…87.999999, which sorts before -5 as -…94.999999.
            return formatted.startsWith("-") ? invertDigits(formatted) : formatted;
        }
        return String.valueOf(value);
    }

    /**
     * Replaces each digit d with 9 - d and leaves the sign and the decimal point as they are.
     */
    private static String invertDigits(String formatted) {
        StringBuilder sb = new StringBuilder(formatted.length());
        for (char c : formatted.toCharArray()) {
            sb.append(Character.isDigit(c) ? (char) ('9' - c + '0') : c);
        }
        return sb.toString();
    }

    /**
     * The key is the list of page-dimension values in template page order. List equality compares
     * element by element, so data with matching values share a page, and data missing a page
     * dimension put null in that slot. Pages keep the order in which they are first seen, and
     * remark rows are excluded.
     */
    private static Map<List<Object>, List<ReportData>> groupByPage(ReportTemplate template, List<ReportData> dataList) {
        List<Long> pageDimIds = template.getPageDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        Map<List<Object>, List<ReportData>> result = new LinkedHashMap<>(4);
        for (ReportData reportData : dataList) {
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            List<Object> key = pageDimIds.stream().map(reportData::getDimValByDimensionId).collect(Collectors.toList());
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(reportData);
        }
        return result;
    }

    /**
     * A linear search by id that returns null when the id is absent. Objects.equals also matches a
     * null id.
     */
    private static Dimension findDimension(FundPlanSystem system, Long dimensionId) {
        return system.getDimList().stream().filter(d -> Objects.equals(d.getId(), dimensionId)).findFirst().orElse(null);
    }

    private static boolean isZero(ReportData reportData) {
        return CommonUtils.getValueIfNull(reportData.getPlanAmt()).signum() == 0 && reportData.getBigDecimalValue().signum() == 0;
    }


    private ReportHelper() {
    }
}
