/*
 * A dimension combination, the map of dimension id to value of a report data row, used as a key to
 * group rows; equal maps give equal keys whatever the dimension order. One factory leaves out
 * detail dimensions, the other keeps the dimensions a filter accepts.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 维度组合：维度id到维度值的映射，用作按维度取值分组报表数据的键（与维度顺序无关）
 */
public class EvalDimensionCombination implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the caller's map itself, not a copy. equals and hashCode both read it, so changing the
     * map after this object is stored as a HashMap key or set element leaves it under a stale hash
     * and lookups stop finding it.
     */
    private final Map<Long, Object> dimValMap;

    public EvalDimensionCombination(Map<Long, Object> dimValMap) {
        this.dimValMap = dimValMap;
    }

    /**
     * 按报表数据的维度取值（明细维度除外）组合
     */
    public static EvalDimensionCombination getEvalDimensionCombinationByReportData(ReportData reportData) {
        // Keeps every dimension whose type is not DETAILDIM, including one whose type is null.
        // Rows that differ only in detail dimension values therefore get equal keys and fall into
        // one group.
        return build(reportData, td -> td.getDimType() != DimensionType.DETAILDIM);
    }

    /**
     * 按报表数据中满足条件的维度（含明细维度）取值组合
     */
    public static EvalDimensionCombination getEvalDimensionCombinationWithDetailDim(ReportData reportData, Predicate<TemplateDim> dimFilter) {
        return build(reportData, dimFilter);
    }

    /**
     * Pairs dimList and dimValList by index and stops at the shorter list, so dims [A, B, C] with
     * values [1, 2] give {A:1, B:2} and C is dropped. If either list is null, the map is empty.
     * Null dims are skipped. A dimension id seen twice keeps the later value.
     */
    private static EvalDimensionCombination build(ReportData reportData, Predicate<TemplateDim> dimFilter) {
        Map<Long, Object> map = new HashMap<>(16);
        if (reportData.getDimList() != null && reportData.getDimValList() != null) {
            for (int i = 0; i < reportData.getDimList().size() && i < reportData.getDimValList().size(); i++) {
                TemplateDim dim = reportData.getDimList().get(i);
                if (dim != null && dimFilter.test(dim)) {
                    map.put(dim.getDimensionId(), reportData.getDimValList().get(i));
                }
            }
        }
        return new EvalDimensionCombination(map);
    }

    public Map<Long, Object> getDimValMap() {
        return dimValMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EvalDimensionCombination)) {
            return false;
        }
        // HashMap equality compares entries, not insertion order, so {1:x, 2:y} equals {2:y, 1:x}.
        // Values are compared with their own equals, so a Long 5 and an Integer 5 do not match.
        return Objects.equals(dimValMap, ((EvalDimensionCombination) o).dimValMap);
    }

    @Override
    public int hashCode() {
        // Derived from the same map as equals, so equal combinations always hash alike.
        return Objects.hashCode(dimValMap);
    }

    @Override
    public String toString() {
        return "EvalDimensionCombination" + dimValMap;
    }
}

