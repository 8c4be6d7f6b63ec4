/*
 * Node of a formula dependency graph: its value (such as a cell position), its outgoing edges to
 * the nodes it depends on, its weight (the sum of the edge lengths) and the formula it is the left
 * value of.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.Formula;

/**
 * DAG节点：值、出边（指向所依赖的节点）、权重（出边长度之和）及节点公式
 * @param <T>
 */
public class DAGNode<T> implements Serializable {

    private T val;

    private Set<DAGEdge<T>> edges = new LinkedHashSet<>(4);

    /**
     * 节点深度，由DAGManager计算
     */
    private int weight;

    /**
     * 以该节点为左值的公式
     */
    private Formula formula;

    public DAGNode() {
    }

    public DAGNode(T val) {
        this.val = val;
    }

    public synchronized void addEdge(DAGEdge<T> edge) {
        edges.add(edge);
    }

    public T getVal() {
        return val;
    }

    public void setVal(T val) {
        this.val = val;
    }

    public Set<DAGEdge<T>> getEdges() {
        return edges;
    }

    public void setEdges(Set<DAGEdge<T>> edges) {
        this.edges = edges == null ? new LinkedHashSet<>(4) : edges;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }

    @Override
    public String toString() {
        return "DAGNode{val=" + val + ", weight=" + weight + ", edges=" + edges.size() + "}";
    }
}
