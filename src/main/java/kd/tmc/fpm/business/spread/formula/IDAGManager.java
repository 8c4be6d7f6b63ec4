/*
 * Declares storage for a graph of DAGNode vertices keyed by value, with per-row lookup, a revert
 * map, a head set and an ordered list; rebuild works from head nodes and destroy defaults to doing
 * nothing.
 */
package kd.tmc.fpm.business.spread.formula;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.impl.DAGNode;

public interface IDAGManager<T> {

    void put(DAGNode<T> dagNode);

    DAGNode<T> get(T val);

    DAGNode<T> get(Integer row, T val);

    boolean exist(T val);

    Set<DAGNode<T>> getHeadSet();

    Map<T, DAGNode<T>> getVertexMap();

    Map<Integer, Map<T, DAGNode<T>>> getRowVertexMap();

    Map<T, DAGNode<T>> getRevertMap();

    List<DAGNode<T>> getOrderedList();

    DAGNode<T> getByRevertMap(T val);

    void rebuild(Set<DAGNode<T>> headSet);

    default void destroy() {

    }

}
