/*
 * One cell of a report grid: position and spans, tree level, dimension and data ids, value and
 * display text, formula (as a tree and as a spreadsheet formula), value type, display type and
 * flags for data, reference, summary and virtual cells. ReportCalcModel, the formula managers and
 * the spreadsheet build steps work on these cells.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 报表计算单元：表格中一个单元格的位置、跨度、值、公式与单元类别
 */
public class ReportCalcVal implements Serializable {
    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    /**
     * Both spans default to 1, so a new cell covers exactly its own row and column.
     */
    private int rowSpan = 1;
    private int colSpan = 1;
    private int level;
    private Long dimensionId;
    private Long dataId;
    /**
     * value and displayVal are set independently; changing value does not refresh the display
     * text.
     */
    private Object value;
    private String displayVal;
    /**
     * The formula tree and the excelFormula text are stored separately, and this class does not
     * keep them consistent.
     */
    private Formula formula;
    private String excelFormula;
    private ReportValueType valueType;
    private DisplayTypeEnum displayType;
    /**
     * Null by default, unlike the list fields of ReportData, so readers must allow for a missing
     * list.
     */
    private List<Long> sourceIdList;
    /**
     * enable is the only flag that defaults to true; all the other flags start false.
     */
    private boolean enable = true;
    private boolean dirty;
    private boolean dataCell;
    private boolean referenceCell;
    private boolean summary;
    private boolean totalSummary;
    private boolean totalSummaryOfLittleSummary;
    private boolean virtualCell;

    /**
     * Leaves row, col and level at 0, both spans at 1, enable true and every reference null.
     */
    public ReportCalcVal() {
    }

    /**
     * 跨列后的末列号
     */
    public int getEndCol() {
        // A span below 1 counts as 1, so the result is never left of the start column; col 3 with
        // colSpan 4 gives 3 + 4 - 1 = 6, and col 3 with colSpan 0 gives 3.
        return col + Math.max(colSpan, 1) - 1;
    }

    @Override
    public String toString() {
        // Prints only row, col, dimensionId and value, so two cells that differ in spans, formula
        // or flags can print alike.
        return "ReportCalcVal{row=" + row + ", col=" + col + ", dimensionId=" + dimensionId + ", value=" + value + "}";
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

    /**
     * The raw span is returned here; only getEndCol clamps it to at least 1.
     */
    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDisplayVal() {
        return displayVal;
    }

    public void setDisplayVal(String displayVal) {
        this.displayVal = displayVal;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }

    public String getExcelFormula() {
        return excelFormula;
    }

    public void setExcelFormula(String excelFormula) {
        this.excelFormula = excelFormula;
    }

    public ReportValueType getValueType() {
        return valueType;
    }

    public void setValueType(ReportValueType valueType) {
        this.valueType = valueType;
    }

    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.displayType = displayType;
    }

    /**
     * Returns the stored reference, which may be null.
     */
    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        // The list is kept by reference, not copied.
        this.sourceIdList = sourceIdList;
    }

    /**
     * A new cell reports true here until setEnable(false) is called.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isDirty() {
        // dirty is a plain boolean here, so it is always true or false, unlike the boxed flag on
        // ReportData.
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDataCell() {
        return dataCell;
    }

    public void setDataCell(boolean dataCell) {
        this.dataCell = dataCell;
    }

    public boolean isReferenceCell() {
        return referenceCell;
    }

    public void setReferenceCell(boolean referenceCell) {
        this.referenceCell = referenceCell;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public boolean isTotalSummary() {
        return totalSummary;
    }

    public void setTotalSummary(boolean totalSummary) {
        this.totalSummary = totalSummary;
    }

    public boolean isTotalSummaryOfLittleSummary() {
        return totalSummaryOfLittleSummary;
    }

    public void setTotalSummaryOfLittleSummary(boolean totalSummaryOfLittleSummary) {
        this.totalSummaryOfLittleSummary = totalSummaryOfLittleSummary;
    }

    public boolean isVirtualCell() {
        // Virtual, summary and total flags are independent booleans; setting one does not clear
        // the others.
        return virtualCell;
    }

    public void setVirtualCell(boolean virtualCell) {
        this.virtualCell = virtualCell;
    }
}

