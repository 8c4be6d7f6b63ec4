/*
 * Builds one spreadsheet Cell from a ReportCalcVal and the dimension type given to the
 * constructor. convter copies position, span, level, lock state and flags onto a new cell. It then
 * derives a style mark through AuxiliaryCellStyleConvert and calls the subclass hook for feature
 * values. Next it runs the display value through dealValue, adds padding for dimension labels, and
 * lets setCellStyle adjust the generated style before attaching it. Subclasses must implement
 * setFeatureVal and may override dealValue and setCellStyle.
 */
package kd.tmc.fpm.business.spread.generator.report.cell;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

public abstract class AbsCellConvterStrategy implements ICellDisplayTypeStyleDeal {

    private ReportCalcVal calcVal;

    private CellDimTypeEnum cellDimType;

    private CellStyleInfo styleInfo;

    /**
     * convter replaces this with a fresh Cell on every call, so each call returns a distinct cell.
     */
    private Cell cell;
    /**
     * 单元格创建入口
     * @return
     */
    public Cell convter() {
        cell = new Cell();
        // The data id is copied only when non-empty; otherwise the cell keeps its default.
        if(!EmptyUtil.isEmpty(calcVal.getDataId())){
            cell.setDataId(calcVal.getDataId());
        }
        cell.setRow(calcVal.getRow());
        cell.setCol(calcVal.getCol());
        cell.setRowSpan(calcVal.getRowSpan());
        cell.setColSpan(calcVal.getColSpan());
        cell.setLevel(calcVal.getLevel());

        //基础属性定义
        cell.setLock(!calcVal.isEnable());
        cell.setFormula(calcVal.getExcelFormula());
        cell.setDisplayType(calcVal.getDisplayType());
        cell.setSummary(calcVal.isSummary());
        cell.setCellDimType(cellDimType);
        cell.setInitDirty(calcVal.isDirty());
        cell.setSourceIdList(calcVal.getSourceIdList());

        // The same auxiliary info supplies the style mark here and the full style later, so both
        // come from one reading of calcVal and the dimension type.
        AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = new AuxiliaryCellStyleConvert().toAuxiliaryCellStyle(calcVal, cellDimType);
        cell.setCellStyleMark(auxiliaryCellStyleInfo.toCellStyleMark());

        /* ----------- *
         * 处理特征信息 *
         * ----------- */
        setFeatureVal(cell, calcVal);

        // dealValue runs before padding, so any subclass formatting ends up inside the padded
        // text.
        Object displayVal = dealValue(calcVal.getDisplayVal());
        // Padding applies to column and row dimension labels, and to extension-dimension cells
        // only when they are locked, which is when calcVal is not enabled.
        if(cellDimType == CellDimTypeEnum.COLDIMS
                || cellDimType == CellDimTypeEnum.ROWDIMS
                || (cellDimType == CellDimTypeEnum.EXTDIMS && cell.isLock())) {
            StringBuilder stringBuilder = new StringBuilder("   %s   ");
            // Row labels are indented by level, seven spaces per level. For example, level 2 with
            // value "A" gives 14 spaces, then "   A   ".
            if(cellDimType == CellDimTypeEnum.ROWDIMS) {
                for(int i=0; i<cell.getLevel(); i++){
                    stringBuilder.insert(0, "       ");
                }
            }
            displayVal = String.format(stringBuilder.toString(), displayVal);
        }
        cell.setDisplayValue(displayVal);
        cell.setValue(calcVal.getValue());

        // The trim removes the padding added above before the marker is appended, so "   A   "
        // becomes "A *".
        if (cell.getDisplayType() == DisplayTypeEnum.MUSTRECORD) {
            cell.setDisplayValue(String.format("%s *", cell.getDisplayValue().toString().trim()));
        }
        // This replaces the style made in the constructor, and setCellStyle edits the same object
        // that is attached to the cell next.
        styleInfo = auxiliaryCellStyleInfo.generateStyle();
        setCellStyle(cell, styleInfo, cellDimType);

        cell.setStyleInfo(styleInfo);
        return cell;
    }

    /**
     * 展示值处理(可选)
     * @param obj
     * @return
     */
    protected Object dealValue(Object obj) {
        return obj;
    }

    /**
     * Empty hook, called with the generated style after the display value is final.
     */
    protected void setCellStyle(Cell cell, CellStyleInfo cellStyleInfo, CellDimTypeEnum cellDimType) {

    }

    private void setSpecialStyle(CellStyleInfo cellStyleInfo, DisplayTypeEnum displayTypeEnum) {
        if(displayTypeEnum == null || DisplayTypeEnum.NORMAR == displayTypeEnum) {
            normal(cellStyleInfo);
        } else if(displayTypeEnum != null && DisplayTypeEnum.WARNING == displayTypeEnum) {
            warning(cellStyleInfo);
        } else if(displayTypeEnum != null && DisplayTypeEnum.ERROR == displayTypeEnum) {
            error(cellStyleInfo);
        } else if(displayTypeEnum != null && DisplayTypeEnum.MUSTRECORD == displayTypeEnum) {
            mustRecord(cellStyleInfo);
        }
    }

    /**
     * Called after the base attributes and style mark are set and before the display value is
     * computed.
     */
    protected abstract void setFeatureVal(Cell cell, ReportCalcVal calcVal);

    public AbsCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        this.calcVal = calcVal;
        this.cellDimType = cellDimType;

        this.styleInfo = new CellStyleInfo();
    }

    /**
     * With only this private constructor besides the two-argument one, subclasses must pass
     * calcVal and the dimension type.
     */
    private AbsCellConvterStrategy(){}
}
