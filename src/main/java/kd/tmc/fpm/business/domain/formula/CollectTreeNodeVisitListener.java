/*
 * Collects the value of every DAG node the visitor reaches into a set, with no computation; the
 * caller reads the set after the visit.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.Set;

import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;

/**
 * 汇总DAG树中所有节点
 *
 */
public class CollectTreeNodeVisitListener implements DAGNodeVisitListener<TreeNode> {
    private static final Log logger = LogFactory.getLog(CollectTreeNodeVisitListener.class);

    /**
     * 计算结果的集合
     */
    private Set<TreeNode> reCalcValSet = new ConcurrentHashSet<>();


    @Override
    public void visit(DAGNode<TreeNode> node) {
        reCalcValSet.add(node.getVal());
    }


    public Set<TreeNode> getReCalcValSet() {
        return reCalcValSet;
    }

    /**
     * Replacing the set lets a caller gather nodes from several visits into one collection.
     */
    public void setReCalcValSet(Set<TreeNode> reCalcValSet) {
        this.reCalcValSet = reCalcValSet;
    }
}
