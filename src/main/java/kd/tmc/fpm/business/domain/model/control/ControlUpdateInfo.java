/*
 * The changes one control run writes back: plan execution records to add, update (the last update
 * of a record wins) or delete, and per plan data id the sums of occupied (lock) and actual amount
 * changes. ControlExecuteManager saves them in one transaction and adds the sums to the plan data.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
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
    private final List<Long> deletePlanExecuteRecordIdList = new ArrayList<>(4);
    /** <计划数据id, 预占金额变动> */
    private final Map<Long, BigDecimal> lockAmtChangeMap = new LinkedHashMap<>(8);
    /** <计划数据id, 实占金额变动> */
    private final Map<Long, BigDecimal> actAmtChangeMap = new LinkedHashMap<>(8);

    public void addDeletePlanExecuteRecordId(Long recordId) {
        if (!deletePlanExecuteRecordIdList.contains(recordId)) {
            deletePlanExecuteRecordIdList.add(recordId);
        }
    }

    public List<Long> getDeletePlanExecuteRecordIdList() {
        return deletePlanExecuteRecordIdList;
    }

    /**
     * 记下计划数据的执行金额变动：预占类计入预占金额，否则计入实占金额
     */
    public void addReportDataAmtChange(Long reportDataId, boolean occupy, BigDecimal amt) {
        if (reportDataId == null || amt == null || amt.signum() == 0) {
            return;
        }
        (occupy ? lockAmtChangeMap : actAmtChangeMap).merge(reportDataId, amt, BigDecimal::add);
    }

    public Map<Long, BigDecimal> getLockAmtChangeMap() {
        return lockAmtChangeMap;
    }

    public Map<Long, BigDecimal> getActAmtChangeMap() {
        return actAmtChangeMap;
    }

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

