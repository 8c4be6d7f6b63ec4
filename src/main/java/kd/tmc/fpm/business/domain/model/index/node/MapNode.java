/*
 * The index of one dimension in a ReportDataIndexQueryMap: for each member id, a BitSet of the
 * data indexes that carry that member.
 */
package kd.tmc.fpm.business.domain.model.index.node;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public class MapNode {

    /**
     * Initial size of each BitSet.
     */
    private final int dataCnt;

    private final Map<Long, BitSet> dimAndMemberMap = new HashMap<>(16);

    public MapNode(int dataCnt) {
        this.dataCnt = Math.max(dataCnt, 1);
    }

    public void addData(Long memberId, Integer idx) {
        dimAndMemberMap.computeIfAbsent(memberId, key -> new BitSet(dataCnt)).set(idx);
    }

    /**
     * Member id to the BitSet of data indexes; the live map.
     */
    public Map<Long, BitSet> getDimAndMemberMap() {
        return dimAndMemberMap;
    }
}
