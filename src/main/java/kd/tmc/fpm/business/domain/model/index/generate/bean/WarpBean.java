/*
 * One entry for a QueryIndexInfo: a data object, its id and the dimension coordinate it is found
 * by.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class WarpBean<K, V> {

    private final K id;

    private final DimensionInfoBean dimensionInfo;

    private final V data;

    public WarpBean(K id, DimensionInfoBean dimensionInfo, V data) {
        this.id = id;
        this.dimensionInfo = dimensionInfo;
        this.data = data;
    }

    public K getId() {
        return id;
    }

    public DimensionInfoBean getDimensionInfo() {
        return dimensionInfo;
    }

    public V getData() {
        return data;
    }
}
