/*
 * Saves the data rows of reports.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IReportDataSaveService {

    /** Saves the report's data rows: new and dirty rows are written, rows no longer in it deleted. */
    FpmOperateResult<Boolean> saveReportData(Report report);

    /** Writes the given rows (each under its own report); rows not given stay as they are. */
    FpmOperateResult<Boolean> saveReportData(List<ReportData> reportDataList, Long systemId);
}
