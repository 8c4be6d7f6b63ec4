/*
 * Brings the data cube of a report's fund plan system up to date with the report.
 */
package kd.tmc.fpm.business.dataproc.save;

public interface ISyncShrekReportDataService {

    void syncReport(Long reportId);
}
