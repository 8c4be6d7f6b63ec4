/*
 * Keeps the records of sequential tasks: each task is stored before its message is sent and
 * stored again with its status after it ran.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public interface TaskHandleService {

    /** 保存（新增或更新）任务记录 */
    void saveTask(TaskRecord taskRecord);

    /**
     * 同一对象同一类型的任务尚未完成时不再保存，防止重复提交
     *
     * @return 是否保存
     */
    boolean saveTaskIfNotRepeat(TaskRecord taskRecord);

    /** 查询在指定时间之前创建的、指定状态的任务记录 */
    List<TaskRecord> queryTasks(List<String> statusList, Date createTimeEnd);

    /** 删除任务记录，返回删除条数 */
    int deleteTasks(List<Long> taskIds);
}
