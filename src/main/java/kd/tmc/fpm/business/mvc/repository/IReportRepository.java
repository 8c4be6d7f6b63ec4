/*
 * Repository contract for reading, writing and moving Report aggregates through their workflow.
 * Reads come in several weights: full loads, loads with all dimensions, and simple loads in which
 * a ReportNeedPropDTO, given directly or filled by a consumer, selects the properties to fetch.
 * ReportQDTO carries the filter for the query-based variants. Writes cover saving a report, batch
 * updates, saving without data, and submit, audit, unAudit and unSubmit by report id. Parent and
 * child lookups connect reports by org, period and body-system ids.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;

public interface IReportRepository {
    Map<ReportUniqueCondition, Boolean> loadReportGenInfo(List<ReportUniqueCondition> reportUniqueConditionList);

    ReportPrepare loadReportPrepare(Long org);

    Report loadReport(long reportId);

    Report loadReportInfo(DynamicObject dy);

    Report loadReportWithAllDimension(long reportId);

    List<Report> loadReportWithAllDimension(Set<Long> reportId);

    List<Report> loadReportWithAllDimensionByParam(ReportQDTO param);

    List<Report> loadReport(Set<Long> reportId);

    Map<Long, String> loadReportNumber(Set<Long> reportIdSet);

    Map<Long, Long> loadReportSystemId(Collection<Long> reportId);

    /**
     * The first overload takes a prepared ReportNeedPropDTO; the next one hands a consumer a DTO
     * to fill instead.
     */
    List<Report> loadSimpleReport(Set<Long> reportId, ReportNeedPropDTO needProp);

    List<Report> loadSimpleReport(Set<Long> reportId, Consumer<ReportNeedPropDTO> needPropConsumer);

    List<Report> loadSimpleReport(ReportQDTO param, Consumer<ReportNeedPropDTO> needPropConsumer);

    Set<Long> queryReportIdSet(ReportQDTO param);

    Report saveReport(Report report);

    @Deprecated
    Report saveReport(Report report, boolean isImport);

    void updateReport(List<? extends Report> report);

    @Deprecated
    void updateReport(List<? extends Report> report, boolean isImport);

    void save(DynamicObject dy);

    void submit(long reportId);

    void audit(long reportId);

    void unAudit(long reportId);

    void unSubmit(long reportId);

    List<Long> saveReportWithoutData(List<Report> reportList);

    @Deprecated
    List<Long> saveReportWithoutData(List<Report> reportList, boolean isImport);

    /**
     * 通过子报表,获取父报表
     * @param subReportOrg 子报表中的组织ID
     * @param subReportPeriod 子报表中的期间ID
     * @param subReportBodySysId 子报表中的体系ID
     */
    Report queryParentReport(Long subReportOrg, Long subReportPeriod, Long subReportBodySysId);

    /**
     * 通过子报表,获取父报表
     * @param subReportId 子报表的ID
     */
    Long queryParentReportId(Long subReportId);

    List<Report> querySubReport(Long parentReportId);

    List<Long> querySubReportId(Long parentReportId);

    List<Long> querySubReportId(List<Long> parentReportId);

    void updateBaseInfo(List<ReportUpdateDTO> reportUpdateList);

    List<Report> loadReport(ReportQDTO param);

    /**
     * The consumer is handed a ReportQDTO so the caller can add criteria beyond org and period
     * before the query runs.
     */
    List<Report> loadReport(Long org, Long period, Consumer<ReportQDTO> reportQueryFilterHandler);

    Report loadReport(Long org, Long period, Long body, Long reportType);

    void deleteAuxDataList(Report report);

    Map<Long, Set<Long>> getExistsReportId(Consumer<ReportQDTO> reportQueryFilterHandler);

    /**
     * A single source id may map to several report data ids within the one report, hence the list
     * values.
     */
    Map<Long, List<Long>> getSourceId2ReportDataIdMap(Long reportId, Collection<Long> sourceId);

    /**
     * This is the inverse direction of getSourceId2ReportDataIdMap, built for a whole report
     * instead of a chosen set of source ids.
     */
    Map<Long, List<Long>> getReportDataId2SourceIdMapByReportId(Long reportId);

    Set<Long> loadReportIdsByParam(ReportQDTO queryDTO);

    List<VerifyReport> getReportForVerifyRule(Collection<Long> reportIds);

    List<Report> loadReportForInnerTradeMatch(ReportQDTO queryDTO);

    List<Report> getReportForEvaluteAmt(Collection<Long> reportIds);

    /**
     * The default returns null rather than an empty map, so callers must handle null from
     * implementations that do not override it.
     */
    default Map<Long, Report> getReportForControl(Collection<Long> reportIds) {return null;}

    /**
     * As with getReportForControl, the default yields null; selectProps names the properties to
     * fetch for each report.
     */
    default Map<Long, DynamicObject> queryReportByIds(Collection<Long> reportIds, String selectProps) {return null;}
}
