/*
 * Consumes LOCAL_SEQUENT_TASK messages, whose content is a serialized TaskRecord that was stored
 * as WAITING before the message was sent: the record's task type picks its TaskProcessService
 * from TaskSequentFactory, the task is processed, marked DONE when it succeeds, and the record is
 * stored again with its new status (a failing task keeps its status and retry count and the
 * message record is marked failed).
 */
package kd.tmc.fpm.business.mq;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskSequentFactory;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

public class LocalSequentTaskConsumer extends AbstractFpmMessageConsumer {

    private final TaskHandleService taskHandleService = new TaskHandleServiceImpl();

    @Override
    protected MQBusinessTypeEnum getBusinessType() {
        return MQBusinessTypeEnum.LOCAL_SEQUENT_TASK;
    }

    @Override
    protected void consume(String msgContent) {
        TaskRecord taskRecord = SerializationUtils.fromJsonString(msgContent, TaskRecord.class);
        // A task already done (e.g. a redelivered message) is not run twice.
        if (TaskStatus.DONE.name().equals(taskRecord.getStatus())) {
            return;
        }
        TaskProcessService processService = TaskSequentFactory.getService(taskRecord.getTaskType());
        try {
            processService.doProcess(taskRecord);
            taskRecord.setStatus(TaskStatus.DONE.name());
        } finally {
            taskHandleService.saveTask(taskRecord);
        }
    }
}
