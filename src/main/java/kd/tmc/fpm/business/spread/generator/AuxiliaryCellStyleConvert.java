/*
 * Turns a calculation cell and the sheet area it sits in into the auxiliary info that decides the
 * cell's style.
 */
package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;

/**
 * 由计算单元及其所在区域得出样式辅助信息
 */
public class AuxiliaryCellStyleConvert {

    public AuxiliaryCellStyleInfo toAuxiliaryCellStyle(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        AuxiliaryCellStyleInfo info = new AuxiliaryCellStyleInfo();
        info.setCellDimType(cellDimType);
        info.setCellType(calcVal.getValueType() == null ? null : calcVal.getValueType().getReportCellType());
        info.setDisplayType(calcVal.getDisplayType());
        info.setSummary(calcVal.isSummary());
        info.setTotalSummary(calcVal.isTotalSummary());
        info.setLock(!calcVal.isEnable());
        info.setLevel(cellDimType == CellDimTypeEnum.ROWDIMS ? calcVal.getLevel() : 0);
        return info;
    }
}
