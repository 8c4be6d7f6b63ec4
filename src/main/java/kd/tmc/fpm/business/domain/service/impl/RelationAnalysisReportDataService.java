/*
 * Loads report data for a relation analysis report from the main table, limited to effective rows
 * and without source-id entries, using the dimensions and values inherited from the base class.
 * The organisation dimension's values are queried in batches. For each batch the org slot of the
 * shared dimValList is overwritten and the query runs, and the full list is put back after the
 * loop. Results of all batches are merged and converted in one step.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Description 关联分析报表数据查询服务
 *
 */
public class RelationAnalysisReportDataService extends AbstractAnalysisReportDataService {

    //业务查询服务
    private IReportDataQueryService reportDataQueryService;

    /**
     * The relation-specific condition processor is registered once per instance, after the base
     * constructor has run.
     */
    public RelationAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport,
                                             Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
        //业务查询服务
        this.reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        //查询条件处理
        addQueryConditionProcessor(new RelationQueryConditionLogProcessorImpl());
    }

    @Override
    protected List<ReportData> queryReportDataList() {
        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        // 设置查询维度列表与维度值列表
        queryDTO.setDimIdList(dimensionList);
        queryDTO.setDimValList(dimValList);
        // 查询主表数据
        queryDTO.setMainTable(true);
        // 查询生效状态数据
        queryDTO.setEffectFlag(Boolean.TRUE);
        // 不查询来源id分录
        queryDTO.setNeedSourceIdEntry(Boolean.FALSE);

        // These run before the org values are read below, so whatever they change in the shared
        // lists is part of every batch.
        addEmptyMemberIfNeed();
        addCustomMemberIfNeed();
        // 回调
        beforeSearch(queryDTO);

        // 取出汇报对象的维度在dimenssionList中的index
        int orgIndex = -1;
        // 汇报对象维度的维度值id
        List<Object> reportOrgIdList = Collections.emptyList();
        // Only the first organisation dimension is batched. If there is none, orgIndex stays -1 and
        // a single query runs without batching.
        int size = super.dimensionList.size();
        for (int i = 0; i < size; ++i) {
            Dimension dimension = super.dimensionList.get(i);
            if (!dimension.getDimType().isOrgDim()) {
                continue;
            }

            orgIndex = i;
            reportOrgIdList = super.dimValList.get(i);
            break;
        }

        if (orgIndex < 0) {
            List<ReportDataQueryResult> allResults = new ArrayList<>(this.reportDataQueryService.queryReportData(queryDTO));
            return ReportHelper.parallelConvert(allResults);
        }

        // 一次最多查询20个
        List<List<Object>> orgSplitList = ListUtils.splitList(reportOrgIdList, 20L);
        List<ReportDataQueryResult> queryResults = new ArrayList<>(orgSplitList.size());
        for (List<Object> reportOrgIds : orgSplitList) {
            ReportDataQueryObject queryObject = queryDTO.copy();

            // 临时替换汇报对象维度值，查询后还原
            super.dimValList.set(orgIndex, reportOrgIds);

            // The same shared list is passed each time, with only this batch in the org slot. For
            // example, 45 org ids give batches of 20, 20 and 5, so three queries run.
            queryObject.setDimValList(super.dimValList);
            queryResults.addAll(this.reportDataQueryService.queryReportData(queryObject));
        }

        // Puts the full org id list back so the shared dimValList matches its state before
        // batching.
        super.dimValList.set(orgIndex, reportOrgIdList);

        return ReportHelper.parallelConvert(queryResults);
    }
}
