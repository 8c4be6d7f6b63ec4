/*
 * One cell of a report sheet: its position and span, what it shows and holds, how it may be edited
 * and how it is styled. newValue carries the value to write back when the cell is sent to the page.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Id of the report data row behind the cell. */
    private Long dataId;

    /**
     * Row and column are 0-based, the same positions ExcelUtils turns into references such as
     * "A1".
     */
    private int row;

    private int col;

    /**
     * A span left at 0 is counted as 1 by Sheet.addCell, so an unset span still covers the cell's
     * own row or column.
     */
    private int rowSpan;

    private int colSpan;

    /** Depth of a row header in its tree; row headers are indented by it. */
    private int level;

    private boolean lock;

    /**
     * Formula text whose cell references use the spreadsheet form that ExcelUtils.xy2Pos produces.
     */
    private String formula;

    private DisplayTypeEnum displayType;

    private boolean summary;

    private CellDimTypeEnum cellDimType;

    private boolean initDirty;

    private List<Long> sourceIdList;

    private String cellStyleMark;

    /**
     * The three Object-typed values can hold text or numbers. Java serialization of the cell works
     * only when the objects stored in them are serializable too.
     */
    private Object displayValue;

    private Object value;

    private Object newValue;

    private CellStyleInfo styleInfo;

    /**
     * May be null, because the field is a boxed Long and nothing here sets a default.
     */
    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public int getRow() {
        return row;
    }

    /**
     * Sheet.addCell sizes the sheet from row and col only when the cell is added, so moving a cell
     * afterwards does not grow the sheet.
     */
    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    /**
     * Together with row, this sets the sheet's row count in Sheet.addCell: a cell at row 3 with
     * span 2 needs at least 5 rows.
     */
    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    /**
     * Column count follows the same rule in Sheet.addCell: col 27 with span 0 or 1 needs 28
     * columns.
     */
    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Has no effect on position; the sheet's size depends only on row, col and the spans.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.displayType = displayType;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public CellDimTypeEnum getCellDimType() {
        return cellDimType;
    }

    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    public boolean isInitDirty() {
        return initDirty;
    }

    public void setInitDirty(boolean initDirty) {
        this.initDirty = initDirty;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    /**
     * The list is stored by reference, so later changes by the caller show through this cell.
     */
    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    public String getCellStyleMark() {
        return cellStyleMark;
    }

    public void setCellStyleMark(String cellStyleMark) {
        this.cellStyleMark = cellStyleMark;
    }

    public Object getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(Object displayValue) {
        this.displayValue = displayValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getNewValue() {
        return newValue;
    }

    /**
     * Kept apart from value, so the value the cell was loaded with stays readable next to the one
     * to write back.
     */
    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public CellStyleInfo getStyleInfo() {
        return styleInfo;
    }

    /**
     * May stay null, in which case the cell carries no style of its own.
     */
    public void setStyleInfo(CellStyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }
}
