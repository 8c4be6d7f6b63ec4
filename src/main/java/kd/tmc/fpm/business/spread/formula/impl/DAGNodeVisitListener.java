package kd.tmc.fpm.business.spread.formula.impl;

/**
 * DAG节点被访问时的回调
 * @param <T>
 */
@FunctionalInterface
public interface DAGNodeVisitListener<T> {

    void visit(DAGNode<T> node);
}
