/*
 * Formula manager of a report sheet: writes a changed cell value and recalculates, in dependency
 * order, the formula cells that depend on it; it can be serialized and destroyed.
 */
package kd.tmc.fpm.business.spread.formula;

import java.util.List;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;

/**
 * 表格公式管理器：单元格变化后按依赖顺序重算公式单元格
 */
public interface IFormulaManagerV2 {

    /**
     * 写入变化的单元格值并重算依赖它的单元格
     * @return 重新计算过的单元格
     */
    List<CacheCell> updateData(CacheCell cacheCell, CellDataSource dataSource);

    String serialize();

    void destroy();
}
