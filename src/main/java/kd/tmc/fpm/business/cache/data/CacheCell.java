/*
 * One cell of a cached spread sheet: its row, column and value.
 */
package kd.tmc.fpm.business.cache.data;

import java.io.Serializable;
import java.util.Objects;

public class CacheCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    private Object value;

    public CacheCell() {
    }

    public CacheCell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Cells are the same cell when they sit at the same position, whatever their values. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheCell)) {
            return false;
        }
        CacheCell other = (CacheCell) o;
        return row == other.row && col == other.col;
    }

    @Override
    public int hashCode() {
        return Objects.hash(row, col);
    }

    @Override
    public String toString() {
        return "CacheCell{row=" + row + ", col=" + col + ", value=" + value + "}";
    }
}
