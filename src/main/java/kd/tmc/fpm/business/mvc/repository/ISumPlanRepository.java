/*
 * Reads and writes summary plan records, their approved amounts and the summary configuration.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;

public interface ISumPlanRepository {

    SumPlanRecord loadSumPlanRecord(Long sumPlanRecordId);

    /** The record of the summary org in the report period; null when there is none. */
    SumPlanRecord loadSumPlanRecord(Long reportOrgId, Long reportPeriodId);

    List<SumPlanRecord> loadSumPlanRecord(List<Long> reportOrgIds, Long reportPeriodId);

    /** The summary configuration of the system that applies to the report type; null when none. */
    SumPlanParamConfig loadSumConfigBySystem(Long systemId, Long reportPeriodTypeId);

    List<Long> saveSumPlanRecord(List<SumPlanRecord> sumPlanRecords);

    ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanRecordId);

    /** The approved amount rows of the records; onlyWithReportData drops rows without a data row. */
    List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumIds(List<Long> sumPlanRecordIds, boolean onlyWithReportData);

    /** Adds rows (report data id, approved amount) to an approved amount record; returns how many were added. */
    int appendApprovedAmtDetails(Long approvedAmountRecordId, List<ApprovedAmountAmtDetailInfo> details);
}
