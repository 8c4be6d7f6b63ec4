/*
 * A step in building a report model (laying out the template, filling the data, breaking down the
 * formulas, calculating), run in order on the same report model.
 */
package kd.tmc.fpm.business.spread.generator.actions;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

/**
 * 报表模型的一个处理步骤（生成表样、填充数据、拆解公式、计算等），按顺序作用于同一个报表模型
 */
public interface IReportDataProcessAction {

    void execute(ReportModel reportModel);
}
