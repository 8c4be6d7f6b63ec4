/*
 * Builds the column header tree for exporting a report template, then returns every node's
 * calculation value in flattened order. The main build method creates one header node per
 * non-virtual template dimension. The one flat-expanded dimension carries a pre-built member
 * subtree, base-data dimensions get code and name sub-columns, and other visible dimensions are
 * padded down to a shared depth. The period fix-ups, the row/column rebuild and the virtual-node
 * removal then run in that order. The result is stored on the inherited reportModel. The other
 * methods use the inherited system, report and hasDetailPeriod state.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateShowConfig;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcVirtualTreeNode;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * <h1> 导出专用的模板生成结构树 </h1>
 *
 */
public class ExportTemplateBuildAction extends ReportTemplateBuildV2Action {


    /**
     * Only forwards to the parent action; all state used below comes from the parent.
     */
    public ExportTemplateBuildAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    /**
     * The result comes from colRoot.getAllChildren(), so the returned list follows the built tree,
     * not dimList. The colTree stored on reportModel is replaced on every call.
     */
    @Override
    protected List<ReportCalcVal> buildDetailColDimValListForTree(List<TemplateDim> dimList) {
        ReportCalcValTreeNode colRoot = new ReportCalcValTreeNode();
        List<Dimension> systemDimList = system.getDimList();
        // Collectors.toMap throws IllegalStateException on a duplicate id, so system dimension ids
        // must be unique.
        Map<Long, Dimension> systemDimMap = systemDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));

        // 第一个平铺展开的非虚拟维度
        Optional<TemplateDim> first = dimList.stream()
                .filter(dim -> !dim.isViDim())
                .filter(TemplateDim::isExpand)
                .findFirst();

        // 计算平铺后的层级
        Supplier<List<ReportCalcValTreeNode>> supplier = Collections::emptyList;
        // The depth reserved below each header starts at 1. With no expanded dimension but a
        // visible base-data one, it becomes 2 to leave room for the code/name row.
        int maxDepth = 1;
        Optional<TemplateDim> dataBaseDimOptional = dimList.stream().filter(c -> DetailDataType.BASEDATA == c.getDetailDataType()).filter(TemplateDim::isVisible).findFirst();
        if (!first.isPresent() && dataBaseDimOptional.isPresent()) {
            maxDepth++;
        }
        if (first.isPresent()) {
            ReportCalcValTreeNode node = new ReportCalcValTreeNode();
            // The expanded dimension's members are built under a throwaway node, so their depth
            // can be measured before any header node exists.
            buildReportDimTree(Collections.singletonList(first.get()), 0, 1, node, null, DimLocation.COL, 0);
            List<ReportCalcValTreeNode> children = node.getChildren();
            // Only the first child is followed at each level, so the members are assumed to be
            // equally deep. For example, members with one sub-level give two loop turns and
            // maxDepth 3.
            while (EmptyUtil.isNoEmpty(children)) {
                ReportCalcValTreeNode anyChild = children.get(0);
                children = anyChild.getChildren();
                maxDepth++;
            }
            // The supplier hands out this same child list. Only the single expanded header is
            // allowed to take it.
            supplier = node::getChildren;
        }

        // Starts at 0L so the first expanded dimension passes the check below. Any later expanded
        // dimension raises the configuration error.
        Long expandedDimensionId = 0L;
        for (TemplateDim currDim : dimList) {
            if (skipVirtualDim(currDim)) {
                continue;
            }

            Dimension dimension = systemDimMap.get(currDim.getDimensionId());
            ReportCalcValTreeNode treeNode = new ReportCalcValTreeNode();
            treeNode.setDimensionName(currDim.getDimensionName());
            treeNode.setDimensionId(currDim.getDimensionId());
            treeNode.setDisplayVal(currDim.getDimensionName());
            treeNode.setValue(currDim.getDimensionId());
            // A template dimension missing from the system map keeps the default display type and
            // text cell type.
            if (Objects.nonNull(dimension) && dimension.isMustInput()) {
                treeNode.setDisplayType(DisplayTypeEnum.MUSTRECORD);
            }
            ReportValueType reportValueType = new ReportValueType();
            reportValueType.setReportCellType(ReportCellType.TEXT);
            treeNode.getCalcVal().setValueType(reportValueType);
            treeNode.getCalcVal().setVirtualCell(currDim.isViDim());
            // Plan-amount headers are marked to skip values.
            if (Objects.nonNull(dimension) && dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                treeNode.setSkipVal(true);
            }
            // Counterparty type becomes a multi-base-data cell. Its option map is keyed by each
            // entry's "value" and holds its "key". On duplicate values, the last entry wins.
            if (Objects.nonNull(dimension) && dimension.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE) {
                reportValueType.setReportCellType(ReportCellType.MUTI_BASE_DATA);
                List<JSONObject> extValList = JSONArray.parseArray(DetailDimType.CONNTERPARTY_TYPE.getExtVal().toString(), JSONObject.class);
                Map<String, Object> extMap = new HashMap<>(extValList.size());
                for (JSONObject o : extValList) {
                    extMap.put(o.getString("value"), o.getString("key"));
                }
                reportValueType.setValue(extMap);
            }
            // This runs before the branches below, so base-data headers always get code/name
            // children first. Hidden ones are then dropped by the continue.
            boolean hasDetailDimDataBase = isHasDetailDimDataBase(currDim, treeNode, maxDepth);

            if (currDim.isExpand()) {
                if (EmptyUtil.isNoEmpty(expandedDimensionId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("模板“%1$s”列维信息配置错误：仅允许一个列成员平铺展开，请检查。", "ExportTemplateBuildAction_0", "tmc-fpm-business"), report.getTemplate().getNumber()));
                }
                expandedDimensionId = currDim.getDimensionId();

                // The expanded header adopts the measured member subtree and is itself marked to
                // skip values.
                treeNode.setChildren(supplier.get());
                treeNode.setSkipVal(true);
            } else if (currDim.isVisible()) {
                // Base-data headers already have their code/name children, so only the others are
                // padded to maxDepth.
                if (!hasDetailDimDataBase) {
                    createChildren(treeNode, maxDepth, 1);
                }
            } else {
                continue;
            }

            colRoot.addChild(treeNode);
        }
        /**
         * 平铺的维度是期间时, 临时将其层级加一,
         * 为期间合计列添加虚拟节点并替换明细期间
         */
        if (first.isPresent()) {
            // The expanded period sits one level below its header node, so its level is raised for
            // the two period fix-ups and restored afterwards. An exception in between would leave
            // the raised level on the template dimension.
            TemplateDim templateDim = first.get();
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                templateDim.setLevel(templateDim.getLevel() + 1);
                addVirtualNodeForPeriodHasDetailIfNeed(colRoot, Collections.singletonList(first.get()), DimLocation.COL);
                replaceDetailPeriodWithVirtualNode(colRoot, Collections.singletonList(first.get()), DimLocation.COL);
                templateDim.setLevel(templateDim.getLevel() - 1);
            }
        }

        // Row/column info is rebuilt while the virtual nodes still exist, so the spans account for
        // them. Only then are the virtual nodes removed.
        rebuildRowColInfo(colRoot, DimLocation.COL);

        removeVirtualNodeAndRebuildRowColSpan(colRoot, DimLocation.COL);


        reportModel.getTemplateModel().setColTree(new ReportCalcTree(colRoot));

        return colRoot.getAllChildren()
                .stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
    }

    /**
     * Only for columns, only when hasDetailPeriod is set, and only for the first column period
     * dimension that includes a sum.
     */
    @Override
    protected void addVirtualNodeForPeriodHasDetailIfNeed(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        if (location != DimLocation.COL) return;
        // 期间没有明细时无需处理
        if (!hasDetailPeriod) return;

        Optional<TemplateDim> first = dimList.stream()
                // 当前轴向
                .filter(templateDim -> templateDim.getLocation() == location)
                // 维度类型是期间
                .filter(templateDim -> templateDim.getDimType() == DimensionType.PERIOD)
                .findFirst();
        if (!first.isPresent()) return;
        TemplateDim templateDim = first.get();
        // 期间包含合计才需要操作
        if (!templateDim.isIncludeSum()) return;

        int level = templateDim.getLevel();

        // 期间所在层级
        List<ReportCalcValTreeNode> periodParentNodes = Collections.emptyList();
        // 虚拟节点 拿到期间节点的上一级节点
        List<ReportCalcValTreeNode> tempChildren = colRoot.getChildren();
        // 期间展开合计的父节点
        while (level > 1 && !EmptyUtil.isEmpty(tempChildren)) {
            // Each loop turn moves one level down, so the nodes kept are at depth level-1, the
            // parents of the period nodes. For example, level 3 keeps the root's grandchildren.
            // Level 1 keeps nothing. A tree that ends early keeps its last non-empty level.
            periodParentNodes = tempChildren;
            tempChildren = tempChildren.stream()
                    .map(ReportCalcValTreeNode::getChildren)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            level--;
        }
        for (ReportCalcValTreeNode periodNode : periodParentNodes) {
            // 跳过合计节点
            if (periodNode.isSummary()) {
                continue;
            }
            List<ReportCalcValTreeNode> periodAndSubSumNode = periodNode.getChildren();
            if (CollectionUtils.isEmpty(periodAndSubSumNode)) {
                continue;
            }
            // 取期间合计
            ReportCalcValTreeNode subSumNode = periodAndSubSumNode.get(periodAndSubSumNode.size() - 1);
            // 期间下已经有虚拟节点了 不允许再进行操作
            if (ReportCalcVirtualTreeNode.class.isInstance(subSumNode)) {
                continue;
            }
            // A virtual node is inserted between the sum node and its children, pushing them one
            // level lower. This lines the sum column up with the deeper detail periods.
            if (subSumNode.isSummary()) {
                List<ReportCalcValTreeNode> children = subSumNode.getChildren();
                subSumNode.setChildren(null);
                ReportCalcVirtualTreeNode virtualTreeNode = new ReportCalcVirtualTreeNode();
                subSumNode.addChild(virtualTreeNode);
                virtualTreeNode.setChildren(children);
            }
        }
    }


    /**
     * Adds a subtotal column under each period parent. It runs only for columns, only when the
     * template config shows summaries, and only for a column period dimension that includes a sum.
     * The parents are found by the same level-1 descent used for the virtual nodes.
     */
    @Override
    protected void addSummaryIfNeed(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        if (location != DimLocation.COL) {
            return;
        }
        ReportTemplate template = report.getTemplate();
        TemplateShowConfig config = template.getConfig();
        if (Objects.isNull(config) || !config.isSummaryShow()) {
            return;
        }
        Optional<TemplateDim> first = dimList.stream()
                // 当前轴向
                .filter(templateDim -> templateDim.getLocation() == location)
                // 维度类型是期间
                .filter(templateDim -> templateDim.getDimType() == DimensionType.PERIOD)
                .findFirst();
        if (!first.isPresent()) return;
        TemplateDim templateDim = first.get();
        // 期间包含合计才需要操作
        if (!templateDim.isIncludeSum()) return;

        int level = templateDim.getLevel();

        // 期间所在层级
        List<ReportCalcValTreeNode> periodParentNodes = Collections.emptyList();
        // 虚拟节点 拿到期间节点的上一级节点
        List<ReportCalcValTreeNode> tempChildren = colRoot.getChildren();
        // 期间展开合计的父节点
        while (level > 1 && !EmptyUtil.isEmpty(tempChildren)) {
            periodParentNodes = tempChildren;
            tempChildren = tempChildren.stream()
                    .map(ReportCalcValTreeNode::getChildren)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            level--;
        }
        if (CollectionUtils.isEmpty(periodParentNodes)) {
            return;
        }
        for (ReportCalcValTreeNode periodParentNode : periodParentNodes) {
            List<ReportCalcValTreeNode> existingChildren = periodParentNode.getChildren();
            if (CollectionUtils.isEmpty(existingChildren)) {
                continue;
            }

            // The depth comes from the first child only. For example, a period with one member
            // level below it gives 1, so the subtotal gets one padded level.
            int treeDepth = calcChildTreeDepth(existingChildren.get(0));

            ReportCalcValTreeNode lastChild = existingChildren.get(existingChildren.size() - 1);
            // 兼容小计下原始的树结构 (期间 平铺 合计)
            if (lastChild.isSummary() && !lastChild.isTotalSummary()) {
                if (treeDepth > 0 && CollectionUtils.isNotEmpty(lastChild.getChildren())) {
                    lastChild.setChildren(null);

                    // 按首个子节点的深度重建小计的子节点
                    createChildren(lastChild, treeDepth, 0);
                }
                continue;
            }

            // The new subtotal has dimension id 0 and is flagged as a summary. Its parent is set
            // directly, and it is appended after the existing children.
            ReportCalcValTreeNode sumValTree = new ReportCalcValTreeNode();
            sumValTree.setDimensionId(0L);
            sumValTree.setDisplayVal(ResManager.loadKDString("小计", "ReportTemplateBuildV2Action_7", "tmc-fpm-business"));
            sumValTree.setSummary(true);
            sumValTree.setParent(periodParentNode);
            existingChildren.add(sumValTree);

            if (treeDepth > 0) {
                // 按首个子节点的深度创建小计的子节点
                createChildren(sumValTree, treeDepth, 0);
            }
        }
    }

    /**
     * Counts levels below the node by always following the first child. A null node or a leaf
     * gives 0, and node→child→grandchild gives 2.
     */
    private int calcChildTreeDepth(ReportCalcValTreeNode node) {
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return 0;
        }
        return 1 + calcChildTreeDepth(node.getChildren().get(0));
    }

    /**
     * Only base-data dimensions are changed. They get two children, the code and the name. Each
     * child is marked by the BD_NUMBER or BD_NAME dimension name and carries the header's
     * dimension id. Both are padded with createChildren(…, max, 2), starting from their own level
     * 2. The code column alone gets the NUMBER display type. The return value tells the caller
     * that padding has already been done.
     */
    private boolean isHasDetailDimDataBase(TemplateDim currDim, ReportCalcValTreeNode treeNode, int max) {
        boolean hasDetailDimDataBase = false;
        if (currDim.getDetailDataType() == DetailDataType.BASEDATA) {
            hasDetailDimDataBase = true;
            ReportCalcValTreeNode valNum = new ReportCalcValTreeNode();
            valNum.setDimensionName("BD_NUMBER");
            valNum.setDimensionId(currDim.getDimensionId());
            valNum.setDisplayVal(ResManager.loadKDString("编码", "ExportTemplateBuildAction_1", "tmc-fpm-business"));
            valNum.setDisplayType(DisplayTypeEnum.NUMBER);
            createChildren(valNum, max, 2);
            ReportCalcValTreeNode valName = new ReportCalcValTreeNode();
            valName.setDimensionName("BD_NAME");
            valName.setDimensionId(currDim.getDimensionId());
            valName.setDisplayVal(ResManager.loadKDString("名称", "ExportTemplateBuildAction_2", "tmc-fpm-business"));
            treeNode.addChild(valNum);
            treeNode.addChild(valName);
            createChildren(valName, max, 2);
        }
        return hasDetailDimDataBase;
    }
}
