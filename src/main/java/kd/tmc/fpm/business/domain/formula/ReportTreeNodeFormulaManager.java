/*
 * Maintains a dependency graph whose nodes are TreeNode objects taken directly from formula
 * operands, and drives recomputation over it. The constructor indexes formulas by their left
 * TreeNode and links each left node to its right operands. updateData visits from the changed
 * nodes with a CalcTreeNodeVisitListener and returns what that listener collected. findEffectData
 * instead gathers reached nodes with CollectTreeNodeVisitListener and widens the result along
 * graph edges, taking nodes in the graph's ordered-list order.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.helper.FormulaManagerHelper;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;

import org.apache.commons.collections.CollectionUtils;

/**
 * 树节点依赖管理器
 *
 */
public class ReportTreeNodeFormulaManager implements IReportFormulaManager<TreeNode>{


    /**
     * Created at field initialisation, before the constructor calls initDAGManager to fill it.
     */
    private IDAGManager<TreeNode> dagManager = new DAGManager<>();
    private IDAGVisit<TreeNode> dagVisit;

    private List<Formula> formulaList;

    /**
     * 以公式左值节点为key的公式映射
     */
    private Map<TreeNode, Formula> formulaMap;

    public ReportTreeNodeFormulaManager(List<Formula> formulaList){
        this.formulaList = formulaList;
        // Left value names are cast directly to TreeNode; when two formulas share a left node, the
        // later formula is kept.
        formulaMap = formulaList.stream().collect(Collectors.toMap(item -> (TreeNode) item.getLeftValUp().getName(), Function.identity(), (a, b) -> b));
        initDAGManager();
    }

    @Override
    @Deprecated
    public List<TreeNode> findEffectData(List<TreeNode> sourceDataList) {
        // 获取影响的节点
        dagVisit = new DAGVisit<>(dagManager);
        CollectTreeNodeVisitListener listener = new CollectTreeNodeVisitListener();
        dagVisit.addNodeVisitListener(listener);
        //影响的影响
        Set<TreeNode> reCalcValSet = new HashSet<>(16);
        // The source nodes are always part of the result, whether or not the visit reaches them.
        reCalcValSet.addAll(sourceDataList);
        FormulaManagerHelper.doOrderVisitNode(dagManager, dagVisit, sourceDataList, false);
        reCalcValSet.addAll(listener.getReCalcValSet());
        // A copy of the sources is passed because doFillRelateNode adds to it while walking.
        fillRelateNode(reCalcValSet, new HashSet<>(sourceDataList));
        return new ArrayList<>(reCalcValSet);
    }

    /**
     * 补全关联节点
     * @param relateNodes 所有的关联节点
     * @param sourceDataSet 一次性变化的子节点
     */
    private void fillRelateNode(Set<TreeNode> relateNodes, Set<TreeNode> sourceDataSet) {
        //sourceNodes本次变化的节点排序
        List<TreeNode> sourceNodes = getOrderRelateNodeList(relateNodes);
        // 补全一次性变化从源头到终点的依赖节点(被影响的子节点)，有序数组
        Map<TreeNode, DAGNode<TreeNode>> vertexMap = dagManager.getVertexMap();
        // Iterates the sorted snapshot rather than relateNodes, since doFillRelateNode adds to
        // relateNodes during the loop.
        for (TreeNode treeNode : sourceNodes) {
            DAGNode<TreeNode> treeNodeDAGNode = vertexMap.get(treeNode);
            // Nodes that are not vertices of the graph have no edges to follow.
            if(EmptyUtil.isEmpty(treeNodeDAGNode)){
                continue;
            }
            doFillRelateNode(relateNodes, treeNodeDAGNode, sourceDataSet);
        }
    }

