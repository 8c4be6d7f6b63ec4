/*
 * Data filling step: builds one page's calculation model from the template model. A fixed report
 * gets a data cell for each row leaf and column leaf, valued from the report data with matching
 * members; a detail report gets one row per report data, plus a total row if the template has one.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

/**
 * <h1>填充报表数据</h1>
 * 在模板计算模型之后执行：按选定页面生成一页计算模型，复制表头与行列树，
 * 固定表按行叶子×列叶子生成数据单元格并按维度成员匹配报表数据取值（度量决定取哪个金额），
 * 明细表每条报表数据一行（维度列取成员，金额列取金额），有合计行时追加合计行
 */
public class ReportDataFillAction extends ReportTemplateBuildV2Action {

    /**
     * 选定的页面维成员，与模板页面维一一对应；为空时取默认页面
     */
    private final List<Long> pageDimMemberIds;

    /**
     * Id of the system's main metric dimension, or null when the system has none. Without it,
     * cells fall back to the amount type and the plan amount.
     */
    private Long metricDimId;

    public ReportDataFillAction(FundPlanSystem system, ReportDataSource report, List<Long> pageDimMemberIds) {
        super(system, report);
        this.pageDimMemberIds = pageDimMemberIds;
        // Looked up once here, because every fixed cell and every metric column reads its metric
        // from this dimension.
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        this.metricDimId = metricDim == null ? null : metricDim.getId();
    }

    @Override
    public void execute(ReportModel reportModel) {
        // The inherited field is set before the base action's helpers, such as getMember and
        // buildPageDimValList, are called.
        this.reportModel = reportModel;
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        ReportTemplate template = report.getTemplate();
        ReportCalcModel model = new ReportCalcModel();
        List<ReportCalcVal> pageVals = buildPageDimValList(template.getPageDimList());
        if (EmptyUtil.isNoEmpty(pageDimMemberIds)) {
            // Chosen members overwrite the template's page cells by position: id i goes to page
            // dimension i. Anything beyond the shorter of the two lists is left as it is.
            for (int i = 0; i < pageVals.size() && i < pageDimMemberIds.size(); i++) {
                ReportCalcVal pageVal = pageVals.get(i);
                pageVal.setValue(pageDimMemberIds.get(i));
                DimMember member = getMember(pageVal.getDimensionId(), pageDimMemberIds.get(i));
                // An id with no known member keeps the id as the value but shows no name.
                pageVal.setDisplayVal(member == null ? null : member.getName());
            }
        }
        model.setPageDimValList(pageVals);
        // The layout comes from the template model; only the page values and the data cells are
        // built for this page.
        model.setColDimValList(templateModel.getColDimValList());
        model.setRowDimValList(templateModel.getRowDimValList());
        model.setColTree(templateModel.getColTree());
        model.setRowTree(templateModel.getRowTree());
        model.setColOffset(templateModel.getColOffset());
        model.setRowOffset(templateModel.getRowOffset());
        model.setIndexTree(templateModel.getIndexTree());
        // Data are filtered to the chosen page before either layout is built.
        List<ReportData> dataList = filterPageData(pageVals);
        if (template.getTemplateType() != null && template.getTemplateType().isDetail()) {
            model.setDataValList(buildDetailRows(model, dataList, template));
        } else {
            model.setDataValList(buildFixedCells(model, template, dataList));
        }
        // Appended, so each run adds its page model after any already in the list.
        reportModel.getReportCalcModelList().add(model);
    }

    private List<ReportData> filterPageData(List<ReportCalcVal> pageVals) {
        List<ReportData> dataList = report.getReportDataList() == null ? new ArrayList<>(0) : report.getReportDataList();
        // A data row is kept unless it names a member for a page dimension that differs from the
        // chosen one. A row without that dimension, or a page cell without a value, matches.
        // Values are compared as text, so Long 5 equals "5".
        return dataList.stream().filter(Objects::nonNull).filter(rd -> pageVals.stream().allMatch(pageVal -> {
            Object val = rd.getDimValByDimensionId(pageVal.getDimensionId());
            return val == null || pageVal.getValue() == null || Objects.equals(val.toString(), pageVal.getValue().toString());
        })).collect(Collectors.toList());
    }

