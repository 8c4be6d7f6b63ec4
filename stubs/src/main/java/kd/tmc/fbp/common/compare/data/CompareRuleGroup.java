/* Stand-in for the treasury layer's CompareRuleGroup: rules that must all hold for a source row to match a target row. */
package kd.tmc.fbp.common.compare.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompareRuleGroup {

    private final List<CompareRule> rules;

    public CompareRuleGroup(List<CompareRule> rules) {
        this.rules = new ArrayList<>(rules);
    }

    /** True when the group has rules and every one holds. */
    public boolean match(Map<String, Object> src, Map<String, Object> tar) {
        if (rules.isEmpty()) {
            return false;
        }
        for (CompareRule rule : rules) {
            if (!rule.match(src, tar)) {
                return false;
            }
        }
        return true;
    }
}
