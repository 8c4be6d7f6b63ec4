/*
 * Contract of a report formula manager over cells of type T. updateData changes one cell or a list
 * of cells and returns the cells it recalculated through their formula dependencies. By default
 * findEffectData, which finds the cells that depend on given source cells, is not supported.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.List;

/**
 * 报表公式管理器：维护数据间的公式依赖，数据变化时重新计算受影响的数据
 * @param <T> 数据类型
 */
public interface IReportFormulaManager<T> {

    /**
     * 更新一条数据并重算依赖它的数据
     * @return 重新计算过的数据
     */
    List<T> updateData(T updateVal);

    List<T> updateData(List<T> updateValList);

    /**
     * 查找受源数据影响的数据
     */
    default List<T> findEffectData(List<T> sourceDataList) {
        throw new UnsupportedOperationException("findEffectData");
    }
}
