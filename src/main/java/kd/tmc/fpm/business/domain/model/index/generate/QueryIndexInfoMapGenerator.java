/*
 * Builds the QueryIndexInfo of report rows: each row is indexed by its id under the members it
 * takes in the system's main dimensions, so rows can be looked up by a main-dimension coordinate.
 */
package kd.tmc.fpm.business.domain.model.index.generate;

import java.util.List;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class QueryIndexInfoMapGenerator {

    private QueryIndexInfoMapGenerator() {
    }

    public static <K> QueryIndexInfo<K, ReportData> buildReportDataIndex(List<ReportData> reportDataList, FundPlanSystem system) {
        return buildReportDataIndex(reportDataList, system, rd -> true);
    }

    /**
     * Indexes the rows the filter accepts. A row's coordinate holds its main dimensions (detail
     * fields and virtual dimensions left out, and, with a system, only dimensions that are main
     * dimensions of it) with their member ids. The key type is the row id's (Long).
     */
    @SuppressWarnings("unchecked")
    public static <K> QueryIndexInfo<K, ReportData> buildReportDataIndex(List<ReportData> reportDataList, FundPlanSystem system,
                                                                     Predicate<ReportData> filter) {
        QueryIndexInfo<K, ReportData> indexInfo = new QueryIndexInfo<>(reportDataList == null ? 0 : reportDataList.size());
        if (reportDataList == null) {
            return indexInfo;
        }
        for (ReportData reportData : reportDataList) {
            if (reportData == null || (filter != null && !filter.test(reportData))) {
                continue;
            }
            indexInfo.updateIndex(new WarpBean<>((K) reportData.getId(), mainDimensionInfo(reportData, system), reportData));
        }
        return indexInfo;
    }

    private static DimensionInfoBean mainDimensionInfo(ReportData reportData, FundPlanSystem system) {
        DimensionInfoBean bean = new DimensionInfoBean();
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        if (dimList == null || dimValList == null) {
            return bean;
        }
        for (int i = 0; i < dimList.size() && i < dimValList.size(); i++) {
            TemplateDim dim = dimList.get(i);
            if (dim == null || dim.isDetailDim() || dim.isViDim()) {
                continue;
            }
            if (system != null && system.getMainDimensionByDimensionId(dim.getDimensionId()) == null) {
                continue;
            }
            bean.addDimensionInfo(dim.getDimensionId(), dimValList.get(i));
        }
        return bean;
    }
}
