/*
 * Keeps every node of a dependency graph in a value-keyed map and derives data from it on demand:
 * the nodes that have outgoing edges, a cycle check, node weights and edge lengths, a
 * dependency-first ordering and a reversed copy of the graph. Changes made through put, rebuild or
 * get of an unknown value only set the reset flag. The next getter then runs reset(), which
 * rebuilds headSet, throws DAGCircleException on a cycle and recomputes weights. DAGVisit uses
 * those weights and lengths to choose its walk order, and the ordered list and reversed map are
 * built through DAGVisit and then cached.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.extension.ConcurrentHashSet;
import kd.tmc.fpm.business.spread.formula.IDAGManager;

/**
 * 管理DAG节点
 * @param <T>
 */
public class DAGManager<T> implements IDAGManager<T>, Serializable {
	/**
	 * Nodes with at least one outgoing edge. reset() clears and refills this set, so a set given
	 * to setHeadSet is replaced on the next refresh while the flag is set.
	 */
	private Set<DAGNode<T>> headSet;
	/**
	 * Head set of the reversed graph, taken from the temporary manager that reverseMap builds.
	 */
	private transient Set<DAGNode<T>> revertHeadSet;

	private transient Map<T, DAGNode<T>> vertexMap;

	private transient Map<T, DAGNode<T>> reversedMap;

	private transient List<DAGNode<T>> orderedList;

	/**
	 * Dirty flag: true after the node map changes and until reset() recomputes the derived data.
	 */
	private transient boolean reset = false;

	/**
	 * Row number to the nodes requested for that row through get(row, val); DAGVisit walks each of
	 * these inner maps separately.
	 */
	private transient Map<Integer, Map<T, DAGNode<T>>> rowVertexMap;


	public DAGManager() {
		vertexMap = new ConcurrentHashMap<>(8);
		headSet = new ConcurrentHashSet<>(8);
		rowVertexMap = new ConcurrentHashMap<>(8);
	}

	/**
	 * Uses the given map itself. reset starts false, so no head set or weights are computed for
	 * its nodes until something marks the manager dirty.
	 */
	public DAGManager(Map<T, DAGNode<T>> vertexMap) {
		this.vertexMap = vertexMap;
		headSet = new ConcurrentHashSet<>(8);
		rowVertexMap = new ConcurrentHashMap<>(8);
	}

	@Override
	public void rebuild(Set<DAGNode<T>> headSet) {
		for (DAGNode<T> head : headSet) {
			putAllNodes(head);
		}
		reset();
	}

	/**
	 * Adds the node and everything reachable from it. There is no visited set, so a node reached
	 * by several paths is put once per path, and each put overwrites the same key.
	 */
	private void putAllNodes(DAGNode<T> node) {
		vertexMap.put(node.getVal(), node);
		for (DAGEdge<T> edge : node.getEdges()) {
			putAllNodes(edge.getDestNode());
		}

		reset = true;
	}

	@Override
	public void put(DAGNode<T> node) {
		vertexMap.put(node.getVal(), node);

		reset = true;
	}

	/**
	 * Creates and registers an edgeless node on the first request for a value, so callers can link
	 * edges to nodes that were never put.
	 */
	@Override
	public DAGNode<T> get(T val) {
		DAGNode<T> node = vertexMap.get(val);
		if (node == null) {
			node = new DAGNode<>(val);
			vertexMap.put(val, node);

			reset = true;
		}
		return node;
	}

	@Override
	public DAGNode<T> get(Integer row, T val) {
		// The node still comes from the shared map, so the same value under two rows gives the
		// same node object in both row maps.
		Map<T, DAGNode<T>> rowVertMap = rowVertexMap.computeIfAbsent(row, k -> new HashMap<>(8));
		DAGNode<T> node = get(val);
		rowVertMap.put(val, node);
		return node;
	}


	@Override
	public boolean exist(T val) {
		DAGNode<T> node = vertexMap.get(val);
		boolean exist = true;

		if (node == null) {
			exist = false;
		}
		return exist;
	}

	@Override
	public Map<T, DAGNode<T>> getVertexMap() {
		// Refreshes the derived data first, then returns a read-only view that still reflects
		// later puts.
		reset();

		return Collections.unmodifiableMap(vertexMap);
	}

	@Override
	public Map<Integer, Map<T, DAGNode<T>>> getRowVertexMap() {
		reset();

		return Collections.unmodifiableMap(rowVertexMap);
	}

	@Override
	public Map<T, DAGNode<T>> getRevertMap() {
		reset();
		// The reversed map is built only while it is null and is cached after that; reset() drops
		// it when the graph has changed.
		synchronized (this) {
			if (reversedMap == null) {
				reverseMap();
			}
		}
		return reversedMap;
	}

	@Override
	public List<DAGNode<T>> getOrderedList() {
		reset();
		synchronized (this) {
			if (orderedList == null) {
				orderMap();
			}
		}
		return Collections.unmodifiableList(orderedList);
	}

	@Override
	public DAGNode<T> getByRevertMap(T val) {
		return getRevertMap().get(val);
	}

	/**
	 * Does its work at most once per change: it returns at once unless the flag is set. The flag
	 * is cleared after the work, so a cycle exception leaves it set.
	 */
	private synchronized void reset() {
		if (!reset) return;
		this.orderedList = null;
		this.reversedMap = null;
		this.headSet.clear();

		// 寻找所有有出边的首节点
		for (DAGNode<T> node : this.vertexMap.values()) {
			Set<DAGEdge<T>> edges = node.getEdges();
			// Nodes without edges are leaves and stay out of the head set.
			if (edges != null && edges.size() != 0) {
				this.headSet.add(node);
			}
		}

		// Must run before the weight pass, whose recursion has no guard against cycles.
		checkCycle();

		// 计算节点的深度和边的长度
		HashSet<T> visitedSet = new HashSet<>();
		for (DAGNode<T> node : this.vertexMap.values()) {
			calcNodeWeightAndEdgeLen(node, visitedSet);
		}
		reset = false;
	}


