/*
 * Reads control strategies and writes plan execution records.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;

import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

public interface IControlRepository {

    List<ControlStrategy> loadStrategy(Collection<Long> systemIds, boolean onlyEnable);

    /** The strategy of the system for the report type that applies to the org; null when none. */
    ControlStrategy loadStrategy(Long systemId, Long reportTypeId, Long reportOrgId, boolean onlyEnable);

    void savePlanExecuteRecord(List<PlanExecuteRecord> planExecuteRecords);

    /** Rewrites stored execution records with the given values. */
    void updatePlanExecuteRecord(List<PlanExecuteRecord> planExecuteRecords);

    void deletePlanExecuteRecord(List<Long> planExecuteRecordIds);

    /** Every execution record of the business bills. */
    List<PlanExecuteRecord> loadPlanExecuteRecordByBillId(Set<Long> billIds);

    /** Every execution record with one of the control trace ids. */
    List<PlanExecuteRecord> loadPlanExecuteRecordByTraceId(Set<Long> controlTraceIds);

    /** The control execution time setting of the system; null when it has none. */
    ControlTime loadControlTime(Long systemId);

    /** The enabled match rules of the bill entity, with their mappings. */
    List<BillMatchRule> loadBillMatchRule(String entityType);

    void saveBillControlTraceIdInfo(List<BillControlTraceIdInfo> traceIdInfoList);

    List<BillControlTraceIdInfo> loadBillControlTraceIdInfo(Set<Long> businessBillIds);
}
