/*
 * Fills in sum formulas for total-row cells when a detail template is exported, and passes every
 * other case to the parent's handling. For each total cell it picks the cells to add up. With no
 * currency column dimension it takes the whole column. For totals of subtotals it takes a
 * currency-aware set of total-row cells. Otherwise it takes the data cells found through an index
 * built with a row offset. The chosen cells are turned into the cell's formula by the parent's
 * formula helpers.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class ExportDetailReportFormulaProcessAction extends DetailReportFormulaProcessAction {
	private static final Log logger = LogFactory.getLog(ExportDetailReportFormulaProcessAction.class);
	/**
	 * Row shift used both to build the total-row index and to read a total cell's dimensions.
	 * Example: a total cell on row 10 is matched using the dimensions at row 7.
	 */
	private int rowOffset = 3;
	public ExportDetailReportFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
		super(system, report);
	}

	@Override
	protected void processSummary(ReportCalcModel reportCalcModel
			, List<ReportCalcVal> summaryDataList
			, FormulaProcessV3Action.CalcValColQueryIndex queryIndex
			, Predicate<ReportCalcVal> sumPredicate, Predicate<ReportCalcVal> colLittleSumCellFilter) {
		ReportTemplate template = report.getTemplate();
		if (template.getTemplateType() != TemplateType.DETAIL) {
			super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
			return;
		}

		if (EmptyUtil.isEmpty(summaryDataList)) {
			logger.info("不存在需要汇总的cell");
			return;
		}


		List<ReportCalcVal> totalRowCells = summaryDataList.stream().filter(sumPredicate).collect(Collectors.toList());
		// Only the first filtered cell is checked for being a total summary; if it is not one, the
		// whole list goes to the parent.
		if (EmptyUtil.isEmpty(totalRowCells) || !totalRowCells.get(0).isTotalSummary()) {
			logger.info("不存在合计行的cell");
			super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
			return;
		}

		FormulaProcessV3Action.CalcValColQueryIndex queryTotalRowIndex = buildIndex(reportCalcModel, this.rowOffset);
		ReportDataIndexQueryMap<String> indexQueryMap = queryTotalRowIndex.getIndexQueryMap();
		Map<String, ReportCalcVal> dataMap = queryTotalRowIndex.getDataMap();
		// When the column dimensions include currency, totals are split by dimension instead of
		// summing whole columns.
		Optional<TemplateDim> currencyOptional = template.getColDimList().stream().filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY).findFirst();

		for (ReportCalcVal reportCalcVal : totalRowCells) {
			int col = reportCalcVal.getCol();
			int row = reportCalcVal.getRow();

			List<ReportCalcVal> reportCalcValList;

			Map<String, Object> currencyInfoMap = null;

			if (!currencyOptional.isPresent()) {
				// Takes every data cell in the same column except this cell's own row.
				reportCalcValList = reportCalcModel.getDataValList().stream().filter(ReportCalcVal::isDataCell).filter(rcv -> rcv.getCol() == col && rcv.getRow() != reportCalcVal.getRow()).collect(Collectors.toList());
			} else if(reportCalcVal.isTotalSummaryOfLittleSummary()) {
				// A total of subtotals sums other total-row cells, and its formula also uses the
				// currency information of those cells.
				reportCalcValList = filterSumItems(totalRowCells, reportCalcVal, reportCalcModel);
				currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
			} else {
				DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(col, row - this.rowOffset);
				filterNullIfNeed(dimensionInfo);
				List<String> list = indexQueryMap.findList(dimensionInfo);

				// No indexed cell matches, so this cell's formula is left unchanged.
				if (EmptyUtil.isEmpty(list)) {
					continue;
				}

				// Keys are de-duplicated so a cell is not added twice, and only hits in the total
				// cell's own column are kept.
				reportCalcValList = list.stream().distinct().map(dataMap::get).filter(Objects::nonNull).filter(rcv -> rcv.getCol() == reportCalcVal.getCol()).collect(Collectors.toList());
			}

			// A currency map is set only on the total-of-subtotals path, which needs the
			// currency-aware formula.
			if (currencyInfoMap != null) {
				reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
				continue;
			}

			reportCalcVal.setFormula(getSumFormulaForTotalRow(reportCalcVal, reportCalcValList));
		}
	}
}
