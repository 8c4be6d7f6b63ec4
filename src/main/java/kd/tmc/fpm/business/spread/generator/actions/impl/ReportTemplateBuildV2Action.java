/*
 * Template layout step: builds a report's template calculation model, that is the page dimension
 * cells and the row and column trees with their header cells placed by row and column. A fixed
 * report's trees combine the members of each dimension level by level, with detail periods,
 * subtotals and virtual nodes that line up levels; a detail report gets only a column tree.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcVirtualTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * <h1>按模板生成表样</h1>
 * 生成模板计算模型：页面维单元格、列树与列维单元格、行树与行维单元格（明细表只有列树，行由数据生成）。
 * 固定表的行列树为各维度成员的逐级组合：成员节点 -> 明细期间 -> 小计/合计节点 -> 对齐层级的虚拟节点，
 * 计算行列位置后移除虚拟节点。列树的层数即数据起始行(rowOffset)，行树的层数即数据起始列(colOffset)。
 */
public class ReportTemplateBuildV2Action implements IReportDataProcessAction {

    /**
     * Plan system whose dimension list feeds dimensionMap; it is only read in the constructor.
     */
    protected FundPlanSystem system;

    /**
     * Data source whose template drives the layout. Its period members replace the period
     * dimension's scope. When it is a Report, its company list and roll-contains-detail flag are
     * also read.
     */
    protected ReportDataSource report;

    /**
     * Assigned at the start of execute. buildDetailColDimValListForTree and rebuildRowColInfo read
     * the template model through it, so they need execute to run first.
     */
    protected ReportModel reportModel;

    /**
     * 报表类型含明细期间
     */
    protected boolean hasDetailPeriod;

    /**
     * 维度ID -> 维度（含明细维度）
     */
    protected Map<Long, Dimension> dimensionMap;

    /**
     * Member-by-id maps per dimension id, filled lazily by getMember. A dimension missing from
     * dimensionMap caches an empty map, so later lookups for it return null without rebuilding.
     */
    private final Map<Long, Map<Long, DimMember>> memberMapCache = new HashMap<>(8);

    public ReportTemplateBuildV2Action(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        // True only when the report has a period type and that type has a detail period type;
        // every detail-period step below checks this flag.
        this.hasDetailPeriod = report.getReportPeriodType() != null && report.getReportPeriodType().getDetailPeriodType() != null;
        // If two dimensions share an id, the one earlier in the system's list wins.
        this.dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
    }

    /**
     * Fills the report model's template model. Page cells are built for every report. A detail
     * template then gets a column tree only, and any other template gets both trees. A null
     * template type takes the fixed-report branch.
     */
    @Override
    public void execute(ReportModel reportModel) {
        // Stored before any build step because the column layout reads colOffset and rowOffset
        // through reportModel.
        this.reportModel = reportModel;
        ReportTemplate template = report.getTemplate();
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        templateModel.setPageDimValList(buildPageDimValList(template.getPageDimList()));
        if (template.getTemplateType() != null && template.getTemplateType().isDetail()) {
            List<TemplateDim> dimList = sortDims(template.getColDimList());
            // Must be set before building the detail columns, since rebuildRowColInfo numbers
            // columns from colOffset.
            templateModel.setColOffset(0);
            List<ReportCalcVal> colDimValList = buildDetailColDimValListForTree(dimList);
            templateModel.setColDimValList(colDimValList);
            // The first data row is the lowest header bottom, with each span counted as at least
            // 1. Leaves at row 1 with rowSpan 1 give 2. No header cells give 1.
            templateModel.setRowOffset(colDimValList.stream().mapToInt(v -> v.getRow() + Math.max(v.getRowSpan(), 1)).max().orElse(1));
            // Detail rows come from data, so the template contributes no row cells and no row
            // tree.
            templateModel.setRowDimValList(new ArrayList<>(0));
            templateModel.setRowTree(null);
            return;
        }
        // Both trees are fully built before layout because each axis starts where the other tree's
        // header ends.
        ReportCalcValTreeNode rowRoot = buildAxisTree(sortDims(template.getRowDimList()), DimLocation.ROW);
        ReportCalcValTreeNode colRoot = buildAxisTree(sortDims(template.getColDimList()), DimLocation.COL);
        // Header columns of the row tree sit left of the data and header rows of the column tree
        // sit above it, so each depth becomes the other axis's offset.
        templateModel.setColOffset(rowRoot.getDepth());
        templateModel.setRowOffset(colRoot.getDepth());
        // Runs after both offsets are set because layout reads them; virtual nodes are gone before
        // the trees are stored.
        templateModel.setRowDimValList(finishAxisTree(rowRoot, DimLocation.ROW));
        templateModel.setColDimValList(finishAxisTree(colRoot, DimLocation.COL));
        templateModel.setRowTree(new ReportCalcTree(rowRoot));
        templateModel.setColTree(new ReportCalcTree(colRoot));
    }

