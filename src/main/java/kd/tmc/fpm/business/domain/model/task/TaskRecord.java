/*
 * A sequential task record (fpm_seqtaskrecord): task type, the object it concerns, group, status,
 * retry count and the task parameters as JSON, with a builder. A record is stored as WAITING and
 * sent as a message; the local sequential task consumer runs it and stores its new status.
 */
package kd.tmc.fpm.business.domain.model.task;

import java.io.Serializable;
import java.util.Date;

/**
 * 顺序任务记录：任务类型、所属分组、状态、重试次数及任务参数（JSON）
 */
public class TaskRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String taskType;
    private Long objectId;
    private String objectEntityNumber;
    /**
     * A primitive int, so it reads 0 unless it is set.
     */
    private int taskNum;
    /**
     * The builder does not fill this in automatically; it stays null unless createTime is called.
     */
    private Date createTime;
    private String groupId;
    /**
     * A free string. Neither the setter nor the builder checks it against a fixed set of values.
     */
    private String status;
    /**
     * Kept as raw text. Nothing here parses or validates it.
     */
    private String taskInfo;
    /**
     * The builder has no retry step, so every built record starts at 0 until setRetry is called.
     */
    private int retry;

    /**
     * Each call returns a new builder that holds its own new record, so builders never share
     * state.
     */
    public static TaskRecordBuilder builder() {
        return new TaskRecordBuilder();
    }

    public static class TaskRecordBuilder {
        /**
         * The builder fills this one instance through its setters. build hands out the same
         * instance, so calling build twice returns the same object, and builder calls made after
         * build still change it.
         */
        private final TaskRecord record = new TaskRecord();

        public TaskRecordBuilder id(Long id) {
            record.setId(id);
            return this;
        }

        public TaskRecordBuilder name(String name) {
            record.setName(name);
            return this;
        }

        public TaskRecordBuilder taskType(String taskType) {
            record.setTaskType(taskType);
            return this;
        }

        public TaskRecordBuilder objectId(Long objectId) {
            record.setObjectId(objectId);
            return this;
        }

        public TaskRecordBuilder objectEntityNumber(String objectEntityNumber) {
            record.setObjectEntityNumber(objectEntityNumber);
            return this;
        }

        public TaskRecordBuilder taskNum(int taskNum) {
            record.setTaskNum(taskNum);
            return this;
        }

        public TaskRecordBuilder createTime(Date createTime) {
            record.setCreateTime(createTime);
            return this;
        }

        public TaskRecordBuilder groupId(String groupId) {
            record.setGroupId(groupId);
            return this;
        }

        public TaskRecordBuilder status(String status) {
            record.setStatus(status);
            return this;
        }

        public TaskRecordBuilder taskInfo(String taskInfo) {
            record.setTaskInfo(taskInfo);
            return this;
        }

        /**
         * Returns the record as filled so far. Fields never passed to the builder keep their
         * defaults: null objects, 0 for taskNum and retry.
         */
        public TaskRecord build() {
            return record;
        }
    }

    @Override
    public String toString() {
        // Leaves out name, object, times and taskInfo, so the printed text stays small even when
        // taskInfo is large.
        return "TaskRecord{id=" + id + ", taskType=" + taskType + ", groupId=" + groupId + ", status=" + status + ", retry=" + retry + "}";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public String getObjectEntityNumber() {
        return objectEntityNumber;
    }

    public void setObjectEntityNumber(String objectEntityNumber) {
        this.objectEntityNumber = objectEntityNumber;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(String taskInfo) {
        this.taskInfo = taskInfo;
    }

    public int getRetry() {
        return retry;
    }

    /**
     * The only way to change the retry count, since the builder does not set it.
     */
    public void setRetry(int retry) {
        this.retry = retry;
    }
}

