/*
 * Callback of a walk over a formula dependency graph, called for each node visited in the walk's
 * order; the listeners calculate the node's formula or collect the node.
 */
package kd.tmc.fpm.business.spread.formula.impl;

/**
 * DAG节点被访问时的回调
 * @param <T>
 */
@FunctionalInterface
public interface DAGNodeVisitListener<T> {

    void visit(DAGNode<T> node);
}
