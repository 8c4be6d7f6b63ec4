/*
 * Finds, for two organization nodes, their nearest common ancestor that is flagged as a summary
 * audit node, over a forest built from summary config entries. Construction first normalizes
 * parents, so that a missing or unknown parent makes a node a root. It then computes each node's
 * depth and root, marking cycles, and builds a binary-lifting table of 2^k-th ancestors. findLCA
 * checks that both nodes are known, acyclic and share a root, gets the plain common ancestor from
 * findLCACandidate, then climbs to an audit node with findNearestValidAncestor. All maps are
 * filled once in the constructor and only read afterwards.
 */
package kd.tmc.fpm.business.service.innertrade.datasource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;

/**
 * 汇总配置LCA算法提供类
 */
public class SummaryConfigMultiTreeLCAProvider {

    /**
     * Config entries keyed by org member id, iterated in ascending level order; buildUpTable
     * relies on this order.
     */
    private Map<Long, SumPlanParamConfigInfo> allNodesMap;
    /**
     * Maps a node to its parent id. Null marks a root, including nodes whose parent is not among
     * the entries.
     */
    private Map<Long, Long> parentMap;
    /**
     * Steps from the node's root, where the root itself is 0, or -1 for nodes on a cycle or on a
     * walk that ran into one.
     */
    private Map<Long, Integer> depthMap;
    /**
     * Root id of each node's tree, or null for cycle-marked nodes.
     */
    private Map<Long, Long> rootMap;
    /**
     * Entry k is the node's 2^k-th ancestor or null; each list ends once two nulls appear in a
     * row.
     */
    private Map<Long, List<Long>> upTable;

    /**
     * 有汇总策略的构造方法
     *
     * @param sumPlanParamConfig 汇总策略
     */
    public SummaryConfigMultiTreeLCAProvider(SumPlanParamConfig sumPlanParamConfig) {
        buildForest(sumPlanParamConfig.getConfigInfoList());
    }

    /**
     * 无汇总策略的构造方法,这里需要模拟一个一样的策略
     *
     * @param orgDim 组织维度
     */
    public SummaryConfigMultiTreeLCAProvider(Dimension orgDim) {
        // Without a strategy, every org member becomes an entry with its own parent and level.
        // Each entry is marked as an audit node, so findLCA returns the plain common ancestor.
        List<OrgMember> allOrgMemberList = orgDim.getAllDimMemberList(OrgMember.class);
        List<SumPlanParamConfigInfo> sumPlanParamConfigInfoList = new ArrayList<>(allOrgMemberList.size());
        for (OrgMember orgMember : allOrgMemberList) {
            SumPlanParamConfigInfo sumPlanParamConfigInfo = new SumPlanParamConfigInfo();
            sumPlanParamConfigInfo.setOrgMemberId(orgMember.getId());
            sumPlanParamConfigInfo.setParentId(orgMember.getParentId());
            sumPlanParamConfigInfo.setLevel(orgMember.getLevel());
            sumPlanParamConfigInfo.setSumAuditNode(true);
            sumPlanParamConfigInfoList.add(sumPlanParamConfigInfo);
        }
        buildForest(sumPlanParamConfigInfoList);
    }

    // 核心步骤：数据加载与多树识别
    private void buildForest(List<SumPlanParamConfigInfo> allNodes) {
        // 0. 预处理：将所有节点存入 Map 方便查找，并按 Level 排序
        allNodesMap = allNodes.stream()
                .filter(info -> EmptyUtil.isNoEmpty(info.getOrgMemberId()))
                .sorted(Comparator.comparing(SumPlanParamConfigInfo::getLevel)) //排序
                .collect(Collectors.toMap(
                        SumPlanParamConfigInfo::getOrgMemberId,
                        Function.identity(),
                        (a, b) -> a,
                        LinkedHashMap::new));
        // Entries without an org member id are dropped. Sorting by level before the LinkedHashMap
        // collect keeps the lowest-level entry for a duplicated id and fixes the iteration order
        // used below.
        parentMap = new HashMap<>(allNodes.size() / 2);
        for (SumPlanParamConfigInfo node : allNodesMap.values()) {
            Long nodeId = node.getOrgMemberId();
            Long pId = node.getParentId();
            if (EmptyUtil.isEmpty(pId)) {
                // 根节点
                parentMap.put(nodeId, null);
                continue;
            }
            // A parent outside the entry set is cut, so that node becomes the root of its own
            // tree.
            parentMap.put(nodeId, allNodesMap.containsKey(pId) ? pId : null);
        }

        // 初始化数据容器
        depthMap = new HashMap<>(16);
        rootMap = new HashMap<>(8);

        // 1. 遍历所有节点，标记深度和根节点 (自动处理 Cycle 和 Forest 识别)
        for (Long nodeId : allNodesMap.keySet()) {
            // Every node is visited, so each one ends up with a depth and a root even if no
            // earlier walk passed through it.
            computeDepthAndRoot(nodeId);
        }

        // 2. 构建倍增表 (Binary Lifting) - 支持 O(logN) 的 LCA 查找
        upTable = new HashMap<>(8);
        buildUpTable();
    }

