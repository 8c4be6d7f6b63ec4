/*
 * Keeps the links between in/out collect bills and the report data rows planned from them.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public interface IInOutCollectSaveService {

    /** After report data was saved: relinks the collect bills of the ids to the saved rows. */
    void saveOrUpdateReportRelation(List<Long> ids, DataSaveResult dataSaveResult);

    void saveOrUpdateReportRelation(Report report, Map<Long, List<ReportData>> bizBillAndRDMap);

    void updateInOutCollectStsByReportAudit(Set<Long> reportIds);

    void updateInOutCollectStsByReportUnAudit(Set<Long> reportIds);

    void deleteReportRelation(Set<Long> reportIdSet);
}
