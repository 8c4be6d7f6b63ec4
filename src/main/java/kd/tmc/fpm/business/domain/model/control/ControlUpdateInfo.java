package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次控制执行要写回的变更：新增及更新的执行记录
 */
public class ControlUpdateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<PlanExecuteRecord> savePlanExecuteRecordList = new ArrayList<>(8);
    private final Map<Long, PlanExecuteRecord> updatePlanExecuteRecordMap = new LinkedHashMap<>(8);

    public void addSavePlanExecuteRecord(PlanExecuteRecord record) {
        savePlanExecuteRecordList.add(record);
    }

    /**
     * 同一记录多次更新只保留最后一次
     */
    public void addUpdatePlanExecuteRecord(PlanExecuteRecord record) {
        updatePlanExecuteRecordMap.put(record.getId(), record);
    }

    public List<PlanExecuteRecord> getSavePlanExecuteRecordList() {
        return savePlanExecuteRecordList;
    }

    public List<PlanExecuteRecord> getUpdatePlanExecuteRecordList() {
        return new ArrayList<>(updatePlanExecuteRecordMap.values());
    }
}