	private void checkCycle() {
		// Nodes whose whole subtree has already been checked; a head found in this set is skipped.
		Set<DAGNode<T>> memSet = new HashSet<>(8);
		for (DAGNode<T> head : this.headSet) {
			checkCycle(head, memSet);
		}
	}

	/**
	 * 寻找首节点中的循环链，存在循环时抛出DAGCircleException
	 *
	 * @param headNode
	 */
	private void checkCycle(DAGNode<T> headNode, Set<DAGNode<T>> memSet) {

		if (memSet.contains(headNode)) {

			return;
		}

		// 已访问节点
		Set<DAGNode<T>> visitedNodeSet = new HashSet<>(8);
		checkCycle(visitedNodeSet, memSet, headNode);
	}

	/**
	 * visitedNodeSet holds only the current path: a node is added on entry and removed on exit.
	 * Meeting a node again on the same path is a cycle, but reaching it again from another branch
	 * is allowed. Example: with edges a->b, b->c and c->a, the path is a, b, c, and the edge back
	 * to a throws with "a".
	 */
	private void checkCycle(Set<DAGNode<T>> visitedNodeSet, Set<DAGNode<T>> memSet, DAGNode<T> node) {

		// 已访问
		if (visitedNodeSet.contains(node)) {
			throw new DAGCircleException(Objects.toString(node.getVal()));
		}


		visitedNodeSet.add(node);

		for (DAGEdge<T> edge : node.getEdges()) {
			checkCycle(visitedNodeSet, memSet, edge.getDestNode());
		}

		visitedNodeSet.remove(node);
		memSet.add(node);
	}

	/**
	 * 计算节点的deep和edge的len
	 *
	 * @param node
	 */
	private void calcNodeWeightAndEdgeLen(DAGNode<T> node, HashSet<T> visitedSet) {
		// Each value is computed once. A node is marked only after its children are done, so the
		// weight it reads from a child is already final.
		if (visitedSet.contains(node.getVal())) return;

		Set<DAGEdge<T>> edges = node.getEdges();
		int edgeLenSum = 0;
		// Weight is the sum of the outgoing edge lengths, and each length is one more than its
		// target's weight. Example: with a->b, b->c and a->c, c gets 0; b->c gets 1, so b gets 1;
		// a->b gets 2 and a->c gets 1, so a gets 3.
		for (DAGEdge<T> edge : edges) {
			DAGNode<T> destNode = edge.getDestNode();
			// 计算下级节点
			calcNodeWeightAndEdgeLen(destNode, visitedSet);
			// 边长度是下级节点的深度+1
			edge.setLen(destNode.getWeight() + 1);

			edgeLenSum += edge.getLen();
		}

		// 当前节点的深度等于边的长度之和
		node.setWeight(edgeLenSum);

		visitedSet.add(node.getVal());
	}

	/**
	 * 给节点排序
	 */
	private void orderMap() {
		this.orderedList = new CopyOnWriteArrayList<>();

		DAGVisit<T> visit = new DAGVisit<>(this);
		// The post-order visit adds a node only after every node it points to, so each node comes
		// after all of its edge targets.
		visit.addNodeVisitListener(node -> this.orderedList.add(node));
		// 后序遍历进行拓扑排序
		visit.visitAllNodes(false);
	}

	/**
	 * 反转Map(a-b-c -》 c-b-a)
	 */
	private void reverseMap() {
		DAGVisit<T> visit = new DAGVisit<>(this);
		DAGManager<T> manager = new DAGManager<>();

		// For each visited node X, a new edge to X's copy is added to the copy of every node X
		// points to, so a->b becomes b->a. Calling getVertexMap on the temporary manager runs its
		// own reset, which gives the reversed graph its own head set, cycle check and weights.
		visit.addNodeVisitListener(node -> {
			DAGEdge<T> dagEdge = new DAGEdge<>(manager.get(node.getVal()));
			for (DAGEdge<T> edge : node.getEdges()) {
				DAGNode<T> destNode = edge.getDestNode();
				manager.get(destNode.getVal()).addEdge(dagEdge);
			}
		});
		// 后序遍历反转
		visit.visitAllNodes(false);

		this.reversedMap = manager.getVertexMap();
		this.revertHeadSet = manager.getHeadSet();
	}

	/**
	 * Does not set the reset flag, so the derived data stays as it was until another change marks
	 * the manager dirty.
	 */
	public void setVertexMap(Map<T, DAGNode<T>> vertexMap) {
		this.vertexMap = vertexMap;
	}

	public Map<T, DAGNode<T>> getReversedMap() {
		return reversedMap;
	}

	public void setReversedMap(Map<T, DAGNode<T>> reversedMap) {
		this.reversedMap = reversedMap;
	}

	public void setOrderedList(List<DAGNode<T>> orderedList) {
		this.orderedList = orderedList;
	}

	public boolean isReset() {
		return reset;
	}

	public void setReset(boolean reset) {
		this.reset = reset;
	}

	@Override
	public Set<DAGNode<T>> getHeadSet() {
		reset();
		return headSet;
	}

	public void setHeadSet(Set<DAGNode<T>> headSet) {
		this.headSet = headSet;
	}

	public Set<DAGNode<T>> getRevertHeadSet() {
		return revertHeadSet;
	}

	public void setRevertHeadSet(Set<DAGNode<T>> revertHeadSet) {
		this.revertHeadSet = revertHeadSet;
	}
}
