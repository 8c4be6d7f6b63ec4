/*
 * Cell converter of report sheets: locks cells that hold a formula or a summary, and shows an
 * amount or percent cell that has no display value by its plain value.
 */
package kd.tmc.fpm.business.spread.generator.report.cell;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 报表单元格转换：带公式或汇总的单元格锁定，无展示值的金额/百分比单元格以其值展示
 */
public class ReportCellConvterStrategy extends AbsCellConvterStrategy {

    private final ReportCalcVal calcVal;

    public ReportCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
        this.calcVal = calcVal;
    }

    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal) {
        if (calcVal.getFormula() != null || calcVal.isSummary()) {
            cell.setLock(true);
        }
    }

    @Override
    protected Object dealValue(Object obj) {
        ReportCellType type = calcVal.getValueType() == null ? null : calcVal.getValueType().getReportCellType();
        if (obj != null || !(calcVal.getValue() instanceof Number) || (type != ReportCellType.AMOUNT && type != ReportCellType.PERCENT)) {
            return obj;
        }
        Object value = calcVal.getValue();
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }
}
