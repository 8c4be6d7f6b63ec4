/*
 * One org node of a summary configuration tree: the org member, its parent and level, whether it is
 * a summary-audit node, and its child nodes. getAllChildren lists every node below it, depth first
 * in pre-order.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * 汇总方案中的一个组织节点：上级、层级、是否汇总审核节点及下级节点
 */
public class SumPlanParamConfigInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long orgMemberId;
    private Long parentId;
    private int level;
    private boolean sumAuditNode;
    /**
     * Starts as an empty list. It may be set to null, and traversal treats a null list as a leaf.
     */
    private List<SumPlanParamConfigInfo> children = new ArrayList<>(4);

    /**
     * 全部下级节点（深度优先，先序）
     */
    public List<SumPlanParamConfigInfo> getAllChildren() {
        // Collects the nodes below this one and leaves this node itself out. It uses an explicit
        // stack instead of recursion, so tree depth is not limited by the call stack.
        List<SumPlanParamConfigInfo> result = new ArrayList<>(16);
        Deque<SumPlanParamConfigInfo> stack = new ArrayDeque<>(16);
        // The root's children are pushed in reverse, so the first child is popped first. For root
        // [A, B] where A has [A1], the pops run A, A1, B, which is pre-order.
        pushChildren(stack, this);
        while (!stack.isEmpty()) {
            SumPlanParamConfigInfo cur = stack.pop();
            result.add(cur);
            // A popped node's children are pushed on top of its remaining siblings, so a whole
            // subtree is emitted before the next sibling.
            pushChildren(stack, cur);
        }
        return result;
    }

    private static void pushChildren(Deque<SumPlanParamConfigInfo> stack, SumPlanParamConfigInfo node) {
        if (node.children == null) {
            return;
        }
        // Walking from the end makes the first child the top of the stack, and the stack pops top
        // first, which keeps the order among siblings.
        for (int i = node.children.size() - 1; i >= 0; i--) {
            stack.push(node.children.get(i));
        }
    }

    @Override
    public String toString() {
        // Prints the node's own fields only. Children and id are left out, so a node's text does
        // not grow with its subtree.
        return "SumPlanParamConfigInfo{orgMemberId=" + orgMemberId + ", parentId=" + parentId + ", level=" + level
                + ", sumAuditNode=" + sumAuditNode + "}";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgMemberId() {
        return orgMemberId;
    }

    public void setOrgMemberId(Long orgMemberId) {
        this.orgMemberId = orgMemberId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isSumAuditNode() {
        return sumAuditNode;
    }

    public void setSumAuditNode(boolean sumAuditNode) {
        this.sumAuditNode = sumAuditNode;
    }

    public List<SumPlanParamConfigInfo> getChildren() {
        return children;
    }

    public void setChildren(List<SumPlanParamConfigInfo> children) {
        this.children = children;
    }
}

