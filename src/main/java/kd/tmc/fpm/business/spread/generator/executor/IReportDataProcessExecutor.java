/*
 * Report model executor: runs its list of processing steps in order and returns the report model
 * they built.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * 报表模型生成器：按顺序执行处理步骤，返回生成的报表模型
 */
public interface IReportDataProcessExecutor {

    ReportModel executeAction();

    List<IReportDataProcessAction> getActionList();
}