    private List<ReportCalcVal> buildFixedCells(ReportCalcModel model, ReportTemplate template, List<ReportData> dataList) {
        ReportCalcTree rowTree = model.getRowTree();
        ReportCalcTree colTree = model.getColTree();
        // Keys use every template dimension except metric, detail and vi dimensions. The metric is
        // left out because it picks which amount to read, not which data row to use.
        List<Long> matchDimIds = template.getAllTemplateDim().stream()
                .filter(d -> d.getDimType() != DimensionType.METRIC && !d.isDetailDim() && !d.isViDim())
                .map(TemplateDim::getDimensionId).distinct().collect(Collectors.toList());
        Map<String, ReportData> dataMap = new HashMap<>(dataList.size() * 2);
        for (ReportData rd : dataList) {
            // Keys read like "11=101;12=205;", one entry per dimension in the same order on both
            // sides, so data keys and cell keys line up. When two data rows share a key, the first
            // one wins.
            dataMap.putIfAbsent(buildKey(matchDimIds, rd::getDimValByDimensionId), rd);
        }
        List<ReportCalcValTreeNode> rowLeaves = rowTree.getLeafList();
        List<ReportCalcValTreeNode> colLeaves = colTree.getLeafList();
        // One cell is made for each pair of row leaf and column leaf: 3 row leaves and 4 column
        // leaves give 12 cells.
        List<ReportCalcVal> cells = new ArrayList<>(rowLeaves.size() * colLeaves.size());
        for (ReportCalcValTreeNode rowLeaf : rowLeaves) {
            for (ReportCalcValTreeNode colLeaf : colLeaves) {
                ReportCalcVal cell = new ReportCalcVal();
                cell.setRow(rowLeaf.getRow());
                cell.setCol(colLeaf.getCol());
                cell.setDataCell(true);
                // A leaf lies under a total when it or any ancestor is a total summary. It lies
                // under a little summary when it or any ancestor is a summary but not a total.
                boolean rowTotal = anyOnPath(rowLeaf, true), colTotal = anyOnPath(colLeaf, true);
                boolean rowLittle = anyLittleOnPath(rowLeaf), colLittle = anyLittleOnPath(colLeaf);
                cell.setSummary(rowTotal || colTotal || rowLittle || colLittle);
                cell.setTotalSummary(rowTotal || colTotal);
                // Marks the crossings where a total on one axis meets a little summary on the
                // other.
                cell.setTotalSummaryOfLittleSummary((rowTotal && colLittle) || (colTotal && rowLittle));
                DimensionInfoBean info = model.getDimensionInfo(cell.getCol(), cell.getRow());
                MetricMember metric = getMetricMember(info);
                // The cell type follows the metric's data type and defaults to amount.
                cell.setValueType(new ReportValueType(metric != null && metric.getDataType() != null ? metric.getDataType() : ReportCellType.AMOUNT));
                boolean baseMetric = metric == null || metric.getMetricType() == null || metric.getMetricType() == MetricMemberTypeEnum.BASE;
                // Only non-summary cells whose metric is base, or who have no metric, are
                // editable.
                cell.setEnable(!cell.isSummary() && baseMetric);
                // The cell's key comes from its row and column members in the same dimension
                // order, so it finds the data row with the same members.
                ReportData rd = dataMap.get(buildKey(matchDimIds, info::getMemberByDimensionId));
                if (rd != null) {
                    cell.setDataId(rd.getId());
                    cell.setSourceIdList(rd.getSourceIdList());
                    // Summary cells keep their data id and sources but get no value here, which
                    // leaves them to formula calculation.
                    if (!cell.isSummary()) {
                        setCellValue(cell, getMetricValue(rd, metric));
                    }
                }
                cells.add(cell);
            }
        }
        return cells;
    }

