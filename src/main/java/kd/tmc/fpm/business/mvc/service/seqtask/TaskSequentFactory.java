/*
 * Maps each TaskType to the single TaskProcessService that handles it. The map is filled once by
 * the static initializer when the class loads, and both getService overloads only read it. The
 * String overload converts the name through TaskType.getByName and delegates to the TaskType
 * overload, so every caller gets the same shared instance for a given type.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.AgainInnerCancelAfterAdjustTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.ApprovedInnerTradeDataUpdateTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.ReportPlanAuditTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.ReportPlanChangeSumTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.ReportPlanUnAuditTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskCleanTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.UnCompleteApprovedRecordUpdateTaskProcessServiceImpl;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class TaskSequentFactory {

    /**
     * Keys are assigned here, not taken from each service's getTaskType, so a new task type needs
     * its own put below as well as its implementation. With initial capacity 8 and the default
     * 0.75 load factor the resize threshold is 6, so the seventh put causes one resize.
     */
    private static Map<TaskType, TaskProcessService> processServiceMap = new HashMap<>(8);

    static {
        processServiceMap.put(TaskType.REPORT_PLAN_CHANGE_TASK, new ReportPlanChangeSumTaskProcessServiceImpl());
        
        processServiceMap.put(TaskType.UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK,
                new UnCompleteApprovedRecordUpdateTaskProcessServiceImpl());
        
        processServiceMap.put(TaskType.REPORT_PLAN_AUDIT, new ReportPlanAuditTaskProcessServiceImpl());
        
        processServiceMap.put(TaskType.REPORT_PLAN_UN_AUDIT, new ReportPlanUnAuditTaskProcessServiceImpl());
        
        // 任务清理任务
        processServiceMap.put(TaskType.TASK_CLEAN, new TaskCleanTaskProcessServiceImpl());

        // 更新内部交易数据
        processServiceMap.put(TaskType.UPDATE_APPROVED_INNER_TRADE_DATA_TASK,
                new ApprovedInnerTradeDataUpdateTaskProcessServiceImpl());

        // 调整后重新触发内部抵消
        processServiceMap.put(TaskType.AGAIN_INNER_CANCEL_AFTER_ADJUST,
                new AgainInnerCancelAfterAdjustTaskProcessServiceImpl());
    }

    public static TaskProcessService getService(String taskType) {
        // The name is converted only by getByName; the null check on its result happens in the
        // overload below.
        TaskType type = TaskType.getByName(taskType);
        return getService(type);
    }

    public static TaskProcessService getService(TaskType type) {
        FpmAssertUtil.isNotNull(type, "task type is null");
        // The two assertions tell apart a missing type from a type with no registered service,
        // such as a TaskType constant that is never put in the static block.
        TaskProcessService taskProcessService = processServiceMap.get(type);
        FpmAssertUtil.isNotNull(taskProcessService, "task process service is null");

        return taskProcessService;
    }
}
