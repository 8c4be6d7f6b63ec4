/*
 * Reads report data rows by query conditions.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;
import java.util.function.Consumer;

import kd.tmc.fpm.business.domain.model.report.ReportData;

public interface IReportDataQueryService {

    List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject);

    /** The consumer fills the conditions; the rows come back as report data of any system. */
    List<ReportData> queryReportDataForAllSystem(Consumer<ReportDataQueryObject> queryObjectConsumer);
}