    /**
     * 自底向上计算节点深度和根节点
     * 同时完成环检测和多树划分
     *
     * @param nodeId  节点ID
     */
    private void computeDepthAndRoot(Long nodeId) {
        // The walk follows parents from the node, collecting a path, until it reaches a root, a
        // node already computed, or a node already on the path.
        if (depthMap.containsKey(nodeId)) {
            return;
        }

        List<Long> path = new ArrayList<>(10);
        Long current = nodeId;

        while (true) {
            if (EmptyUtil.isEmpty(current)) {
                // 到达游离点(无父亲)
                break;
            }
            // 检测环路：如果当前节点已经在路径中
            if (path.contains(current)) {
                // 发现环，整条路径无效
                for (Long id : path) {
                    // Every node on the walk, including those below the cycle, is marked -1 with
                    // no root, which makes findLCA reject it.
                    depthMap.put(id, -1);
                    rootMap.put(id, null);
                }
                return;
            }
            // 检查是否已经计算过 (Memoization)
            if (depthMap.containsKey(current)) {
                // Memo hit: current is not on the path, so each path node lies a known number of
                // steps above it.
                int baseDepth = depthMap.get(current);
                Long baseRoot = rootMap.get(current);

                // 逆序回填深度，确保深度连续 (防止孤立点导致的深度断层)
                for (int i = path.size() - 1; i >= 0; i--) {
                    Long id = path.get(i);
                    // 深度 = current的深度 + 从i到current的步数
                    // path.size() - i 是从i到current的步数(包含i本身)
                    int depth = baseDepth < 0 ? -1 : baseDepth + (path.size() - i);

                    // For example, with path [a, b] and current at depth 2, b gets 2+1=3 and a
                    // gets 2+2=4, both taking current's root.
                    depthMap.put(id, depth);
                    rootMap.put(id, baseRoot);
                }
                return;
            }

            // 继续向上
            path.add(current);
            current = parentMap.get(current);
        }

        // 到达游离点，回填
        // 游离点深度为0，向上递归深度加1
        // 路径最后一点就是根
        int depth = path.size() - 1;
        // The last path node had a null parent, so it is the root at depth 0 and the first node is
        // path.size()-1 deep. For example, path [c, b, a] gives c 2, b 1 and a 0, all with root a.
        Long root = path.get(path.size() - 1);

        for (int i = 0; i < path.size(); i++) {
            Long id = path.get(i);
            depthMap.put(id, depth - i);
            rootMap.put(id, root);
        }
    }

    /**
     * Entry k of a node is entry k-1 of its 2^(k-1)-th ancestor, so that ancestor's list must
     * already exist. The level-ordered iteration provides this when parents have lower levels than
     * their children; a missing list yields null.
     */
    private void buildUpTable() {
        // 预处理父表
        for (Long nodeId : allNodesMap.keySet()) {
            List<Long> up = new ArrayList<>(10);
            up.add(parentMap.get(nodeId)); // k=0 即父节点

            // log2(N) 预估容量，这里简单动态扩容
            int k = 1;
            // The condition never fails because up grows by one each round, so the loop ends only
            // at the break after two null entries in a row. For a chain r, a, b: r gets [null,
            // null], a gets [r, null, null] and b gets [a, r, null, null].
            while (k - 1 < up.size()) {
                Long prevAncestor = up.get(k - 1);

                if (EmptyUtil.isEmpty(prevAncestor)) {
                    up.add(null); // 越界
                } else {
                    // 根据上一步的锚点，直接跳向这一步的锚点
                    List<Long> prevUp = upTable.get(prevAncestor);
                    // 如果锚点节点没有第k-1个祖先（即锚点本身离根很近），同步跳跃也会越界
                    Long kAncestor = (EmptyUtil.isNoEmpty(prevUp) && (k - 1) < prevUp.size())
                        ? prevUp.get(k - 1) : null;
                    up.add(kAncestor);
                }
                // 如果该层不存在，且上一层也不存在，则停止该节点的构建
                if (EmptyUtil.isEmpty(up.get(k)) && EmptyUtil.isEmpty(up.get(k - 1))) {
                    // 为了优化，如果发现当前层和上一层都null了，后面的通常也都是null
                    break;
                }
                k++;
            }
            upTable.put(nodeId, up);
        }
    }

