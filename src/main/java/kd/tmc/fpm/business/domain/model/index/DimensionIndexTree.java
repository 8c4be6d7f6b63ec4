/*
 * The dimension index tree ("Z tree") of a report. Its levels are the given dimensions in order;
 * the path of member ids from the root to a leaf is one coordinate, and the leaf holds the data
 * (report rows) at that coordinate. A coordinate is looked up by dimension id, so its order does
 * not matter and dimensions the tree does not have are ignored; a coordinate that lacks one of the
 * tree's dimensions finds nothing.
 *
 * Looking up several coordinates at once makes virtual nodes for the missing ones, remembered as
 * the top virtual nodes. Summary references link a leaf to the leaves that add up into it: those
 * whose coordinate differs only in the summary dimension, with a direct child of the leaf's member
 * there (a quarter's leaf refers to its months' leaves).
 */
package kd.tmc.fpm.business.domain.model.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class DimensionIndexTree {

    private final List<Long> dimensionIdList;

    private final TreeNode root;

    /**
     * The dimension whose member tree summary references follow; null builds none.
     */
    private Dimension summaryDimension;

    private Set<TreeNode> topVirtualNodes;

    public DimensionIndexTree(List<Long> dimensionIdList) {
        this.dimensionIdList = new ArrayList<>(dimensionIdList);
        this.root = new TreeNode(null, null, null, false);
    }

    public List<Long> getDimensionIdList() {
        return new ArrayList<>(dimensionIdList);
    }

    public TreeNode getRoot() {
        return root;
    }

    public Dimension getSummaryDimension() {
        return summaryDimension;
    }

    public void setSummaryDimension(Dimension summaryDimension) {
        this.summaryDimension = summaryDimension;
    }

    public Set<TreeNode> getTopVirtualNodes() {
        return topVirtualNodes;
    }

    public void setTopVirtualNodes(Set<TreeNode> topVirtualNodes) {
        this.topVirtualNodes = topVirtualNodes;
    }

    /**
     * Puts the data on the leaf of the coordinate, making the path when it is missing (the nodes
     * made are real ones). Returns the leaf, or null when the coordinate lacks a tree dimension.
     */
    public TreeNode addData(DimensionInfoBean dimensionInfo, Object data) {
        TreeNode leaf = locate(dimensionInfo, true, false);
        if (leaf != null) {
            leaf.addData(data);
        }
        return leaf;
    }

    /**
     * The leaf of the coordinate, or null.
     */
    public TreeNode find(DimensionInfoBean dimensionInfo) {
        return locate(dimensionInfo, false, false);
    }

    /**
     * The leaf of each coordinate, in the given order. A missing leaf is made as a virtual node
     * (with any missing nodes above it), and the highest node made on its path is added to the
     * top virtual nodes. Coordinates lacking a tree dimension are left out.
     */
    public Map<DimensionInfoBean, TreeNode> find(Collection<DimensionInfoBean> dimensionInfos) {
        Map<DimensionInfoBean, TreeNode> result = new LinkedHashMap<>(dimensionInfos.size());
        for (DimensionInfoBean dimensionInfo : dimensionInfos) {
            TreeNode leaf = locate(dimensionInfo, true, true);
            if (leaf != null) {
                result.put(dimensionInfo, leaf);
            }
        }
        return result;
    }

    /**
     * Every leaf, in tree order.
     */
    public List<TreeNode> getLeafList() {
        List<TreeNode> leaves = new ArrayList<>(16);
        for (TreeNode leaf : root.getLeafList()) {
            if (leaf.getLevel() == dimensionIdList.size()) {
                leaves.add(leaf);
            }
        }
        return leaves;
    }

    /**
     * Removes the data from the leaves of the coordinates; the data objects themselves stay as
     * they are.
     */
    public void clearTreeNodeData(Collection<DimensionInfoBean> dimensionInfos) {
        for (DimensionInfoBean dimensionInfo : dimensionInfos) {
            TreeNode leaf = find(dimensionInfo);
            if (leaf != null) {
                leaf.clearData();
            }
        }
    }

    /**
     * Builds the summary references of every leaf below the given nodes (of every leaf when the
     * set is null). Nothing is built without a summary dimension among the tree's dimensions.
     */
    public void doBuildSumReference(Set<TreeNode> nodes) {
        if (summaryDimension == null || !dimensionIdList.contains(summaryDimension.getId())) {
            return;
        }
        Long sumDimId = summaryDimension.getId();
        Map<Object, DimMember> memberMap = new HashMap<>(64);
        for (DimMember member : summaryDimension.getAllDimMemberList()) {
            memberMap.putIfAbsent(member.getId(), member);
        }
        Set<TreeNode> leaves = new LinkedHashSet<>();
        if (nodes == null) {
            leaves.addAll(getLeafList());
        } else {
            for (TreeNode node : nodes) {
                for (TreeNode leaf : node.getLeafList()) {
                    if (leaf.getLevel() == dimensionIdList.size()) {
                        leaves.add(leaf);
                    }
                }
            }
        }
        for (TreeNode leaf : leaves) {
            DimensionInfoBean key = leaf.getDimInfoBean();
            DimMember member = memberMap.get(normalize(key.getMemberByDimensionId(sumDimId)));
            if (member == null) {
                continue;
            }
            for (DimMember child : member.getChildren()) {
                key.replaceValueIfContains(sumDimId, child.getId());
                leaf.addRefNode(find(key));
            }
        }
    }

    private TreeNode locate(DimensionInfoBean dimensionInfo, boolean create, boolean asVirtual) {
        if (dimensionInfo == null) {
            return null;
        }
        Map<Long, Object> memberByDim = new HashMap<>(dimensionIdList.size() * 2);
        List<Long> dimIds = dimensionInfo.getDimensionIdList();
        List<Object> memberIds = dimensionInfo.getMemberIdList();
        for (int i = 0; i < dimIds.size() && i < memberIds.size(); i++) {
            if (!memberByDim.containsKey(dimIds.get(i))) {
                memberByDim.put(dimIds.get(i), memberIds.get(i));
            }
        }
        TreeNode node = root;
        TreeNode topMade = null;
        for (Long dimId : dimensionIdList) {
            if (!memberByDim.containsKey(dimId)) {
                return null;
            }
            Object member = memberByDim.get(dimId);
            Object memberKey = normalize(member);
            TreeNode child = node.getChild(memberKey);
            if (child == null) {
                if (!create) {
                    return null;
                }
                child = node.addChild(memberKey, new TreeNode(dimId, memberKey, node, asVirtual));
                if (topMade == null) {
                    topMade = child;
                }
            } else if (create && !asVirtual) {
                child.setVirtual(false);
            }
            node = child;
        }
        if (asVirtual && topMade != null) {
            if (topVirtualNodes == null) {
                topVirtualNodes = new LinkedHashSet<>();
            }
            topVirtualNodes.add(topMade);
        }
        return node;
    }

    /**
     * Member ids compare as longs whatever number type they come in.
     */
    private static Object normalize(Object member) {
        return member instanceof Number ? (Object) ((Number) member).longValue() : member;
    }
}
