/*
 * Reads control strategies and writes plan execution records.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

public interface IControlRepository {

    List<ControlStrategy> loadStrategy(Collection<Long> systemIds, boolean onlyEnable);

    /** The strategy of the system for the report type that applies to the org; null when none. */
    ControlStrategy loadStrategy(Long systemId, Long reportTypeId, Long reportOrgId, boolean onlyEnable);

    void savePlanExecuteRecord(List<PlanExecuteRecord> planExecuteRecords);
}
