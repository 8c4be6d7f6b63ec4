/*
 * An analysis report: a Report built from an analysis template and query header, plus its analysis
 * type, the statistics dimension and the dimensions it is summed over. addSumDimensionId adds a
 * dimension once; the build adds the currency, org and period dimensions placed on the page.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.List;

/**
 * 分析表：按分析模板汇集的报表数据
 */
public class AnalysisReport extends Report {
    private static final long serialVersionUID = 1L;

    private String analysisReportType;
    private Long statisticsDim;
    private List<Long> sumDimensionIdList = new ArrayList<>(4);

    /**
     * 记下需按其汇总的维度，重复的只记一次
     */
    public void addSumDimensionId(Long dimensionId) {
        if (dimensionId != null && !sumDimensionIdList.contains(dimensionId)) {
            sumDimensionIdList.add(dimensionId);
        }
    }

    public String getAnalysisReportType() {
        return analysisReportType;
    }

    public void setAnalysisReportType(String analysisReportType) {
        this.analysisReportType = analysisReportType;
    }

    public Long getStatisticsDim() {
        return statisticsDim;
    }

    public void setStatisticsDim(Long statisticsDim) {
        this.statisticsDim = statisticsDim;
    }

    public List<Long> getSumDimensionIdList() {
        return sumDimensionIdList;
    }

    public void setSumDimensionIdList(List<Long> sumDimensionIdList) {
        this.sumDimensionIdList = sumDimensionIdList;
    }
}

