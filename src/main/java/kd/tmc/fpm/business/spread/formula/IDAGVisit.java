/*
 * Declares traversal of a DAGNode graph whose visited nodes reach listeners added through
 * addNodeVisitListener. A visit can run depth-first from one node, in list order from a start
 * node, over all nodes, or over all nodes in parallel by row.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;

public interface IDAGVisit<T> {

    void addNodeVisitListener(DAGNodeVisitListener<T> nodeVisitListener);

    /**
     * @param startNode
     * @param isFirstVisit  是否是首次深度遍历节点
     */
    void visitNode(DAGNode<T> startNode, boolean isFirstVisit);

    /**
     * 按照list顺序visit节点
     * @param startNode
     */
    void orderVisitNode(DAGNode<T> startNode);

    /**
     * 按照list顺序visit节点
     * @param startNode
     * @param ignoreCurrentNode 忽略当前节点, 即当前节点只将依赖他的节点visit, 不visit自身
     */
    void orderVisitNode(DAGNode<T> startNode, boolean ignoreCurrentNode);

    void visitAllNodes(boolean isFirstVisit);

    void visitAllNodesByRowParallel(boolean isFirstVisit);

    DAGNode<T> get(T val);

    default void destroy() {

    }

}
