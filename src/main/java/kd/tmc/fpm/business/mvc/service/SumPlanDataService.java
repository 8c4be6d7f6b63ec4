/*
 * Writes the result of a summary calculation: updated plan report rows, the summary report's
 * rows and sum records, and the summary record.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;

public interface SumPlanDataService {

    void batchSaveSumPlanUpdateInfo(SumPlanUpdateInfo sumPlanUpdateInfo);
}
