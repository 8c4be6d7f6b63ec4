/*
 * Unaudits a report whose unaudit operation was queued behind the roll-up lock: the report is
 * loaded with all dimensions and unaudited, which takes its data back out of the parent summary
 * report, as the unaudit operation does when it holds the lock.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

/**
 * @Description <p> 排队的报表反审核任务 </p>
 */
public class ReportPlanUnAuditTaskProcessServiceImpl extends AbstractReportMutexTaskProcessService {

    private final IReportRepository reportRepository = new ReportRepository();

    @Override
    public TaskType getTaskType() {
        return TaskType.REPORT_PLAN_UN_AUDIT;
    }

    @Override
    protected FpmOperateResult<?> process(DynamicObject reportDy, Map<String, Object> params) {
        Report report = reportRepository.loadReportWithAllDimension(reportDy.getLong("id"));
        return reportBizService.unAuditReport(report, ReportOpType.OP);
    }

    @Override
    protected ReportProcessStatus successStatus() {
        return ReportProcessStatus.SAVE;
    }
}
