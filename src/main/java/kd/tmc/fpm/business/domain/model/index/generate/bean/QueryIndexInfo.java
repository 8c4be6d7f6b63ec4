/*
 * Finds data objects by dimension coordinate: the ids are indexed per dimension member in a
 * ReportDataIndexQueryMap, and the objects are kept by id. A lookup returns the objects whose
 * indexed members include every member of the coordinate.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class QueryIndexInfo<K, V> {

    private final ReportDataIndexQueryMap<K> indexMap;

    private final Map<K, V> dataMap;

    public QueryIndexInfo(int dataCnt) {
        this.indexMap = new ReportDataIndexQueryMap<>(Math.max(dataCnt, 1));
        this.dataMap = new HashMap<>(Math.max(dataCnt, 1));
    }

    /**
     * Indexes the entry's object under each member of its coordinate that is a number (member
     * ids); other values, such as detail texts, are not indexed. The object replaces any object
     * held under the same id.
     */
    public void updateIndex(WarpBean<K, V> bean) {
        DimensionInfoBean info = bean.getDimensionInfo();
        if (info != null) {
            List<Long> dimIds = info.getDimensionIdList();
            List<Object> memberIds = info.getMemberIdList();
            for (int i = 0; i < dimIds.size() && i < memberIds.size(); i++) {
                Object member = memberIds.get(i);
                if (member instanceof Number) {
                    indexMap.addData(dimIds.get(i), ((Number) member).longValue(), bean.getId());
                }
            }
        }
        dataMap.put(bean.getId(), bean.getData());
    }

    /**
     * The first indexed object at the coordinate, or null.
     */
    public V find(DimensionInfoBean dimensionInfo) {
        K id = indexMap.find(dimensionInfo);
        return id == null ? null : dataMap.get(id);
    }

    /**
     * Every indexed object at the coordinate, in the order they were indexed.
     */
    public List<V> findList(DimensionInfoBean dimensionInfo) {
        List<K> ids = indexMap.findList(dimensionInfo);
        List<V> result = new ArrayList<>(ids.size());
        for (K id : ids) {
            V data = dataMap.get(id);
            if (data != null) {
                result.add(data);
            }
        }
        return result;
    }
}
