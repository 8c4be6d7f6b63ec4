/*
 * A query condition on report data: dimensions with, for each, the list of values it may take.
 * Adding a dimension that is already there merges the new values into its list. The balance query
 * of plan control builds one from a plan data row and the detail control basis.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 维度及其取值范围（与维度一一对应），用作报表数据查询条件
 */
public class DimValueListInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Dimension> dimensionList = new ArrayList<>(8);
    private final List<List<Object>> dimValueList = new ArrayList<>(8);

    public void addDimensionValue(Dimension dimension, Object value) {
        addDimensionListValue(dimension, new ArrayList<>(Collections.singletonList(value)));
    }

    /**
     * 同一维度再次加入时合并取值
     */
    public void addDimensionListValue(Dimension dimension, List<Object> values) {
        int index = dimensionList.indexOf(dimension);
        if (index >= 0) {
            values.stream().filter(v -> !dimValueList.get(index).contains(v)).forEach(dimValueList.get(index)::add);
            return;
        }
        dimensionList.add(dimension);
        dimValueList.add(new ArrayList<>(values));
    }

    public boolean isEmpty() {
        return dimensionList.isEmpty();
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public List<List<Object>> getDimValueList() {
        return dimValueList;
    }
}

