/*
 * Indexes data ids by dimension member, so that the ids matching a set of dimension/member pairs
 * can be found quickly. Each distinct data id gets a dense index in the order it is first added.
 * For each dimension, a MapNode holds one BitSet per member, marking the indexes that carry that
 * member. A query intersects the BitSets of the requested pairs and maps the set bits back through
 * dataIdList. Only the single-pair addData is synchronized; the queries read the maps without
 * locking.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.index.node.MapNode;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class ReportDataIndexQueryMap<T> {
    /**
     * Keyed by dimension id; a node is created the first time any data is added under that
     * dimension.
     */
    private Map<Long, MapNode> dimensionMap;
    /**
     * 数据ID 映射到 idx
     */
    private Map<T, Integer> dataIdToIdxMap;

    /**
     * The position of a data id in this list is its bit index. dataIdToIdxMap is the exact inverse
     * of this list, so the two must always change together.
     */
    private List<T> dataIdList;
    /**
     * Used only as an initial capacity for the maps, the list and each query BitSet; nothing here
     * stops more ids than this from being added.
     */
    private final int dataCnt;

    public ReportDataIndexQueryMap(int dataCnt) {
        this.dataCnt = dataCnt;
        this.dimensionMap = new HashMap<>(8);
        this.dataIdToIdxMap = new HashMap<>(dataCnt);
        this.dataIdList = new ArrayList<>(dataCnt);
    }

    /**
     * dimList and dimValList are parallel lists. Detail dimensions are skipped, and every other
     * value must be a Long or the cast fails.
     */
    public void addData(List<TemplateDim> dimList, List<Object> dimValList, T dataId) {
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim dim = dimList.get(i);
            Long dimensionId = dim.getDimensionId();
            if (dim.getDimType() != DimensionType.DETAILDIM) {
                Long memberId = (Long) dimValList.get(i);
                this.addData(dimensionId, memberId, dataId);
            }
        }
    }

    /**
     * A repeated dataId keeps its first index. For example, A gets 0 and B gets 1, and adding A
     * again under another dimension sets bit 0 in that dimension's node.
     */
    public synchronized void addData(Long dimensionId, Long memberId, T dataId) {
        MapNode mapNode = this.dimensionMap.computeIfAbsent(dimensionId, key -> new MapNode(this.dataCnt));
        Integer idx = this.dataIdToIdxMap.get(dataId);
        if (idx == null) {
            this.dataIdList.add(dataId);
            idx = this.dataIdList.size() - 1;
            this.dataIdToIdxMap.put(dataId, idx);
        }
        mapNode.addData(memberId, idx);
    }

    /**
     * 计算所有的基数
     * @return 基数
     */
    public long getCardinality() {
        // A data id indexed under three dimensions adds 3, so this counts pairs, not distinct ids.
        long cnt = 0;
        for (MapNode value : this.dimensionMap.values()) {
            for (BitSet bitSet : value.getDimAndMemberMap().values()) {
                cnt += bitSet.cardinality();
            }
        }
        return cnt;
    }

    /**
     * 实际存储数据ID的个数
     * @return 个数
     */
    public long getDataReportDataCnt() {
        return this.dataIdList.size();
    }

    public List<Long> listDimensionId() {
        return new ArrayList<>(this.dimensionMap.keySet());
    }

    /**
     * 通过维度查询单张数据源
     * @param dimensionInfo 维度信息
     * @return 报表数据
     */
    public T find(DimensionInfoBean dimensionInfo) {
        BitSet bitSet = this.combine(dimensionInfo);
        if (bitSet == null) {
            return null;
        }
        // Returns the lowest set bit, which is the earliest-added match.
        int idx = bitSet.nextSetBit(0);
        if (idx != -1) {
            return dataIdList.get(idx);
        }
        return null;
    }

    /**
     * 通过维度查询多张数据源
     * @param dimensionInfo 维度信息
     * @return 报表数据
     */
    public List<T> findList(DimensionInfoBean dimensionInfo) {
        BitSet bitSet = this.combine(dimensionInfo);
        int idx = 0;
        List<T> resultList = new LinkedList<>();
        if (bitSet == null) {
            return resultList;
        }
        // Walks the set bits in ascending order, so results come out in insertion order.
        for (int i = bitSet.nextSetBit(idx); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            T data = this.dataIdList.get(i);
            resultList.add(data);
        }
        return resultList;
    }

    /**
     * The first pair is ORed into the empty set, which copies it, and each later pair is ANDed in.
     * For example, {0,2} AND {2,3} gives {2}. An unknown dimension or member returns null at once,
     * and an empty dimension list returns an empty set.
     */
    private BitSet combine(DimensionInfoBean dimensionInfo) {
        BitSet bitSet = new BitSet(this.dataCnt);
        for (int i = 0; i < dimensionInfo.getDimensionIdList().size(); i++) {
            Long dimensionId = dimensionInfo.getDimensionIdList().get(i);
            // The member id goes through toString, so both Long and numeric String values are
            // accepted.
            Long memberId = Long.valueOf(dimensionInfo.getMemberIdList().get(i).toString());
            MapNode node = this.dimensionMap.get(dimensionId);
            if (node == null) {
                return null;
            }
            BitSet curBitSet = node.getDimAndMemberMap().get(memberId);
            if (curBitSet == null) {
                return null;
            }
            if (i == 0) {
                bitSet.or(curBitSet);
            } else {
                bitSet.and(curBitSet);
            }
        }
        return bitSet;
    }

}
