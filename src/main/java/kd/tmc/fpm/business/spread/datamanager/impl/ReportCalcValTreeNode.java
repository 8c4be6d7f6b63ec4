/*
 * Node of a row or column tree of a report sheet: holds the header cell of the node (position,
 * span, dimension, member, display value and summary flags), its parent and children, and lists
 * its descendants and leaves.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 行/列维度树节点：节点的表头单元格（位置、跨度、维度与成员）及其上下级
 */
public class ReportCalcValTreeNode implements Serializable {

    /**
     * Starts with an empty value so that the delegating getters below work on a node built with
     * the no-argument constructor; the other constructor stores whatever it is given, null
     * included.
     */
    private ReportCalcVal calcVal = new ReportCalcVal();

    private ReportCalcValTreeNode parent;

    /**
     * Order matters: leaves are listed in this order and map to consecutive rows or columns of the
     * sheet.
     */
    private List<ReportCalcValTreeNode> children = new ArrayList<>(4);

    private String dimensionName;

    /**
     * 不作为维度成员参与取数的节点（维度标题、占位节点）
     */
    private boolean skipVal;

    /**
     * 备注列节点
     */
    private boolean remark;

    /**
     * 节点所属维度在轴上的层级（从1开始）
     */
    private int dimLevel;

    public ReportCalcValTreeNode() {
    }

    public ReportCalcValTreeNode(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    /**
     * Tolerates a null child list by creating one before adding.
     */
    public void addChild(ReportCalcValTreeNode child) {
        if (children == null) {
            children = new ArrayList<>(4);
        }
        // The parent link is what lets ReportCalcTree walk from a leaf back up to the root.
        child.setParent(this);
        children.add(child);
    }

    /**
     * 先序列出所有下级节点
     */
    @JSONField(serialize = false)
    public List<ReportCalcValTreeNode> getAllChildren() {
        // Pre-order, without the node itself: for children A(B, C) and D, the result is A, B, C,
        // D.
        List<ReportCalcValTreeNode> result = new ArrayList<>(16);
        collect(this, result, false);
        return result;
    }

    /**
     * 从左到右列出所有叶子节点
     */
    @JSONField(serialize = false)
    public List<ReportCalcValTreeNode> getLeafList() {
        // Without the node itself, so a leaf returns an empty list; for children A(B, C) and D,
        // the result is B, C, D.
        List<ReportCalcValTreeNode> result = new ArrayList<>(16);
        collect(this, result, true);
        return result;
    }

    /**
     * Depth-first in child order. onlyLeaf only filters what is added, while recursion still goes
     * into every child.
     */
    private static void collect(ReportCalcValTreeNode node, List<ReportCalcValTreeNode> result, boolean onlyLeaf) {
        if (node.children == null) {
            return;
        }
        for (ReportCalcValTreeNode child : node.children) {
            if (!onlyLeaf || child.isLeaf()) {
                result.add(child);
            }
            collect(child, result, onlyLeaf);
        }
    }

    /**
     * 节点下的最大层数，叶子为0
     */
    @JSONField(serialize = false)
    public int getDepth() {
        // Counts edges down the longest branch: a node with child B, which has child C, gives 2.
        int depth = 0;
        if (children != null) {
            for (ReportCalcValTreeNode child : children) {
                depth = Math.max(depth, child.getDepth() + 1);
            }
        }
        return depth;
    }

    @JSONField(serialize = false)
    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    @JSONField(serialize = false)
    public boolean isVirtual() {
        // Plain nodes are never virtual; ReportCalcVirtualTreeNode overrides this to return true.
        return false;
    }

    public ReportCalcVal getCalcVal() {
        return calcVal;
    }

    public void setCalcVal(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public ReportCalcValTreeNode getParent() {
        return parent;
    }

    public void setParent(ReportCalcValTreeNode parent) {
        this.parent = parent;
    }

    public List<ReportCalcValTreeNode> getChildren() {
        return children;
    }

    /**
     * 替换下级节点并设置其上级为当前节点，null表示无下级
     */
    public void setChildren(List<ReportCalcValTreeNode> children) {
        // The caller's list is not kept: each element is re-added through addChild, so every
        // child's parent is set to this node. Passing null leaves an empty list.
        this.children = new ArrayList<>(children == null ? 4 : children.size());
        if (children != null) {
            children.forEach(this::addChild);
        }
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public boolean isSkipVal() {
        return skipVal;
    }

    public void setSkipVal(boolean skipVal) {
        this.skipVal = skipVal;
    }

    public boolean isRemark() {
        return remark;
    }

    public void setRemark(boolean remark) {
        this.remark = remark;
    }

    public int getDimLevel() {
        return dimLevel;
    }

    public void setDimLevel(int dimLevel) {
        this.dimLevel = dimLevel;
    }

    /**
     * The getters that only delegate to calcVal are kept out of JSON, so those values are stored
     * once, inside calcVal, and not repeated on the node.
     */
    @JSONField(serialize = false)
    public int getRow() {
        return calcVal.getRow();
    }

    @JSONField(serialize = false)
    public int getCol() {
        return calcVal.getCol();
    }

    @JSONField(serialize = false)
    public int getRowSpan() {
        return calcVal.getRowSpan();
    }

    /**
     * 跨行后的末行号
     */
    @JSONField(serialize = false)
    public int getRowEnd() {
        // A span below 1 counts as 1: row 3 with span 2 ends at 4, and row 3 with span 0 ends at
        // 3.
        return calcVal.getRow() + Math.max(calcVal.getRowSpan(), 1) - 1;
    }

    @JSONField(serialize = false)
    public int getColSpan() {
        return calcVal.getColSpan();
    }

    @JSONField(serialize = false)
    public Long getDimensionId() {
        return calcVal.getDimensionId();
    }

    public void setDimensionId(Long dimensionId) {
        calcVal.setDimensionId(dimensionId);
    }

    @JSONField(serialize = false)
    public Object getValue() {
        return calcVal.getValue();
    }

    public void setValue(Object value) {
        calcVal.setValue(value);
    }

    @JSONField(serialize = false)
    public String getDisplayVal() {
        return calcVal.getDisplayVal();
    }

    public void setDisplayVal(String displayVal) {
        calcVal.setDisplayVal(displayVal);
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        calcVal.setDisplayType(displayType);
    }

    @JSONField(serialize = false)
    public boolean isSummary() {
        return calcVal.isSummary();
    }

    public void setSummary(boolean summary) {
        calcVal.setSummary(summary);
    }

    @JSONField(serialize = false)
    public boolean isTotalSummary() {
        return calcVal.isTotalSummary();
    }

    public void setTotalSummary(boolean totalSummary) {
        calcVal.setTotalSummary(totalSummary);
    }

    @JSONField(serialize = false)
    public boolean isTotalSummaryOfLittleSummary() {
        return calcVal.isTotalSummaryOfLittleSummary();
    }

    @Override
    public String toString() {
        return "TreeNode{" + calcVal.getDisplayVal() + ", dim=" + calcVal.getDimensionId() + ", val=" + calcVal.getValue() + "}";
    }
}
