/*
 * A node of a DimensionIndexTree (the "Z tree"). Each level of the tree is one dimension; a node
 * stands for one member of its level's dimension under its parent's path, so a leaf (a node at
 * the last level) stands for one full coordinate and holds the data at it. A virtual node was made
 * for a coordinate that was looked up but had no data. The reference nodes of a leaf are the
 * leaves that add up into it (its coordinate with a child member in the summary dimension).
 * Nodes compare by identity.
 */
package kd.tmc.fpm.business.domain.model.index.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class TreeNode {

    private final Long dimensionId;

    private final Object memberId;

    private final TreeNode parent;

    /**
     * Depth in the tree: 0 for the root, 1 for the first dimension's nodes.
     */
    private final int level;

    private final Map<Object, TreeNode> children = new LinkedHashMap<>(4);

    private final List<Object> dataList = new ArrayList<>(2);

    private final Set<TreeNode> refNodes = new LinkedHashSet<>(4);

    private boolean virtual;

    private DimensionInfoBean dimInfoBean;

    public TreeNode(Long dimensionId, Object memberId, TreeNode parent, boolean virtual) {
        this.dimensionId = dimensionId;
        this.memberId = memberId;
        this.parent = parent;
        this.level = parent == null ? 0 : parent.level + 1;
        this.virtual = virtual;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Object getMemberId() {
        return memberId;
    }

    public TreeNode getParent() {
        return parent;
    }

    public int getLevel() {
        return level;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public TreeNode getChild(Object memberKey) {
        return children.get(memberKey);
    }

    public Collection<TreeNode> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /**
     * Adds the child under the member key, unless one is there already; returns the child kept.
     */
    public TreeNode addChild(Object memberKey, TreeNode child) {
        TreeNode old = children.putIfAbsent(memberKey, child);
        return old == null ? child : old;
    }

    /**
     * The live list of the data at this node.
     */
    public List<Object> getDataList() {
        return dataList;
    }

    /**
     * Adds the data; a node that gets data is no longer virtual.
     */
    public void addData(Object data) {
        if (data != null) {
            dataList.add(data);
            virtual = false;
        }
    }

    public void clearData() {
        dataList.clear();
    }

    public Set<TreeNode> getRefNodes() {
        return refNodes;
    }

    public void addRefNode(TreeNode refNode) {
        if (refNode != null && refNode != this) {
            refNodes.add(refNode);
        }
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    /**
     * The highest virtual node on the path from the root to this node, when this node is virtual
     * and all nodes between them are too; null for a node that is not virtual.
     */
    public TreeNode getTopVNode() {
        if (!virtual) {
            return null;
        }
        TreeNode top = this;
        while (top.parent != null && !top.parent.isRoot() && top.parent.virtual) {
            top = top.parent;
        }
        return top;
    }

    /**
     * The coordinate of this node: the dimensions and members on the path from the root, in tree
     * order.
     */
    public DimensionInfoBean getDimInfoBean() {
        if (dimInfoBean == null) {
            LinkedList<TreeNode> path = new LinkedList<>();
            for (TreeNode node = this; node != null && !node.isRoot(); node = node.parent) {
                path.addFirst(node);
            }
            DimensionInfoBean bean = new DimensionInfoBean();
            for (TreeNode node : path) {
                bean.addDimensionInfo(node.dimensionId, node.memberId);
            }
            dimInfoBean = bean;
        }
        return dimInfoBean.copy();
    }

    /**
     * This node, if it is a leaf, or every leaf below it, in tree order.
     */
    public List<TreeNode> getLeafList() {
        List<TreeNode> leaves = new ArrayList<>(8);
        LinkedList<TreeNode> stack = new LinkedList<>();
        stack.push(this);
        while (!stack.isEmpty()) {
            TreeNode node = stack.pop();
            if (node.isLeaf()) {
                if (!node.isRoot()) {
                    leaves.add(node);
                }
                continue;
            }
            List<TreeNode> kids = new ArrayList<>(node.children.values());
            for (int i = kids.size() - 1; i >= 0; i--) {
                stack.push(kids.get(i));
            }
        }
        return leaves;
    }

    @Override
    public String toString() {
        return "TreeNode{dimensionId=" + dimensionId + ", memberId=" + memberId + ", level=" + level
                + ", virtual=" + virtual + ", data=" + dataList.size() + "}";
    }
}
