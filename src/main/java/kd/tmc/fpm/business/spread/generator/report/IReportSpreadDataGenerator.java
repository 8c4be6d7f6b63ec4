/*
 * Spreadsheet generator: builds the spreadsheet book of one page's calculation model, with a cell
 * for each of its header, data and other cells.
 */
package kd.tmc.fpm.business.spread.generator.report;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 由一页计算模型生成表格
 */
public interface IReportSpreadDataGenerator {

    Book generate(ReportCalcModel reportCalcModel);
}
