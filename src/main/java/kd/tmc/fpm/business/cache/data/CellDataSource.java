/*
 * The cells of a spread sheet by position. getCell always returns a cell: an empty position gets a
 * new cell with a null value, kept so that a value set on it stays in the source.
 */
package kd.tmc.fpm.business.cache.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CellDataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, Map<Integer, CacheCell>> cellMap = new TreeMap<>();

    public CellDataSource() {
    }

    public CellDataSource(Collection<CacheCell> cells) {
        if (cells != null) {
            cells.forEach(this::putCell);
        }
    }

    /** The cells of a source read from JSON: {"cells": [{"row", "col", "value"}]}. */
    public void setCells(Collection<CacheCell> cells) {
        cells.forEach(this::putCell);
    }

    public CacheCell getCell(int row, int col) {
        return cellMap.computeIfAbsent(row, r -> new TreeMap<>()).computeIfAbsent(col, c -> new CacheCell(row, col, null));
    }

    public boolean containsCell(int row, int col) {
        Map<Integer, CacheCell> rowMap = cellMap.get(row);
        return rowMap != null && rowMap.containsKey(col);
    }

    public void putCell(CacheCell cell) {
        cellMap.computeIfAbsent(cell.getRow(), r -> new TreeMap<>()).put(cell.getCol(), cell);
    }

    public Object getValue(int row, int col) {
        return containsCell(row, col) ? cellMap.get(row).get(col).getValue() : null;
    }

    public void setValue(int row, int col, Object value) {
        getCell(row, col).setValue(value);
    }

    public int getMaxRow() {
        return cellMap.isEmpty() ? -1 : ((TreeMap<Integer, Map<Integer, CacheCell>>) cellMap).lastKey();
    }
}
