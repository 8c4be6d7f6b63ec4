/*
 * A member of the metric dimension. A base metric stands for one amount of a report row (its
 * template metric type); an analysis metric is computed from base metrics by its value formula
 * (valStr), and its data type says whether the result is shown as a percentage.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

public class MetricMember extends DimMember {

    private static final long serialVersionUID = 1L;

    private MetricMemberTypeEnum metricType;

    private TemplateMetricType templateMetricType;

    private String valStr;

    private ReportCellType dataType;

    public MetricMemberTypeEnum getMetricType() {
        return metricType;
    }

    public void setMetricType(MetricMemberTypeEnum metricType) {
        this.metricType = metricType;
    }

    public TemplateMetricType getTemplateMetricType() {
        return templateMetricType;
    }

    public void setTemplateMetricType(TemplateMetricType templateMetricType) {
        this.templateMetricType = templateMetricType;
    }

    public String getValStr() {
        return valStr;
    }

    public void setValStr(String valStr) {
        this.valStr = valStr;
    }

    /**
     * AMOUNT when not set.
     */
    public ReportCellType getDataType() {
        return dataType == null ? ReportCellType.AMOUNT : dataType;
    }

    public void setDataType(ReportCellType dataType) {
        this.dataType = dataType;
    }
}
