/*
 * Submits one report by passing its id as a single-element set to ReportBizService's batch submit.
 */
package kd.tmc.fpm.business.service.report;

import java.util.Collections;

import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;

public class ReportPlanSubmitSingleNaviService {

    public void submit(Long id) {
        ReportBizService reportBizService = new ReportBizService();
        reportBizService.batchSubmitReport(Collections.singleton(id));
    }
}
