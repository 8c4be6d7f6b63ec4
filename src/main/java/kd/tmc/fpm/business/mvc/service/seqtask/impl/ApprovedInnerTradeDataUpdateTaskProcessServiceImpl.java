/*
 * Refreshes approved internal trade data for one summary record as a sequential task. doProcess
 * reads sumRecordId and systemId from the task's JSON info, marks the record DONE and passes both
 * ids to the inner trade check service. A failed result sets retry on the record and throws a
 * business exception that carries the joined messages.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.service.innertrade.impl.ReportInnerTradeCheckServiceImpl;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * @Description <p> 更新内部交易数据任务 </p>
 */
public class ApprovedInnerTradeDataUpdateTaskProcessServiceImpl implements TaskProcessService {

    private final IReportInnerTradeCheckService iReportInnerTradeCheckService = new ReportInnerTradeCheckServiceImpl();

    @Override
    public void doProcess(TaskRecord taskRecord) {
        String taskInfo = taskRecord.getTaskInfo();
        Map<String, Object> params = SerializationUtils.fromJsonString(taskInfo, HashMap.class);
        Object sumRecordId = params.get("sumRecordId");
        Object systemId = params.get("systemId");

        FpmAssertUtil.isNotNull(sumRecordId, "sum record id is null");
        FpmAssertUtil.isNotNull(systemId, "systemId id is null");

        // Status is set before the update, so the record already reads DONE when the failure
        // branch below throws.
        taskRecord.setStatus(TaskStatus.DONE.name());

        FpmOperateResult<Void> auditResult = iReportInnerTradeCheckService.updateApprovedInnerTradeData(
                Long.parseLong(String.valueOf(systemId)), Long.valueOf(String.valueOf(sumRecordId)));
        if (!auditResult.isSuccess()) {
            // Retry is set to 9 before throwing; the messages are joined with ';', with an empty
            // list handed to getOrDefault as the fallback.
            taskRecord.setRetry(9);
            throw new KDBizException(String.join(";", CommonUtils.getOrDefault(auditResult.getMessageList(), new ArrayList<>(0))));
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.UPDATE_APPROVED_INNER_TRADE_DATA_TASK;
    }
}
