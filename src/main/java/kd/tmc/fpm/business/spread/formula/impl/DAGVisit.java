/*
 * Walks a manager's graph depth first and calls the registered listeners once per node in each
 * walk. Nodes are taken in descending weight order and edges in descending length order, both
 * computed by the manager. Listeners fire before a node's children when isFirstVisit is true, and
 * after them otherwise. orderVisitNode uses the reversed map to find what reaches a node, then the
 * ordered list to notify those nodes in dependency order.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;

/**
 * DAG节点遍历
 * @param <T>
 */
public class DAGVisit<T> implements IDAGVisit<T>, Serializable {
	private transient IDAGManager<T> manager;

	/**
	 * 节点被访问的监听器
	 */
	private transient List<DAGNodeVisitListener<T>> listeners;

	public DAGVisit(IDAGManager<T> dagManager) {
		this.manager = dagManager;
		this.listeners = new ArrayList<>();
	}


	@Override
	public void addNodeVisitListener(DAGNodeVisitListener<T> listener) {
		this.listeners.add(listener);
	}

	@Override
	public void visitNode(DAGNode<T> startNode, boolean isFirstVisit) {
		// A fresh visited set means this walk ignores what earlier walks saw.
		visitNode(startNode, new HashSet<>(), isFirstVisit, listeners);
	}

	@Override
	public void orderVisitNode(DAGNode<T> startNode) {
		orderVisitNode(startNode, false);
	}

	@Override
	public void orderVisitNode(DAGNode<T> startNode, boolean ignoreCurrentNode) {
		// In the reversed graph, a walk from the node reaches the node itself and every node that
		// has a path to it in the forward graph. Only those nodes are notified, in getOrderedList
		// order, so each one comes after the nodes it points to. Example: with a->b and b->c,
		// starting at c notifies c, then b, then a.
		Set<T> visitedNodeSet = new HashSet<>();
		// 获取节点对应的反转节点
		DAGNode<T> reversedNode = manager.getByRevertMap(startNode.getVal());
		// A value missing from the reversed map produces no notifications.
		if (reversedNode == null) return;

		// 遍历反转节点，获得所有被引用节点
		visitNode(reversedNode, new HashSet<>(), true
			, Collections.singletonList(node -> visitedNodeSet.add(node.getVal())));

		// 遍历依赖链
		for (DAGNode<T> node : manager.getOrderedList()) {
			// ignoreCurrentNode compares by identity, so it skips startNode only when that same
			// object is in the ordered list.
			if ((ignoreCurrentNode && node == startNode) ||
				!visitedNodeSet.contains(node.getVal())) continue;

			notifyNodeVisited(listeners, node);
		}
	}

	@Override
	public void visitAllNodes(boolean isFirstVisit) {
		visitAllNodes(new ArrayList<>(manager.getVertexMap().values()), isFirstVisit);
	}

	private void visitAllNodes(List<DAGNode<T>> sortedNodeList, boolean isFirstVisit) {
		// One visited set is shared by all starts, so each node is reported once, and the walks
		// begin at the nodes with the largest weight.
		Set<T> visitedNode = new HashSet<>();

		// 从深到浅排序
		sortedNodeList.sort((o1, o2) -> o2.getWeight() - o1.getWeight());

		for (DAGNode<T> node : sortedNodeList) {
			visitNode(node, visitedNode, isFirstVisit, listeners);
		}
	}

	@Override
	public void visitAllNodesByRowParallel(boolean isFirstVisit) {
		// Each row gets its own visited set, so a node in two rows is reported once per row.
		// Listeners can be called from several threads at the same time.
		manager.getRowVertexMap().entrySet().parallelStream().forEach(entry -> {
			visitAllNodes(new ArrayList<>(entry.getValue().values()), isFirstVisit);
		});
	}

	@Override
	public DAGNode<T> get(T val) {
		return manager.get(val);
	}


	/**
	 * 深度优先遍历并执行回调，若遍历到Edge的长度较长，则先遍历长edge
	 *
	 * @param node
	 * @param visitedNode
	 * @param isFirstVisit
	 */
	private void visitNode(DAGNode<T> node, Set<T> visitedNode, boolean isFirstVisit
			, List<DAGNodeVisitListener<T>> listeners) {
		if (visitedNode.contains(node.getVal())) {
			// 已访问过

			return;
		}

		visitedNode.add(node.getVal());

		// 首次遍历
		if (isFirstVisit) {
			notifyNodeVisited(listeners, node);
		}

		// 遍历目标节点
		Set<DAGEdge<T>> edges = node.getEdges();
		if (edges != null && edges.size() > 0) {
			List<DAGEdge<T>> sortedList = new ArrayList<>(edges);
			// 从长到短排序
			sortedList.sort((o1, o2) -> o2.getLen() - o1.getLen());

			for (DAGEdge<T> edge : sortedList) {
				DAGNode<T> destNode = edge.getDestNode();
				visitNode(destNode, visitedNode, isFirstVisit, listeners);
			}
		}

		// 非首次遍历
		if (!isFirstVisit) {
			notifyNodeVisited(listeners, node);
		}
	}

	private void notifyNodeVisited(List<DAGNodeVisitListener<T>> listeners, DAGNode<T> node) {
		if (listeners != null) {
			for (DAGNodeVisitListener<T> listener : listeners) {
				listener.visit(node);
			}
		}
	}

	public List<DAGNodeVisitListener<T>> getListeners() {
		return listeners;
	}

	public void setListeners(List<DAGNodeVisitListener<T>> listeners) {
		this.listeners = listeners;
	}
}
