/* Stand-in for the treasury layer's CompareResult: one matched group, the "id"s of its source rows and of its target rows. */
package kd.tmc.fbp.common.compare.result;

import java.util.LinkedHashSet;
import java.util.Set;

public class CompareResult {

    private final Set<Object> srcIdSet = new LinkedHashSet<>();
    private final Set<Object> tarIdSet = new LinkedHashSet<>();

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    @Override
    public String toString() {
        return "CompareResult{src=" + srcIdSet + ", tar=" + tarIdSet + "}";
    }
}
