/*
 * Virtual node of a row or column tree: inserted for a while to line up levels, it carries no
 * member and is removed once rows and columns are laid out, its children moving up to its parent.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

/**
 * 虚拟节点：临时插入树中以对齐层级，计算完行列信息后移除，其下级上移到其上级
 */
public class ReportCalcVirtualTreeNode extends ReportCalcValTreeNode {

    public ReportCalcVirtualTreeNode() {
        setSkipVal(true);
    }

    @Override
    public boolean isVirtual() {
        return true;
    }
}