    private List<ReportCalcVal> buildDetailRows(ReportCalcModel model, List<ReportData> dataList, ReportTemplate template) {
        List<ReportCalcValTreeNode> colLeaves = model.getColTree().getLeafList();
        // Orders data by stored row, then by id with null ids last, so rows land in their saved
        // order.
        List<ReportData> rows = dataList.stream()
                .sorted(Comparator.comparingInt(ReportData::getRow).thenComparing(ReportData::getId, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        // Indexes the column template dimensions by dimension id; when ids repeat, the first one
        // wins.
        Map<Long, TemplateDim> dimMap = template.getColDimList().stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
        List<ReportCalcVal> cells = new ArrayList<>((rows.size() + 1) * colLeaves.size());
        // Rows start at the row offset, below the headers.
        int row = model.getRowOffset();
        for (ReportData rd : rows) {
            // a row placed below the next free row (e.g. rows generated under a page's last row) keeps its place
            row = Math.max(row, rd.getRow());
            for (ReportCalcValTreeNode leaf : colLeaves) {
                cells.add(buildDetailCell(rd, leaf, row, dimMap));
            }
            // The next free row follows the last one placed. A larger stored row keeps its gap,
            // while a smaller one is pushed down.
            row++;
        }
        // A total row is added right after the last data row when any column dimension asks for
        // one.
        boolean hasTotalRow = template.getColDimList().stream().anyMatch(TemplateDim::isTotalRow);
        if (hasTotalRow) {
            boolean first = true;
            for (ReportCalcValTreeNode leaf : colLeaves) {
                ReportCalcVal cell = buildDetailCell(null, leaf, row, dimMap);
                cell.setSummary(true);
                cell.setTotalSummary(true);
                cell.setEnable(false);
                // The label goes only into the first non-amount column; the amount cells of the
                // total row are left for calculation.
                if (!cell.isDataCell() && first) {
                    cell.setDisplayVal(ResManager.loadKDString("合计", "ReportTemplateBuildV2Action_8", "tmc-fpm-business"));
                    first = false;
                }
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * Builds one detail cell. It walks up from the leaf, remembering the topmost header that names
     * a member, meaning one that is not skipped and whose value is not the dimension id itself.
     */
    private ReportCalcVal buildDetailCell(ReportData rd, ReportCalcValTreeNode leaf, int row, Map<Long, TemplateDim> dimMap) {
        ReportCalcVal cell = new ReportCalcVal();
        cell.setRow(row);
        cell.setCol(leaf.getCol());
        cell.setDimensionId(leaf.getDimensionId());
        ReportCalcValTreeNode header = leaf;
        ReportCalcValTreeNode memberNode = null;
        // Stops at the root's child, so header ends as the top-level column, whose dimension
        // decides the column's kind.
        while (header.getParent() != null && header.getParent().getParent() != null) {
            if (!header.isSkipVal() && !Objects.equals(header.getValue(), header.getDimensionId())) {
                memberNode = header;
            }
            header = header.getParent();
        }
        TemplateDim dim = dimMap.get(header.getDimensionId());
        // 导出时基础资料维度的编码/名称子列（BD_NUMBER/BD_NAME）是文本列
        String bdField = "BD_NUMBER".equals(leaf.getDimensionName()) ? "number" : "BD_NAME".equals(leaf.getDimensionName()) ? "name" : null;
        if (rd != null) {
            cell.setDataId(rd.getId());
            cell.setSourceIdList(rd.getSourceIdList());
        }
        // A column is an amount column when it has a member header or a skipped top header, unless
        // it is a code or name sub-column.
        if (bdField == null && (memberNode != null || header.isSkipVal())) {
            // 金额列：平铺维度成员列或计划金额列
            cell.setDataCell(true);
            // A member header of the metric dimension selects that metric. A member header of any
            // other dimension marks a column for one flattened member.
            MetricMember metric = memberNode != null && Objects.equals(memberNode.getDimensionId(), metricDimId)
                    ? (MetricMember) getMember(metricDimId, memberNode.getValue()) : null;
            cell.setValueType(new ReportValueType(metric != null && metric.getDataType() != null ? metric.getDataType() : ReportCellType.AMOUNT));
            cell.setEnable(metric == null || metric.getMetricType() == null || metric.getMetricType() == MetricMemberTypeEnum.BASE);
            if (rd != null) {
                // With a metric, the value is that metric's amount. Otherwise the plan amount is
                // used when there is no member header, or when the row's member for that dimension
                // equals the header's member as text. Any other case gives null, so a row shows
                // only under its own member's column.
                Object val = metric != null ? getMetricValue(rd, metric) : memberNode == null
                        || Objects.equals(String.valueOf(rd.getDimValByDimensionId(memberNode.getDimensionId())), String.valueOf(memberNode.getValue()))
                        ? rd.getPlanAmt() : null;
                setCellValue(cell, val);
            }
            return cell;
        }
        // 维度列：成员取自数据行
        DetailDataType dataType = dim == null ? null : dim.getDetailDataType();
        // Base-data columns get the base-data type; code and name sub-columns are text.
        cell.setValueType(new ReportValueType(dataType == DetailDataType.BASEDATA && bdField == null ? ReportCellType.BASE_DATA : ReportCellType.TEXT));
        cell.setEnable(true);
        if (rd != null) {
            Object val = rd.getDimValByDimensionId(header.getDimensionId());
            if (bdField != null) {
                // Replaces the stored id with the base data's code or name.
                val = getBaseDataField(rd, dimensionMap.get(header.getDimensionId()), val, bdField);
            }
            cell.setValue(val);
            // Only Long values are looked up as members for a display name; other values show as
            // their text.
            DimMember member = val instanceof Long ? getMember(header.getDimensionId(), val) : null;
            cell.setDisplayVal(member != null ? member.getName() : (val == null ? null : val.toString()));
        }
        return cell;
    }

    /**
     * 基础资料的编码或名称：对手方名称取数据行的对手方类型为实体，其他取维度的基础资料类型；无值时为空
     */
    private Object getBaseDataField(ReportData rd, Dimension dimension, Object id, String field) {
        // An empty id skips the lookup and gives null.
        if (EmptyUtil.isEmpty(id)) {
            return null;
        }
        // For a counterparty name, the entity comes from the row's counterparty type, because one
        // column may hold rows of different entities.
        String entityName = dimension.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME
                ? (String) rd.getDimValByDimType(DimensionType.DETAILDIM, DetailDimType.CONNTERPARTY_TYPE) : dimension.getBaseDataType();
        // Loads only number and name, and reads them through the cache.
        DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(id, entityName, "number,name");
        return baseData == null ? null : baseData.getString(field);
    }

    private static void setCellValue(ReportCalcVal cell, Object value) {
        cell.setValue(value);
        // A null value clears the display, and a BigDecimal shows without an exponent.
        cell.setDisplayVal(value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
    }

    /**
     * Checks the node and each ancestor up to the root. total=true tests total summary; false
     * tests any summary.
     */
    private static boolean anyOnPath(ReportCalcValTreeNode node, boolean total) {
        for (ReportCalcValTreeNode n = node; n != null; n = n.getParent()) {
            if (total ? n.isTotalSummary() : n.isSummary()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the node or any ancestor is a summary but not a total summary.
     */
    private static boolean anyLittleOnPath(ReportCalcValTreeNode node) {
        for (ReportCalcValTreeNode n = node; n != null; n = n.getParent()) {
            if (n.isSummary() && !n.isTotalSummary()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no metric dimension, or when the member found is not a
     * MetricMember.
     */
    private MetricMember getMetricMember(DimensionInfoBean info) {
        if (metricDimId == null) {
            return null;
        }
        DimMember member = getMember(metricDimId, info.getMemberByDimensionId(metricDimId));
        return member instanceof MetricMember ? (MetricMember) member : null;
    }

    /**
     * The order of dimIds decides the key text, so both sides must pass the same list.
     */
    private static String buildKey(List<Long> dimIds, Function<Long, Object> valGetter) {
        StringBuilder sb = new StringBuilder();
        for (Long dimId : dimIds) {
            sb.append(dimId).append('=').append(valGetter.apply(dimId)).append(';');
        }
        return sb.toString();
    }

    /**
     * 报表数据中度量对应的金额；无度量时取计划金额，非基础度量取预计算值
     */
    public static Object getMetricValue(ReportData rd, MetricMember metric) {
        if (metric == null) {
            return rd.getPlanAmt();
        }
        TemplateMetricType type = metric.getTemplateMetricType();
        // Metrics without a template type, or of a non-base metric type, read the precomputed map.
        // The lookup is by id, and falls back to number only when the id is not a key.
        if (type == null || (metric.getMetricType() != null && metric.getMetricType() != MetricMemberTypeEnum.BASE)) {
            Map<Object, Object> metricValMap = rd.getMetricValMap();
            return metricValMap == null ? null : metricValMap.getOrDefault(metric.getId(), metricValMap.get(metric.getNumber()));
        }
        // Base metrics map their template type to a data field. Any other type, including PLANAMT,
        // reads the plan amount.
        switch (type) {
            case ACTMAT:
                return rd.getActAmt();
            case LOCKAMT:
                return rd.getLockAmt();
            case REPORTPLANAMT:
                return rd.getReportPlanAmt();
            case ORIGINALPLANAMT:
                return rd.getOriginalPlanAmt();
            case PLANREFERENCEAMT:
                return rd.getPlanReferenceAmt();
            default:
                return rd.getPlanAmt();
        }
    }

    /**
     * 将金额写入报表数据中度量对应的字段
     */
    public static void setMetricValue(ReportData rd, MetricMember metric, BigDecimal amt) {
        // With no metric, the amount is written to the plan amount.
        TemplateMetricType type = metric == null ? TemplateMetricType.PLANAMT : metric.getTemplateMetricType();
        if (type == null) {
            // A metric without a template type is written into the metric value map under its id,
            // where getMetricValue's id lookup finds it.
            rd.putAllMetricVal(Collections.singletonMap(metric.getId(), amt));
            return;
        }
        switch (type) {
            case ACTMAT:
                rd.setActAmt(amt);
                break;
            case LOCKAMT:
                rd.setLockAmt(amt);
                break;
            case REPORTPLANAMT:
                rd.setReportPlanAmt(amt);
                break;
            case ORIGINALPLANAMT:
                rd.setOriginalPlanAmt(amt);
                break;
            case PLANREFERENCEAMT:
                rd.setPlanReferenceAmt(amt);
                break;
            default:
                rd.setPlanAmt(amt);
        }
    }
}
