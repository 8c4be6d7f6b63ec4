/*
 * A calculation run on a report in place: the amounts of the report's rows are recomputed and
 * written back onto the same ReportData objects.
 */
package kd.tmc.fpm.business.mvc.service.calculate;

import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;

public interface ReportCalculateService {

    void calculateReport(ReportCalculateDTO reportCalculateDTO);
}
