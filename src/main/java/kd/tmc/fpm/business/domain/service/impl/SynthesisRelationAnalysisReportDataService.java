/*
 * Relation data service of the synthesis query: queries like its parent, but returns no data when
 * the condition processors have left no report matching the header.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 综合查询关联取数：查询条件处理后没有符合表头的报表时不取数
 */
public class SynthesisRelationAnalysisReportDataService extends RelationAnalysisReportDataService {

    /**
     * getMemberIds reads this flag only through the two overrides. queryReportDataList resets it
     * on each call, and beforeSearch sets it, so it can only affect the result if beforeSearch
     * runs within the parent query.
     */
    private boolean noReport;

    public SynthesisRelationAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
    }

    @Override
    protected List<ReportData> queryReportDataList() {
        noReport = false;
        List<ReportData> dataList = super.queryReportDataList();
        // An empty list replaces the parent's rows, so nothing comes back when no report matched
        // the header.
        return noReport ? new ArrayList<>(0) : dataList;
    }

    @Override
    protected void beforeSearch(Object queryDTO) {
        super.beforeSearch(queryDTO);
        if (queryDTO instanceof ReportDataQueryObject) {
            List<Long> reportIds = ((ReportDataQueryObject) queryDTO).getReportIdS();
            // Null means no report restriction was set and leaves the flag false. Only an empty
            // list, which SynthesisRelationQueryConditionProcessor writes when nothing matches,
            // marks that there is no report.
            noReport = reportIds != null && reportIds.isEmpty();
        }
    }
}
