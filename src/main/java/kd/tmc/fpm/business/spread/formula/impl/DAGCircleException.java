/*
 * Business exception thrown when a formula dependency graph has a cycle; it keeps the value of the
 * node where the cycle was found.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import kd.bos.exception.KDBizException;

/**
 * 公式依赖图中存在循环引用
 */
public class DAGCircleException extends KDBizException {

    private final String nodeVal;

    public DAGCircleException(String nodeVal) {
        super("DAG circle found at node: " + nodeVal);
        this.nodeVal = nodeVal;
    }

    public String getNodeVal() {
        return nodeVal;
    }
}
