/*
 * Starts a traversal of a directed acyclic graph from a list of changed values. Each value is
 * wrapped in a new DAGNode, registered with the IDAGManager, then handed to the IDAGVisit as a
 * start node, either one after another or on a parallel stream.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;

/**
 * @Description 有向图辅助类
 */
public class FormulaManagerHelper {

    /**
     * @description 有向无环图遍历，从初始节点开始图的遍历
     * @param ignoreCurrentNode 是否忽略当前节点
     **/
    public static <T>void doOrderVisitNode(IDAGManager<T> dagManager, IDAGVisit<T> dagVisit, List<T> updateValList, boolean ignoreCurrentNode) {
        // Start nodes are visited one after another: walks that share a successor (a summary two
        // levels up) would otherwise read and write it at the same time and lose an update.
        orderVisitNode(dagManager, dagVisit, updateValList, ignoreCurrentNode);
    }

    public static <T> void orderVisitNode(IDAGManager<T> dagManager, IDAGVisit<T> dagVisit, List<T> updateValList, boolean ignoreCurrentNode) {
        List<DAGNode> dagNodes = getDagNodes(dagManager, updateValList);
        dagNodes.forEach(changeNode -> dagVisit.orderVisitNode(changeNode, ignoreCurrentNode));
    }

    public static <T> void paralOrderVisitNode(IDAGManager<T> dagManager, IDAGVisit<T> dagVisit, List<T> updateValList, boolean ignoreCurrentNode) {
        List<DAGNode> dagNodes = getDagNodes(dagManager, updateValList);
        dagNodes.parallelStream().forEach(changeNode -> dagVisit.orderVisitNode(changeNode, ignoreCurrentNode));
    }

    private static <T>List<DAGNode> getDagNodes(IDAGManager<T> dagManager, List<T> updateValList) {
        // All nodes are registered before any visit begins, so every start node is already in the
        // manager when traversal starts.
        List<DAGNode> dagNodes = new ArrayList<>(updateValList.size());
        DAGNode<T> dagNode;
        for (T updateVal : updateValList) {
            dagNode = new DAGNode<T>(updateVal);
            dagManager.put(dagNode);
            dagNodes.add(dagNode);
        }
        return dagNodes;
    }
}
