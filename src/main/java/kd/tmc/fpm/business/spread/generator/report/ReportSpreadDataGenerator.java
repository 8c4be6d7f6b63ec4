/*
 * Spreadsheet generator of a report page: converts the column headers, row headers, body cells
 * (data cells, or dimension columns of a detail report) and other cells into one sheet's cells.
 */
package kd.tmc.fpm.business.spread.generator.report;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.ReportCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 表格生成：列维表头、行维表头、正文（数据单元格为DATA，明细表的维度列为EXTDIMS）及其他单元格逐个转换为表格单元格
 */
public class ReportSpreadDataGenerator implements IReportSpreadDataGenerator {

    @Override
    public Book generate(ReportCalcModel reportCalcModel) {
        // The whole page goes into one sheet of the returned book.
        Sheet sheet = new Sheet();
        // Cells are added in this order: column headers, row headers, body, then other cells.
        addCells(sheet, reportCalcModel.getColDimValList(), CellDimTypeEnum.COLDIMS);
        addCells(sheet, reportCalcModel.getRowDimValList(), CellDimTypeEnum.ROWDIMS);
        // The body list is iterated directly, with no null check, so it must not be null.
        for (ReportCalcVal calcVal : reportCalcModel.getDataValList()) {
            // Body values that are not data cells, such as a detail report's dimension columns,
            // are typed EXTDIMS.
            sheet.addCell(new ReportCellConvterStrategy(calcVal, calcVal.isDataCell() ? CellDimTypeEnum.DATA : CellDimTypeEnum.EXTDIMS).convter());
        }
        addCells(sheet, reportCalcModel.getExtValList(), CellDimTypeEnum.EXTDIMS);
        return new Book(sheet);
    }

    private void addCells(Sheet sheet, List<ReportCalcVal> calcVals, CellDimTypeEnum cellDimType) {
        // A null list adds no cells, the same as an empty one.
        if (calcVals == null) {
            return;
        }
        for (ReportCalcVal calcVal : calcVals) {
            sheet.addCell(new ReportCellConvterStrategy(calcVal, cellDimType).convter());
        }
    }
}
