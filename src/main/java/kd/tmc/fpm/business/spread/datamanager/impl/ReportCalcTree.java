/*
 * Row tree or column tree of a report sheet: an empty root whose leaves, in order, stand for the
 * rows or columns. It gives the dimension members on the path of the leaf at a row or column.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 行树或列树：根节点为空节点，叶子节点按顺序对应表格的行或列
 */
public class ReportCalcTree implements Serializable {

    private ReportCalcValTreeNode root;

    private transient List<ReportCalcValTreeNode> leafList;

    public ReportCalcTree() {
    }

    public ReportCalcTree(ReportCalcValTreeNode root) {
        this.root = root;
    }

    public ReportCalcValTreeNode getRoot() {
        return root;
    }

    public void setRoot(ReportCalcValTreeNode root) {
        this.root = root;
        this.leafList = null;
    }

    @JSONField(serialize = false)
    public List<ReportCalcValTreeNode> getLeafList() {
        if (leafList == null) {
            leafList = root.getLeafList();
        }
        return leafList;
    }

    /**
     * 取位置（行号或列号）对应叶子节点到根节点路径上的维度成员，叶子在前；
     * 维度标题、占位、备注及小计节点不带成员
     */
    public DimensionInfoBean getDimInfoByLocation(int location, int offset) {
        DimensionInfoBean bean = new DimensionInfoBean();
        List<ReportCalcValTreeNode> leaves = getLeafList();
        int idx = location - offset;
        if (idx < 0 || idx >= leaves.size()) {
            return bean;
        }
        for (ReportCalcValTreeNode node = leaves.get(idx); node != null && node != root; node = node.getParent()) {
            if (node.isSkipVal() || node.isRemark() || node.isSummary() || node.isVirtual()
                    || Objects.isNull(node.getDimensionId()) || Objects.isNull(node.getValue())) {
                continue;
            }
            bean.addDimensionInfo(node.getDimensionId(), node.getValue());
        }
        return bean;
    }
}