    /**
     * 内部方法：查找数学 LCA
     * @return 理论上的最近公共祖先（可能为 null）
     */
    private Long findLCACandidate(Long uId, Long vId) {
        // 确保 u 是更深或等深的那个，方便后续跳跃
        if (depthMap.get(uId) < depthMap.get(vId)) {
            Long temp = uId;
            uId = vId;
            vId = temp;
        }

        // 1. 将深的那个跳到与浅的那个同一层
        int depthDiff = depthMap.get(uId) - depthMap.get(vId);
        while (depthDiff > 0) {
            // k is the highest set bit of depthDiff, so the gap closes in power-of-two jumps, e.g.
            // a gap of 5 jumps 4 and then 1.
            int k = 31 - Integer.numberOfLeadingZeros(depthDiff);

            // 如果这一步跳跃会越界(解决数据不平衡可能造成的非平衡深度的问题)
            if (k >= upTable.get(uId).size()) {
                break;
            }
            uId = upTable.get(uId).get(k);
            depthDiff -= (1 << k);
        }

        // Equal nodes after lifting mean the shallower node is an ancestor of the deeper one.
        if (uId.equals(vId)) return uId;
        // 2. 双指针同步向上跳跃
        // 限制 k 的范围，防止同步跳跃时读取 null 导致的数组越界
        int maxK = Math.min(upTable.get(uId).size(), upTable.get(vId).size()) - 1;
        // The loop jumps from the largest shared power down and moves both nodes only when their
        // 2^k-th ancestors are non-null and differ. Afterwards both sit just below the common
        // ancestor, which is the parent returned below.
        for (int k = maxK; k >= 0; k--) {
            Long uAncestor = upTable.get(uId).get(k);
            Long vAncestor = upTable.get(vId).get(k);

            // 如果虽然是同层，但第 k 层都已经是 null了，说明跳太远了，跳过
            // 或者 uAncestor != vAncestor，才更新指针
            if (EmptyUtil.isNoEmpty(uAncestor) && !uAncestor.equals(vAncestor)) {
                uId = uAncestor;
                vId = vAncestor;
            }
        }

        // This is null when both nodes are roots with no common parent.
        return upTable.get(uId).get(0);
    }

    /**
     * 内部方法：向上寻找有内部审核关系的节点
     */
    private Long findNearestValidAncestor(Long candidateId) {
        // The climb goes up from the candidate until it finds a node flagged as a summary audit
        // node. It returns null once no ancestor is left or when a node is not among the entries.
        Long current = candidateId;
        while (EmptyUtil.isNoEmpty(current)) {
            SumPlanParamConfigInfo node = allNodesMap.get(current);
            if (node == null) {
                //不应该走到这里,但是以防万一走到了，则也直接返回null即可
                return null;
            }
            // 判断是否存在内部审核关系
            if (node.isSumAuditNode()) {
                return current;
            }
            // 利用倍增表向上跳：取倍增表中最近的非空祖先继续查找
            List<Long> up = upTable.get(current);
            boolean jumped = false;
            for (int k = 0; k < up.size(); k++) {
                Long ancestor = up.get(k);
                // 只跳到非空且不是自身的节点
                if (EmptyUtil.isNoEmpty(ancestor) && !ancestor.equals(current)) {
                    current = ancestor;
                    jumped = true;
                    break;
                }
            }
            // An empty list, or one with no non-null entry, means current is a root.
            if (!jumped) {
                current = null; //没有跳成功，说明已经到根了
            }
        }
        return null;
    }

    /**
     * 对外提供的 LCA 查询接口
     *
     * @return 有效的最近审核公共祖先ID，如果无解返回 null
     */
    public Long findLCA(Long uId, Long vId) {
        // 0. 校验
        if (!allNodesMap.containsKey(uId) || !allNodesMap.containsKey(vId)) {
            // Ids not among the entries have no depth or root, so they are rejected before any map
            // lookup.
            return null;
        }
        // 有环 ,无解
        if (depthMap.get(uId) == -1 || depthMap.get(vId) == -1) {
            // Cycle-marked nodes have no usable ancestor chain.
            return null;
        }

        // 校验点 1：数据结构上必须在同一棵树！
        Long rootU = rootMap.get(uId);
        Long rootV = rootMap.get(vId);
        // Different roots mean separate trees, which share no ancestor.
        if (!Objects.equals(rootU, rootV)) {
            return null;
        }

        // 1. 计算数学上的 LCA 候选者
        Long lcaCandidate = findLCACandidate(uId, vId);

        //校验点 2：没有公共祖先候选者
        if (lcaCandidate == null) {
            return null;
        }

        // 3. 在候选者及其内部祖先中寻找第一个有审核可用的节点
        return findNearestValidAncestor(lcaCandidate);
    }
}
