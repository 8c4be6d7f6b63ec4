/*
 * Stand-in for the treasury layer's ICompareStrategy: what CompareEngine compares with. A strategy
 * gives its rule groups in priority order; rows matched under one group are not offered to the next.
 */
package kd.tmc.fbp.common.compare.strategy;

import java.util.List;

import kd.tmc.fbp.common.compare.data.CompareRuleGroup;

public interface ICompareStrategy {

    List<CompareRuleGroup> getRuleGroups();
}