    /**
     * 页面维单元格：每个页面维取选定成员（报表的公司，否则取成员范围的第一个）
     */
    protected List<ReportCalcVal> buildPageDimValList(List<TemplateDim> pageDimList) {
        // Page cells share one row. The column is the dimension's position in the page list. Each
        // cell is disabled text.
        List<ReportCalcVal> result = new ArrayList<>(pageDimList.size());
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim dim = pageDimList.get(i);
            // May be null when no default exists; getMember then returns null and the display
            // value stays null.
            Long memberId = getDefaultPageMemberId(dim);
            ReportCalcVal val = new ReportCalcVal();
            val.setDimensionId(dim.getDimensionId());
            val.setValue(memberId);
            DimMember member = getMember(dim.getDimensionId(), memberId);
            val.setDisplayVal(member == null ? null : member.getName());
            val.setCol(i);
            val.setValueType(new ReportValueType(ReportCellType.TEXT));
            val.setEnable(false);
            result.add(val);
        }
        return result;
    }

    /**
     * Picks the default page member in priority order. For a Report with an org or company
     * dimension, it takes the first company. For a period dimension, it takes the first report
     * period. Otherwise it takes the first scope id, or null for an empty scope. An empty company
     * list falls through to the later checks.
     */
    protected Long getDefaultPageMemberId(TemplateDim dim) {
        if (report instanceof Report && dim.getDimType() != null
                && (dim.getDimType().isOrgDim() || dim.getDimType().isCompany())) {
            List<OrgMember> companies = ((Report) report).getCompanyMemberList();
            if (EmptyUtil.isNoEmpty(companies)) {
                return companies.get(0).getId();
            }
        }
        if (dim.getDimType() == DimensionType.PERIOD && EmptyUtil.isNoEmpty(report.getPeriodMemberList())) {
            return report.getPeriodMemberList().get(0).getId();
        }
        return EmptyUtil.isEmpty(dim.getMemberScope()) ? null : dim.getMemberScope().get(0);
    }

    /**
     * 明细表列树：每个可见维度一个标题列（取值为维度ID，成员取自数据行），
     * 唯一的平铺维度以其成员为子列；各列补齐到相同层数
     */
    protected List<ReportCalcVal> buildDetailColDimValListForTree(List<TemplateDim> dimList) {
        // Builds a fresh column tree for a detail report, one title node per dimension in sorted
        // order.
        ReportCalcValTreeNode colRoot = new ReportCalcValTreeNode();
        // Counts header levels including the title level; starting at 1 keeps at least one header
        // row when no dimension qualifies.
        int maxDepth = 1;
        for (TemplateDim currDim : dimList) {
            // Virtual dimensions are dropped, as are dimensions that are neither visible nor
            // expanded. An invisible but expanded dimension still gets a column.
            if (skipVirtualDim(currDim) || (!currDim.isVisible() && !currDim.isExpand())) {
                continue;
            }
            Dimension dimension = dimensionMap.get(currDim.getDimensionId());
            ReportCalcValTreeNode treeNode = new ReportCalcValTreeNode();
            treeNode.setDimensionName(currDim.getDimensionName());
            treeNode.setDimensionId(currDim.getDimensionId());
            treeNode.setDisplayVal(currDim.getDimensionName());
            // The title's value is the dimension id, not a member id, since members come from data
            // rows.
            treeNode.setValue(currDim.getDimensionId());
            treeNode.setDimLevel(1);
            treeNode.getCalcVal().setValueType(new ReportValueType(ReportCellType.TEXT));
            if (Objects.nonNull(dimension) && dimension.isMustInput()) {
                treeNode.setDisplayType(DisplayTypeEnum.MUSTRECORD);
            }
            if (Objects.nonNull(dimension) && dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                treeNode.setSkipVal(true);
            }
            if (currDim.isExpand()) {
                // A one-element dimension list stops the recursion after this dimension. Only its
                // scope members and detail periods become sub-columns.
                buildReportDimTree(Collections.singletonList(currDim), 0, 1, treeNode, null, DimLocation.COL, 0);
                treeNode.setSkipVal(true);
            }
            colRoot.addChild(treeNode);
            // Keeps the deepest title branch so every title can be padded to it.
            maxDepth = Math.max(maxDepth, treeNode.getDepth() + 1);
        }
        // Shallower titles get placeholder descendants down to maxDepth so all leaves end on the
        // same header row.
        for (ReportCalcValTreeNode child : colRoot.getChildren()) {
            padLeaves(child, maxDepth, 1);
        }
        rebuildRowColInfo(colRoot, DimLocation.COL);
        removeVirtualNodeAndRebuildRowColSpan(colRoot, DimLocation.COL);
        // Stored here because execute's detail branch only stores the returned cells.
        reportModel.getTemplateModel().setColTree(new ReportCalcTree(colRoot));
        return colRoot.getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
    }

    /**
     * level is the node's level with titles at 1. A leaf at level 1 with max 3 gains two chained
     * placeholders through createChildren. Non-leaves recurse over a snapshot of their children.
     */
    private void padLeaves(ReportCalcValTreeNode node, int max, int level) {
        if (node.isLeaf()) {
            createChildren(node, max, level);
            return;
        }
        for (ReportCalcValTreeNode child : new ArrayList<>(node.getChildren())) {
            padLeaves(child, max, level + 1);
        }
    }

    /**
     * 一个轴向的成员树：成员（含明细期间）、小计合计、层级对齐的虚拟节点
     */
    protected ReportCalcValTreeNode buildAxisTree(List<TemplateDim> dimList, DimLocation location) {
        // Order matters. Summaries copy the member structure before any virtual node exists.
        // Summary nodes are then aligned first and ordinary nodes second, and each pass skips
        // nodes already aligned.
        ReportCalcValTreeNode root = new ReportCalcValTreeNode();
        // Virtual dimensions are removed here, so they take no axis level and appear in no summary
        // lookup.
        List<TemplateDim> dims = dimList.stream().filter(d -> !skipVirtualDim(d)).collect(Collectors.toList());
        buildReportDimTree(dims, 0, 1, root, null, location, 0);
        addSummaryIfNeed(root, dims, location);
        addVirtualNodeForPeriodHasDetailIfNeed(root, dims, location);
        replaceDetailPeriodWithVirtualNode(root, dims, location);
        return root;
    }

    /**
     * 计算行列位置、移除虚拟节点，返回表头单元格
     */
    protected List<ReportCalcVal> finishAxisTree(ReportCalcValTreeNode root, DimLocation location) {
        // Layout runs while virtual nodes still occupy a level. Their removal then stretches each
        // parent over the freed level.
        rebuildRowColInfo(root, location);
        removeVirtualNodeAndRebuildRowColSpan(root, location);
        return root.getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
    }

    /**
     * 在parent下生成dimList[dimIdx]的成员节点，每个成员下再生成后续维度；
     * 期间维在报表含明细期间时，期间成员下先生成其明细期间
     *
     * @param level       维度在轴上的层级
     * @param parentMember 上级成员（同维度平铺时），null表示取成员范围的顶层成员
     * @param memberLevel 成员相对层级（用于行维缩进）
     */
    protected void buildReportDimTree(List<TemplateDim> dimList, int dimIdx, int level, ReportCalcValTreeNode parent,
                                      DimMember parentMember, DimLocation location, int memberLevel) {
        // All dimensions placed: the current node stays a leaf of the axis tree.
        if (dimIdx >= dimList.size()) {
            return;
        }
        TemplateDim dim = dimList.get(dimIdx);
        // Under a parent member of the same dimension, the candidates are its detail periods or
        // in-scope children. Otherwise they are the dimension's top members.
        List<DimMember> members = parentMember != null ? scopeChildren(dim, parentMember) : getDimMembers(dim);
        // Normalises indentation. Top members at levels 3 and 4 get cell levels 0 and 1. An empty
        // list gives 0 and the loop does nothing.
        int minLevel = members.stream().mapToInt(DimMember::getLevel).min().orElse(0);
        for (DimMember member : members) {
            ReportCalcValTreeNode node = createMemberNode(dim, member, level);
            // Nested members take memberLevel, which grows by one per descent within the same
            // dimension.
            node.getCalcVal().setLevel(parentMember != null ? memberLevel : Math.max(0, member.getLevel() - minLevel));
            parent.addChild(node);
            // Expanded dimensions nest in-scope children, or detail periods first. Others nest
            // only detail periods.
            List<DimMember> subMembers = dim.isExpand() ? scopeChildren(dim, member) : getDetailPeriods(dim, member);
            if (EmptyUtil.isNoEmpty(subMembers)) {
                // Same dimension and axis level with memberLevel one higher. The next dimension is
                // only attached under this dimension's deepest members.
                buildReportDimTree(dimList, dimIdx, level, node, member, location, memberLevel + 1);
            } else {
                // Moves to the next dimension one axis level deeper and resets the indentation.
                buildReportDimTree(dimList, dimIdx + 1, level + 1, node, null, location, 0);
            }
        }
    }

    /**
     * Header cell for one member. The value is the member id, and dimLevel is the dimension's
     * level on the axis.
     */
    private ReportCalcValTreeNode createMemberNode(TemplateDim dim, DimMember member, int level) {
        ReportCalcValTreeNode node = new ReportCalcValTreeNode();
        node.setDimensionId(dim.getDimensionId());
        node.setDimensionName(dim.getDimensionName());
        node.setValue(member.getId());
        node.setDisplayVal(member.getName());
        node.setDimLevel(level);
        node.getCalcVal().setValueType(new ReportValueType(ReportCellType.TEXT));
        node.getCalcVal().setEnable(false);
        return node;
    }

    /**
     * 维度在模板上的成员：期间取报表期间，其余取模板成员范围（按范围顺序）
     */
    protected List<DimMember> getDimMembers(TemplateDim dim) {
        // A non-empty report period list replaces the scope for the period dimension, as a new
        // list.
        if (dim.getDimType() == DimensionType.PERIOD && EmptyUtil.isNoEmpty(report.getPeriodMemberList())) {
            return new ArrayList<>(report.getPeriodMemberList());
        }
        List<Long> scope = dim.getMemberScope() == null ? Collections.emptyList() : dim.getMemberScope();
        List<DimMember> members = new ArrayList<>(scope.size());
        for (Long memberId : scope) {
            // Ids absent from the dimension are dropped; order follows the scope.
            DimMember member = getMember(dim.getDimensionId(), memberId);
            if (member != null) {
                members.add(member);
            }
        }
        if (dim.isExpand()) {
            // 平铺时只取范围内的顶层成员，下级成员作为其子节点
            members = members.stream().filter(m -> m.getParentId() == null || !scope.contains(m.getParentId())).collect(Collectors.toList());
        }
        return members;
    }

    private List<DimMember> scopeChildren(TemplateDim dim, DimMember member) {
        // Detail periods take precedence over ordinary children.
        List<DimMember> details = getDetailPeriods(dim, member);
        if (EmptyUtil.isNoEmpty(details)) {
            return details;
        }
        if (!dim.isExpand() || EmptyUtil.isEmpty(member.getChildren())) {
            return Collections.emptyList();
        }
        // Only children whose id is in the scope are kept, in the member's own child order; a null
        // scope keeps none.
        return member.getChildren().stream().filter(c -> dim.getMemberScope() != null && dim.getMemberScope().contains(c.getId())).collect(Collectors.toList());
    }

    /**
     * 含明细期间的报表：滚动含明细时每个报表期间展开明细，否则只展开第一个期间
     */
    protected List<DimMember> getDetailPeriods(TemplateDim dim, DimMember member) {
        // Returns empty unless every condition holds. The report has detail periods, the dimension
        // is the period dimension and the member is a PeriodMember. The report period list and the
        // member's children must be non-empty.
        if (!hasDetailPeriod || dim.getDimType() != DimensionType.PERIOD || !(member instanceof PeriodMember)
                || EmptyUtil.isEmpty(report.getPeriodMemberList()) || EmptyUtil.isEmpty(member.getChildren())) {
            return Collections.emptyList();
        }
        List<PeriodMember> periods = report.getPeriodMemberList();
        // With the roll flag on a Report, every report period expands. Otherwise only the first
        // does. Given periods P1, P2 without the flag, P1 expands and P2 does not.
        boolean expand = report instanceof Report && ((Report) report).isRollContainsDetail()
                ? periods.stream().anyMatch(p -> Objects.equals(p.getId(), member.getId()))
                : Objects.equals(periods.get(0).getId(), member.getId());
        if (!expand) {
            return Collections.emptyList();
        }
        // Non-period children are dropped, and the rest are ordered by start date with null dates
        // last.
        return member.getChildren().stream().filter(PeriodMember.class::isInstance)
                .sorted(Comparator.comparing(c -> ((PeriodMember) c).getStartDate(), Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    protected DimMember getMember(Long dimensionId, Object memberId) {
        if (memberId == null) {
            return null;
        }
        // Built once per dimension from all its members; duplicate ids keep the first member.
        Map<Long, DimMember> memberMap = memberMapCache.computeIfAbsent(dimensionId, id -> {
            Dimension dimension = dimensionMap.get(id);
            return dimension == null ? Collections.emptyMap() : dimension.getAllDimMemberList().stream()
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        });
        // Non-Long ids are parsed from their text, so a non-numeric value throws
        // NumberFormatException.
        return memberMap.get(memberId instanceof Long ? (Long) memberId : Long.valueOf(memberId.toString()));
    }

    /**
     * 为含合计的维度在每组成员后追加小计节点（轴上第一层为合计），其下复制后续维度的结构
     */
    protected void addSummaryIfNeed(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        // Keyed by dimension id, so nodes of dimensions absent from this axis never get a summary.
        Map<Long, TemplateDim> dimMap = dimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
        addSummary(colRoot, dimMap);
    }

    /**
     * Post-order. Children get their summaries first, so a summary copies a structure that already
     * contains lower subtotals.
     */
    private void addSummary(ReportCalcValTreeNode parent, Map<Long, TemplateDim> dimMap) {
        List<ReportCalcValTreeNode> children = parent.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (ReportCalcValTreeNode child : new ArrayList<>(children)) {
            addSummary(child, dimMap);
        }
        ReportCalcValTreeNode first = children.get(0);
        TemplateDim dim = dimMap.get(first.getDimensionId());
        // Decided by the first child's dimension. A group whose first child is itself a summary
        // gets none.
        if (dim == null || first.isSummary()) {
            return;
        }
        // A total only for level-1 members whose parent is not the same dimension, meaning top
        // members of the first axis dimension. Nested groups get subtotals.
        boolean total = first.getDimLevel() == 1 && !Objects.equals(parent.getDimensionId(), dim.getDimensionId());
        // includeSum adds a summary at every group. Without it, only the total case with totalRow
        // enabled adds one.
        if (!dim.isIncludeSum() && !(total && dim.isTotalRow())) {
            return;
        }
        ReportCalcValTreeNode sumNode = new ReportCalcValTreeNode();
        sumNode.setDimensionId(dim.getDimensionId());
        sumNode.setDimensionName(dim.getDimensionName());
        sumNode.setDimLevel(first.getDimLevel());
        sumNode.setSummary(true);
        sumNode.setTotalSummary(total);
        sumNode.getCalcVal().setEnable(false);
        sumNode.getCalcVal().setValueType(new ReportValueType(ReportCellType.TEXT));
        sumNode.setDisplayVal(total ? ResManager.loadKDString("合计", "ReportTemplateBuildV2Action_8", "tmc-fpm-business")
                : ResManager.loadKDString("小计", "ReportTemplateBuildV2Action_7", "tmc-fpm-business"));
        // The copied headers under the summary match the first member's headers of the next
        // dimension. If that branch has no other dimension, the summary stays a leaf.
        ReportCalcValTreeNode structure = nextDimNode(first);
        if (structure != null) {
            structure.getChildren().forEach(c -> sumNode.addChild(copyNode(c)));
        }
        // Marks a total whose copied structure already holds subtotals.
        boolean hasLittleSum = sumNode.getAllChildren().stream().anyMatch(ReportCalcValTreeNode::isSummary);
        sumNode.getCalcVal().setTotalSummaryOfLittleSummary(total && hasLittleSum);
        // Appended after the members, so it lays out last in its group.
        parent.addChild(sumNode);
    }

    /**
     * 沿同维度下级找到其下为其他维度的节点
     */
    private ReportCalcValTreeNode nextDimNode(ReportCalcValTreeNode node) {
        // Walks first children of the same dimension. For Q1 → M1 → Org, it stops at M1 because
        // M1's first child is Org. It returns null when the branch ends in that dimension.
        ReportCalcValTreeNode current = node;
        while (!current.isLeaf() && Objects.equals(current.getChildren().get(0).getDimensionId(), node.getDimensionId())) {
            current = current.getChildren().get(0);
        }
        return current.isLeaf() ? null : current;
    }

    /**
     * Deep copy of cell attributes and subtree. Positions are not copied because layout assigns
     * them later. The value type is rebuilt as a new object.
     */
    private ReportCalcValTreeNode copyNode(ReportCalcValTreeNode source) {
        ReportCalcValTreeNode copy = new ReportCalcValTreeNode();
        ReportCalcVal src = source.getCalcVal();
        ReportCalcVal val = copy.getCalcVal();
        val.setDimensionId(src.getDimensionId());
        val.setValue(src.getValue());
        val.setDisplayVal(src.getDisplayVal());
        val.setLevel(src.getLevel());
        val.setEnable(src.isEnable());
        val.setValueType(src.getValueType() == null ? null : new ReportValueType(src.getValueType().getReportCellType()));
        val.setDisplayType(src.getDisplayType());
        val.setSummary(src.isSummary());
        val.setTotalSummary(src.isTotalSummary());
        val.setTotalSummaryOfLittleSummary(src.isTotalSummaryOfLittleSummary());
        val.setVirtualCell(src.isVirtualCell());
        copy.setDimensionName(source.getDimensionName());
        copy.setDimLevel(source.getDimLevel());
        copy.setSkipVal(source.isSkipVal());
        copy.setRemark(source.isRemark());
        if (source.getChildren() != null) {
            source.getChildren().forEach(c -> copy.addChild(copyNode(c)));
        }
        return copy;
    }

    /**
     * 含明细期间时，期间小计节点下插入虚拟节点，使其下的维度与明细期间下的维度对齐
     */
    protected void addVirtualNodeForPeriodHasDetailIfNeed(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        // First alignment pass, applied only to summary nodes.
        if (hasDetailPeriod) {
            alignByVirtualNode(colRoot, ReportCalcValTreeNode::isSummary);
        }
    }

    /**
     * 含明细期间时，未展开明细的期间成员下插入虚拟节点，使其下的维度与展开了明细的期间对齐
     */
    protected void replaceDetailPeriodWithVirtualNode(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        // Second pass, applied only to non-summary nodes, such as periods that did not expand
        // details.
        if (hasDetailPeriod) {
            alignByVirtualNode(colRoot, node -> !node.isSummary());
        }
    }

    /**
     * 同组兄弟节点中有同维度下级（明细）的，其余符合条件且下级为其他维度的节点下插入一层虚拟节点
     */
    private void alignByVirtualNode(ReportCalcValTreeNode parent, Predicate<ReportCalcValTreeNode> filter) {
        // If Q1 expands to M1 and M2 with Org beneath, while sibling Q2 goes straight to Org, Q2
        // becomes Q2 → virtual → Org. Org then sits one level deeper, like under M1.
        List<ReportCalcValTreeNode> children = parent.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        // A detail sibling is a non-summary node whose first child shares its dimension.
        boolean siblingHasDetail = children.stream().anyMatch(c -> !c.isLeaf() && !c.isSummary()
                && Objects.equals(c.getChildren().get(0).getDimensionId(), c.getDimensionId()));
        for (ReportCalcValTreeNode child : children) {
            // Nodes that are leaves, already virtual or already aligned, or that nest their own
            // dimension, are left alone.
            if (siblingHasDetail && filter.test(child) && !child.isVirtual() && !child.isLeaf()
                    && !Objects.equals(child.getChildren().get(0).getDimensionId(), child.getDimensionId())
                    && !child.getChildren().get(0).isVirtual()) {
                List<ReportCalcValTreeNode> grandChildren = child.getChildren();
                ReportCalcVirtualTreeNode virtualNode = new ReportCalcVirtualTreeNode();
                virtualNode.setDimensionId(child.getDimensionId());
                virtualNode.setDimLevel(child.getDimLevel());
                // Clears the child list before adding the virtual node, which then takes over the
                // former children. The virtual node keeps the parent's dimension and level.
                child.setChildren(null);
                child.addChild(virtualNode);
                virtualNode.setChildren(grandChildren);
            }
            // Recurses into every child, so groups deeper in the tree are aligned against their
            // own siblings.
            alignByVirtualNode(child, filter);
        }
    }

    /**
     * 虚拟维度不生成表头
     */
    protected boolean skipVirtualDim(TemplateDim templateDim) {
        // Such dimensions produce no header nodes on either axis.
        return templateDim.isViDim();
    }

    /**
     * 在node（第level层）下逐层补占位子节点直到第max层；占位节点不带成员
     */
    protected void createChildren(ReportCalcValTreeNode node, int max, int level) {
        // Placeholders copy the node's dimension, value, name and level and set skipVal. Given
        // level 1 and max 3, two are chained below the node.
        if (level >= max) {
            return;
        }
        ReportCalcValTreeNode child = new ReportCalcValTreeNode();
        child.setDimensionId(node.getDimensionId());
        child.setValue(node.getValue());
        child.setDimensionName(node.getDimensionName());
        child.setDimLevel(node.getDimLevel());
        child.setSkipVal(true);
        child.getCalcVal().setValueType(new ReportValueType(ReportCellType.TEXT));
        child.getCalcVal().setEnable(false);
        node.addChild(child);
        createChildren(child, max, level + 1);
    }

    /**
     * 计算树上每个节点的行列号与跨度：列树节点的行为其深度、列从colOffset起按叶子顺序；行树反之。
     * 叶子跨到轴的最大深度
     */
    protected void rebuildRowColInfo(ReportCalcValTreeNode root, DimLocation location) {
        // Row trees start at rowOffset and column trees at colOffset; positions across the axis
        // start at 0.
        int offset = location == DimLocation.ROW ? reportModel.getTemplateModel().getRowOffset() : reportModel.getTemplateModel().getColOffset();
        int depth = root.getDepth();
        // One counter shared by the whole recursion, holding how many leaves are placed so far.
        int[] leafIdx = {0};
        for (ReportCalcValTreeNode child : root.getChildren()) {
            layout(child, 0, depth, offset, leafIdx, location == DimLocation.ROW);
        }
    }

    /**
     * Leaves take the next slot and span the remaining depth. In a column tree with maxDepth 3 and
     * colOffset 2, a first leaf at depth 0 gets col 2, colSpan 1, row 0, rowSpan 3.
     */
    private void layout(ReportCalcValTreeNode node, int depth, int maxDepth, int offset, int[] leafIdx, boolean row) {
        ReportCalcVal val = node.getCalcVal();
        int start = offset + leafIdx[0];
        int deep;
        if (node.isLeaf()) {
            leafIdx[0]++;
            deep = Math.max(1, maxDepth - depth);
        } else {
            // Internal nodes span their leaves. One with two leaf children from slot 2 covers
            // slots 2–3, so its span is 2.
            for (ReportCalcValTreeNode child : node.getChildren()) {
                layout(child, depth + 1, maxDepth, offset, leafIdx, row);
            }
            deep = 1;
        }
        int span = offset + leafIdx[0] - start;
        if (row) {
            val.setRow(start);
            val.setRowSpan(span);
            val.setCol(depth);
            val.setColSpan(deep);
        } else {
            val.setCol(start);
            val.setColSpan(span);
            val.setRow(depth);
            val.setRowSpan(deep);
        }
    }

    /**
     * 移除虚拟节点（其下级上移），并让上级节点跨到下级节点所在的行（列树）或列（行树）
     */
    protected void removeVirtualNodeAndRebuildRowColSpan(ReportCalcValTreeNode root, DimLocation location) {
        // Must follow rebuildRowColInfo, since the new spans are measured from positions it
        // assigned.
        removeVirtual(root, location == DimLocation.ROW);
    }

    /**
     * Splices each virtual child's children into its place. The parent then reaches the nearest
     * child's row (column tree) or column (row tree).
     */
    private void removeVirtual(ReportCalcValTreeNode node, boolean row) {
        if (node.isLeaf()) {
            return;
        }
        boolean changed = false;
        List<ReportCalcValTreeNode> newChildren = new ArrayList<>(node.getChildren().size());
        for (ReportCalcValTreeNode child : node.getChildren()) {
            if (child.isVirtual()) {
                newChildren.addAll(child.getChildren());
                changed = true;
            } else {
                newChildren.add(child);
            }
        }
        if (changed) {
            node.setChildren(newChildren);
            ReportCalcVal val = node.getCalcVal();
            // A node at row 0 whose children sit at row 2 after removing a virtual level at row 1
            // gets rowSpan 2. The span is never below 1.
            int childStart = newChildren.stream().mapToInt(c -> row ? c.getCol() : c.getRow()).min().orElse(0);
            // The root has no header cell, so its span is left alone.
            if (node.getParent() != null) {
                if (row) {
                    val.setColSpan(Math.max(1, childStart - val.getCol()));
                } else {
                    val.setRowSpan(Math.max(1, childStart - val.getRow()));
                }
            }
        }
        // Recurses after the splice, so lifted grandchildren are checked too.
        for (ReportCalcValTreeNode child : node.getChildren()) {
            removeVirtual(child, row);
        }
    }

    /**
     * A null list becomes empty. The others are returned as a new list ordered by level, then
     * sequence.
     */
    protected List<TemplateDim> sortDims(List<TemplateDim> dims) {
        if (dims == null) {
            return new ArrayList<>(0);
        }
        return dims.stream().sorted(Comparator.comparingInt(TemplateDim::getLevel).thenComparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
    }
}
