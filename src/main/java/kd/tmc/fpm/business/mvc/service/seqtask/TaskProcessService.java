/*
 * Handler of one kind of sequential task (TaskType). doProcess runs the task described by the
 * record's JSON task info and may change the record's status and retry count; a failure is thrown.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public interface TaskProcessService {

    void doProcess(TaskRecord taskRecord);

    TaskType getTaskType();
}
