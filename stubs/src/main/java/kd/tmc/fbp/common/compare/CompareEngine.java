/*
 * Stand-in for the treasury layer's CompareEngine: matches source rows with target rows (maps that
 * carry their row id under "id"). For each rule group of the strategy, in order, a source row and
 * a target row match when every rule of the group holds; rows linked through matches form one
 * result, so several rows on either side can share a result. Each result holds at least one
 * source and one target row; rows in a result are left out of later groups, and rows never
 * matched appear in no result. Results come in the order of their first source row.
 */
package kd.tmc.fbp.common.compare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.ICompareStrategy;

public class CompareEngine {

    private final List<Map<String, Object>> srcDatas;
    private final List<Map<String, Object>> tarDatas;

    public CompareEngine(List<Map<String, Object>> srcDatas, List<Map<String, Object>> tarDatas) {
        this.srcDatas = srcDatas;
        this.tarDatas = tarDatas;
    }

    public List<CompareResult> compare(ICompareStrategy strategy) {
        int srcSize = srcDatas.size();
        boolean[] used = new boolean[srcSize + tarDatas.size()];
        List<CompareResult> results = new ArrayList<>();
        for (CompareRuleGroup group : strategy.getRuleGroups()) {
            // union-find over source rows [0, srcSize) and target rows [srcSize, srcSize + tarSize)
            int[] parent = new int[used.length];
            for (int i = 0; i < parent.length; i++) {
                parent[i] = i;
            }
            boolean[] matched = new boolean[used.length];
            for (int s = 0; s < srcSize; s++) {
                if (used[s]) {
                    continue;
                }
                for (int t = 0; t < tarDatas.size(); t++) {
                    if (!used[srcSize + t] && group.match(srcDatas.get(s), tarDatas.get(t))) {
                        matched[s] = true;
                        matched[srcSize + t] = true;
                        parent[find(parent, s)] = find(parent, srcSize + t);
                    }
                }
            }
            Map<Integer, CompareResult> byRoot = new LinkedHashMap<>();
            for (int i = 0; i < used.length; i++) {
                if (!matched[i]) {
                    continue;
                }
                CompareResult result = byRoot.computeIfAbsent(find(parent, i), k -> new CompareResult());
                if (i < srcSize) {
                    result.getSrcIdSet().add(srcDatas.get(i).get("id"));
                } else {
                    result.getTarIdSet().add(tarDatas.get(i - srcSize).get("id"));
                }
                used[i] = true;
            }
            results.addAll(byRoot.values());
        }
        return results;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
