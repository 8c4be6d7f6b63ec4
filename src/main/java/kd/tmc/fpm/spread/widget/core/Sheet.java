/*
 * One sheet of a book: its name, its size and its cells.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private int rowCount;

    private int colCount;

    private List<Cell> cellList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    public List<Cell> getCellList() {
        return cellList;
    }

    public void setCellList(List<Cell> cellList) {
        this.cellList = cellList;
    }

    /** Adds the cell and widens the sheet to hold it with its spans. */
    public void addCell(Cell cell) {
        cellList.add(cell);
        rowCount = Math.max(rowCount, cell.getRow() + Math.max(cell.getRowSpan(), 1));
        colCount = Math.max(colCount, cell.getCol() + Math.max(cell.getColSpan(), 1));
    }
}
