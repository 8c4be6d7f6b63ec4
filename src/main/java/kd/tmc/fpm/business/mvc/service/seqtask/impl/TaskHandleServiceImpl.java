/*
 * Stores sequential task records as "fpm_seqtaskrecord" objects, one per TaskRecord, keyed by the
 * record id. A record without an id gets a new one when it is first saved.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * saveTask and convert map the same eleven fields in both directions between TaskRecord and the
 * stored object. A field added to one must be added to the other and to FIELDS.
 */
public class TaskHandleServiceImpl implements TaskHandleService {

    public static final String ENTITY = "fpm_seqtaskrecord";

    /**
     * Field list loaded by queryTasks; convert reads exactly these fields.
     */
    private static final String FIELDS = "id,name,tasktype,objectid,objectentitynumber,tasknum,createtime,groupid,status,taskinfo,retry";

    @Override
    public void saveTask(TaskRecord taskRecord) {
        FpmAssertUtil.isNotNull(taskRecord, "task record is null");
        // A null or zero id counts as new and gets a global id. The id is set on the caller's
        // record, so the caller sees it after saving.
        if (taskRecord.getId() == null || taskRecord.getId() == 0L) {
            taskRecord.setId(DB.genGlobalLongId());
        }
        // A missing create time is filled with now and also written back to the record. The clean
        // task's cut-off and the createtime ordering rely on it.
        if (taskRecord.getCreateTime() == null) {
            taskRecord.setCreateTime(new Date());
        }
        DynamicObject dy;
        // An existing object is loaded and overwritten field by field (update). Otherwise a new
        // object with the record's id is created (insert).
        if (TmcDataServiceHelper.exists(taskRecord.getId(), ENTITY)) {
            dy = TmcDataServiceHelper.loadSingle(taskRecord.getId(), ENTITY);
        } else {
            dy = TmcDataServiceHelper.newDynamicObject(ENTITY);
            dy.set("id", taskRecord.getId());
        }
        dy.set("name", taskRecord.getName());
        dy.set("tasktype", taskRecord.getTaskType());
        dy.set("objectid", taskRecord.getObjectId());
        dy.set("objectentitynumber", taskRecord.getObjectEntityNumber());
        dy.set("tasknum", taskRecord.getTaskNum());
        dy.set("createtime", taskRecord.getCreateTime());
        dy.set("groupid", taskRecord.getGroupId());
        dy.set("status", taskRecord.getStatus());
        dy.set("taskinfo", taskRecord.getTaskInfo());
        dy.set("retry", taskRecord.getRetry());
        TmcDataServiceHelper.save(new DynamicObject[]{dy});
    }

    @Override
    public boolean saveTaskIfNotRepeat(TaskRecord taskRecord) {
        FpmAssertUtil.isNotNull(taskRecord, "task record is null");
        // A duplicate is a task of the same type still WAITING or RUNNING. With an objectId it
        // must match that object; without one it must have identical taskinfo text.
        QFilter filter = new QFilter("tasktype", "=", taskRecord.getTaskType())
                .and("status", "in", Arrays.asList(TaskStatus.WAITING.name(), TaskStatus.RUNNING.name()));
        if (taskRecord.getObjectId() != null) {
            filter.and("objectid", "=", taskRecord.getObjectId());
        } else {
            filter.and("taskinfo", "=", taskRecord.getTaskInfo());
        }
        // The record's own id is excluded, so saving an already stored task again is not counted
        // as its own duplicate.
        if (taskRecord.getId() != null) {
            filter.and("id", "!=", taskRecord.getId());
        }
        // When a duplicate exists nothing is saved and false is returned.
        if (TmcDataServiceHelper.count(ENTITY, filter.toArray()) > 0) {
            return false;
        }
        saveTask(taskRecord);
        return true;
    }

    @Override
    public List<TaskRecord> queryTasks(List<String> statusList, Date createTimeEnd) {
        // The createtime bound is strictly less than, and records come back ordered by createtime,
        // oldest first.
        QFilter filter = new QFilter("status", "in", statusList);
        if (createTimeEnd != null) {
            filter.and("createtime", "<", createTimeEnd);
        }
        DynamicObject[] dys = TmcDataServiceHelper.load(ENTITY, FIELDS, filter.toArray(), "createtime");
        // No matches give an empty list rather than null.
        if (EmptyUtil.isEmpty(dys)) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(dys).map(this::convert).collect(Collectors.toList());
    }

    @Override
    public int deleteTasks(List<Long> taskIds) {
        // An empty or null list returns 0 without a delete call.
        if (EmptyUtil.isEmpty(taskIds)) {
            return 0;
        }
        return DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", taskIds)});
    }

    private TaskRecord convert(DynamicObject dy) {
        TaskRecord record = new TaskRecord();
        record.setId(dy.getLong("id"));
        record.setName(dy.getString("name"));
        record.setTaskType(dy.getString("tasktype"));
        Object objectId = dy.get("objectid");
        // objectid is read as a raw value and converted through its text, so numeric types parse
        // to Long. A null stays null.
        record.setObjectId(objectId == null ? null : Long.valueOf(String.valueOf(objectId)));
        record.setObjectEntityNumber(dy.getString("objectentitynumber"));
        record.setTaskNum(dy.getInt("tasknum"));
        record.setCreateTime(dy.getDate("createtime"));
        record.setGroupId(dy.getString("groupid"));
        record.setStatus(dy.getString("status"));
        record.setTaskInfo(dy.getString("taskinfo"));
        record.setRetry(dy.getInt("retry"));
        return record;
    }
}
