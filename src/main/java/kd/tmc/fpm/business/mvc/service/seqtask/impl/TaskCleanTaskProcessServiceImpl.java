/*
 * Removes the records of finished sequential tasks. The cut-off is the task info's endTime (a
 * time in milliseconds or a date text) when given, otherwise the creation time of the clean task
 * itself: every DONE record created before it is deleted.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;

/**
 * @Description <p> 任务清理任务 </p>
 */
public class TaskCleanTaskProcessServiceImpl implements TaskProcessService {

    private static final Log logger = LogFactory.getLog(TaskCleanTaskProcessServiceImpl.class);

    /**
     * Queries and deletes the stored task records.
     */
    private final TaskHandleService taskHandleService = new TaskHandleServiceImpl();

    @Override
    public TaskType getTaskType() {
        return TaskType.TASK_CLEAN;
    }

    @Override
    public void doProcess(TaskRecord taskRecord) {
        // With no task info an empty map is used, so endTime falls back to the creation time
        // below.
        Map<String, Object> params = EmptyUtil.isEmpty(taskRecord.getTaskInfo()) ? new HashMap<>(0)
                : SerializationUtils.fromJsonString(taskRecord.getTaskInfo(), HashMap.class);
        Date endTime = toDate(params.get("endTime"));
        if (endTime == null) {
            // The cut-off is the clean task's creation time, or the current time when that is
            // null.
            endTime = taskRecord.getCreateTime() != null ? taskRecord.getCreateTime() : new Date();
        }
        // The clean task is marked DONE before the query. Its own id is filtered out so it never
        // deletes its own record.
        taskRecord.setStatus(TaskStatus.DONE.name());
        // Only DONE records whose createtime is strictly before endTime are returned.
        List<Long> doneTaskIds = taskHandleService.queryTasks(Collections.singletonList(TaskStatus.DONE.name()), endTime)
                .stream().map(TaskRecord::getId)
                .filter(id -> !id.equals(taskRecord.getId()))
                .collect(Collectors.toList());
        // An empty id list deletes nothing and counts 0.
        int count = taskHandleService.deleteTasks(doneTaskIds);
        logger.info("任务清理任务-{}-清理{}条已完成任务", taskRecord.getId(), count);
    }

    /**
     * Converts a null or Date value as it is, and a Number as milliseconds. A text made only of
     * digits is also read as milliseconds, e.g. "86400000" is one day after the epoch. Any other
     * non-blank text is parsed as a JSON string into a Date, and blank text gives null. Negative
     * or signed numbers in text are not all digits, so they take the JSON path.
     */
    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String str = String.valueOf(value).trim();
        if (str.isEmpty()) {
            return null;
        }
        return str.chars().allMatch(Character::isDigit) ? new Date(Long.parseLong(str))
                : SerializationUtils.fromJsonString("\"" + str + "\"", Date.class);
    }
}
