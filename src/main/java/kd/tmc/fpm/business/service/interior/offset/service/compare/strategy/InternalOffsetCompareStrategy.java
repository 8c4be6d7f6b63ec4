/*
 * Compare strategy of internal offset and inner-trade matching: the rule groups built from the
 * accurate match scheme, tried in the given order.
 */
package kd.tmc.fpm.business.service.interior.offset.service.compare.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.strategy.ICompareStrategy;

public class InternalOffsetCompareStrategy implements ICompareStrategy {

    private final List<CompareRuleGroup> ruleGroups;

    public InternalOffsetCompareStrategy(List<CompareRuleGroup> ruleGroups) {
        this.ruleGroups = ruleGroups == null ? new ArrayList<>(0) : ruleGroups;
    }

    @Override
    public List<CompareRuleGroup> getRuleGroups() {
        return ruleGroups;
    }
}
