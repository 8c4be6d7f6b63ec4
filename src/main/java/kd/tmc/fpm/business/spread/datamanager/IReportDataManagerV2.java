/*
 * Report data manager that can be kept in the page cache: recalculates the dependent formula cells
 * when a cell changes, and on save hands the changed data cells to a receiver that turns them into
 * report data.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadAuxiliaryDataReceiver;

/**
 * 可序列化的报表数据管理器：单元格变化时按公式依赖重算，保存时把表格数据回写为报表数据
 */
public interface IReportDataManagerV2 extends IReportDataManager {

    /**
     * 单元格值变化后重算依赖它的公式单元格
     * @return 重算过的单元格
     */
    List<CacheCell> updateData(CacheCell cacheCell, CellDataSource cellDataSource);

    /**
     * 将表格中变化的数据单元格交给接收器生成报表数据
     */
    void reverseDataToReportDataReceiver(CellDataSource cellDataSource, SpreadAuxiliaryDataReceiver receiver);
}
