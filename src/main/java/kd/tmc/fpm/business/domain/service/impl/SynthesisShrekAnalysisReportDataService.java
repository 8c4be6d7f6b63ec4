/*
 * Multi-dimensional data service of the synthesis query: for each org it lets the condition
 * processors fill a multi-dimensional query DTO, then queries that org's main-table data and keeps
 * the rows whose report period, amount unit and effect flag the DTO allows.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ShrekReportDataQueryDTO;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 综合查询多维取数：逐个组织组装多维查询条件，经条件处理器确定要取数的报表、报表期间、生效标识与金额单位后，
 * 取这些报表的主表数据
 */
public class SynthesisShrekAnalysisReportDataService extends AbstractAnalysisReportDataService {

    /**
     * queryReportDataList runs one query per org in orgIdList. For each org it fills a
     * ShrekReportDataQueryDTO and lets beforeSearch decide whether to search and which reports to
     * use. It then queries main-table rows through IReportDataQueryService with the org dimension
     * narrowed to that org. The returned rows are filtered in memory against the periods, amount
     * units and effect flags the DTO holds after beforeSearch.
     */
    private final IReportDataQueryService reportDataQueryService;

    public SynthesisShrekAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
        this.reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    }

    @Override
    protected List<ReportData> queryReportDataList() {
        // Both calls run once before the org loop, so every per-org query sees their effect.
        addEmptyMemberIfNeed();
        addCustomMemberIfNeed();
        // Position of the first org dimension; it stays -1 when there is none, and each query then
        // keeps the full org values.
        int orgIndex = -1;
        for (int i = 0; i < dimensionList.size(); i++) {
            if (dimensionList.get(i).getDimType() == DimensionType.ORG) {
                orgIndex = i;
                break;
            }
        }
        List<ReportData> result = new ArrayList<>(128);
        for (Long orgId : orgIdList) {
            ShrekReportDataQueryDTO shrekDTO = new ShrekReportDataQueryDTO();
            shrekDTO.setSystem(fundPlanSystem);
            shrekDTO.setReportTypeId(reportTypeId);
            shrekDTO.setOrgId(orgId);
            // The effect flag starts as "1" and may be changed by beforeSearch; a null flag
            // afterwards leaves the query without an effect-flag condition.
            shrekDTO.setEffectFlag("1");
            beforeSearch(shrekDTO);
            if (!shrekDTO.isNeedSearch()) {
                continue;
            }
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setReportIdS(shrekDTO.getReportIdList());
            queryObject.setDimIdList(dimensionList);
            // A copy of the outer list, so replacing the org entry for one org leaves dimValList
            // intact for the next. Example: orgIndex 0 and org 7 give [[7], then the other
            // dimensions' values].
            List<List<Object>> vals = new ArrayList<>(dimValList);
            if (orgIndex >= 0) {
                vals.set(orgIndex, Collections.singletonList(orgId));
            }
            queryObject.setDimValList(vals);
            queryObject.setMainTable(true);
            queryObject.setEffectFlag(shrekDTO.getEffectFlag() == null ? null : "1".equals(shrekDTO.getEffectFlag()));
            queryObject.setNeedSourceIdEntry(false);
            List<ReportDataQueryResult> results = reportDataQueryService.queryReportData(queryObject);
            for (ReportData rd : ReportHelper.convert(results)) {
                // A row is kept only if its report period is in the DTO's list, its unit is absent
                // or listed, and the flag list is empty or holds its flag as "1" or "0"; an empty
                // period list therefore drops every row.
                boolean inPeriod = shrekDTO.getReportPeriodList().contains(rd.getReportPeriodId());
                boolean inUnit = rd.getAmountUnit() == null || shrekDTO.getAmountUnitList().contains(rd.getAmountUnit().getNumber());
                boolean inFlag = shrekDTO.getEffectFlags().isEmpty() || shrekDTO.getEffectFlags().contains(rd.isEffectFlag() ? "1" : "0");
                if (inPeriod && inUnit && inFlag) {
                    result.add(rd);
                }
            }
        }
        return result;
    }
}
