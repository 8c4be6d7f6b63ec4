/*
 * Report model executor that runs its steps in order on a new report model, logging the time each
 * step takes.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * 顺序执行处理步骤的报表模型生成器
 */
public class ReportDataProcessExecutor implements IReportDataProcessExecutor {

    private static final Log logger = LogFactory.getLog(ReportDataProcessExecutor.class);

    private final List<IReportDataProcessAction> actionList;

    public ReportDataProcessExecutor(List<IReportDataProcessAction> actionList) {
        // The list is copied, so later changes to the caller's list do not change the steps of
        // this executor.
        this.actionList = new ArrayList<>(actionList);
    }

    @Override
    public ReportModel executeAction() {
        // Each call starts from a new model, so two calls run every step again and return separate
        // models.
        ReportModel reportModel = new ReportModel();
        for (IReportDataProcessAction action : actionList) {
            long start = System.currentTimeMillis();
            // All steps work on the same model in list order, so each step sees what the earlier
            // steps put into it. An exception here ends the loop, skips the timing log and reaches
            // the caller.
            action.execute(reportModel);
            logger.info("{} costtime: {}ms", action.getClass().getSimpleName(), System.currentTimeMillis() - start);
        }
        return reportModel;
    }

    @Override
    public List<IReportDataProcessAction> getActionList() {
        // Returns the internal copy, so changes made through it affect later runs.
        return actionList;
    }
}
