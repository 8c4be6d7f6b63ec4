/*
 * Sets a cell style's font colour (and bold, for must-fill cells) by the cell's display type:
 * normal, warning, error or must-fill.
 */
package kd.tmc.fpm.business.spread.generator.report.cell;

import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 按单元格展示类型（正常、警告、错误、必录）设置样式
 */
public interface ICellDisplayTypeStyleDeal {

    String COLOR_NORMAL = "#333333";
    String COLOR_WARNING = "#FF9900";
    String COLOR_ERROR = "#FF0000";

    default void normal(CellStyleInfo cellStyleInfo) {
        cellStyleInfo.setForeColor(COLOR_NORMAL);
    }

    default void warning(CellStyleInfo cellStyleInfo) {
        cellStyleInfo.setForeColor(COLOR_WARNING);
    }

    default void error(CellStyleInfo cellStyleInfo) {
        cellStyleInfo.setForeColor(COLOR_ERROR);
    }

    default void mustRecord(CellStyleInfo cellStyleInfo) {
        cellStyleInfo.setForeColor(COLOR_ERROR);
        cellStyleInfo.setBold(true);
    }
}