    private List<TreeNode> getOrderRelateNodeList(Set<TreeNode> relateNodes) {
        //利用有向图获取有序链表，节点为key，序号为value
        List<DAGNode<TreeNode>> orderedList = dagManager.getOrderedList();
        // Maps each value to its position in dagManager's ordered list, and putIfAbsent keeps the
        // first index if a value repeats. Nodes missing from the list sort as index 0, so with
        // order [A, B, C] and an unknown D, D ties with A ahead of B and C.
        Map<TreeNode, Integer> orderMap = new HashMap<>(orderedList.size());
        for (int i = 0; i < orderedList.size(); i++) {
            orderMap.putIfAbsent(orderedList.get(i).getVal(), i);
        }
        // 按有向图中的顺序排序
        return relateNodes.stream().sorted(Comparator.comparing(treeNode -> orderMap.getOrDefault(treeNode, 0))).collect(Collectors.toList());
    }

    /**
     * 将会被影响的子节点都放入所有的涉及节点的集合
     */
    private void doFillRelateNode(Set<TreeNode> relateTreeNode, DAGNode<TreeNode> treeNodeDAGNode, Set<TreeNode> sourceDataSet) {
        // The current node joins both the result and sourceDataSet, so its own dependents can
        // later pass the membership test below.
        TreeNode treeNodeDAGNodeVal = treeNodeDAGNode.getVal();
        relateTreeNode.add(treeNodeDAGNodeVal);
        sourceDataSet.add(treeNodeDAGNodeVal);
        // 获取当前变更节点的依赖节点
        Set<DAGEdge<TreeNode>> edges = treeNodeDAGNode.getEdges();
        if(EmptyUtil.isEmpty(edges)){
            return;
        }
        // 判断依赖节点是否在本次变更节点里
        List<TreeNode> treeNodeList = edges.stream()
                .map(DAGEdge::getDestNode)
                .map(DAGNode::getVal)
                .filter(sourceDataSet::contains)
                .collect(Collectors.toList());
        // The walk continues only if at least one dependency is already in sourceDataSet, and then
        // recurses into all dependencies, not only the matching ones. For A with edges to B and C
        // where only B is in the set, both B and C are added.
        if(CollectionUtils.isEmpty(treeNodeList)){
            return;
        }
        for(DAGEdge<TreeNode> edge : edges){
            DAGNode<TreeNode> destNode = edge.getDestNode();
            // 递归将依赖节点加入到本次变更节点里
            doFillRelateNode(relateTreeNode, destNode, sourceDataSet);
        }
    }

    @Override
    public List<TreeNode> updateData(TreeNode updateVal) {
        List<TreeNode> updateValList = new ArrayList<>(1);
        updateValList.add(updateVal);
        return updateData(updateValList);
    }

    /**
     * 1.根据更新val更新所关联的报表数据
     * 2.关联时更新修改的所有叶子节点
     */
    @Override
    public List<TreeNode> updateData(List<TreeNode> updateValList) {
        // A fresh visitor per call, with the formulas keyed by left node passed to the listener.
        dagVisit = new DAGVisit<>(dagManager);
        CalcTreeNodeVisitListener listener = new CalcTreeNodeVisitListener(formulaMap);
        dagVisit.addNodeVisitListener(listener);
        // Unlike ReportFormulaManager.updateData, the helper is called with true here.
        FormulaManagerHelper.doOrderVisitNode(dagManager, dagVisit, updateValList, true);
        return new ArrayList<>(listener.getReCalcValSet());
    }

    /**
     * 初始化DAG节点
     */
    private void initDAGManager(){
        for (Formula formula : formulaList){
            // 添加需要计算的节点名称
            FormulaOperationValUp<TreeNode> leftOperation = formula.getLeftValUp();
            List<IFormulaOperator> rightOperationLst = formula.getRightValListS();

            for(IFormulaOperator formulaOperation : rightOperationLst){
                // Every right operand is cast to FormulaOperationValUp, and an edge runs from the
                // left node to each operand's node.
                FormulaOperationValUp<TreeNode> valUp = (FormulaOperationValUp<TreeNode>) formulaOperation;
                dagManager.get(leftOperation.getName()).addEdge(new DAGEdge<>(dagManager.get(valUp.getName())));
            }
        }
        dagVisit = new DAGVisit<>(dagManager);
    }
}
