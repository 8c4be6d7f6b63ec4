/*
 * Directed edge of a formula dependency graph, pointing at the node depended on. Its length is
 * that node's weight plus one. Edges to the same node value are equal, so a node keeps only one.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.Objects;

/**
 * DAG有向边：指向目标节点，长度为目标节点深度+1；同一节点指向同一目标值的边只保留一条
 * @param <T>
 */
public class DAGEdge<T> implements Serializable {

    private DAGNode<T> destNode;

    private int len;

    public DAGEdge() {
    }

    public DAGEdge(DAGNode<T> destNode) {
        this.destNode = destNode;
    }

    public DAGNode<T> getDestNode() {
        return destNode;
    }

    public void setDestNode(DAGNode<T> destNode) {
        this.destNode = destNode;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    private Object destVal() {
        return destNode == null ? null : destNode.getVal();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DAGEdge)) return false;
        return Objects.equals(destVal(), ((DAGEdge<?>) o).destVal());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(destVal());
    }
}
