/*
 * One report data row found by a query, with the report it belongs to. The row carries its
 * dimensions twice: as template dimensions (getDimList) and as dimension ids (getDimIdList), in the
 * same order as the values.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ReportDataQueryResult extends ReportData {

    private static final long serialVersionUID = 1L;

    private String reportNumber;
    private String reportName;
    private Long reportOrgId;
    private Long templateId;
    private Long reportTypeId;

    public List<Long> getDimIdList() {
        List<TemplateDim> dimList = getDimList();
        return dimList == null ? new ArrayList<>(0)
                : dimList.stream().map(d -> Objects.isNull(d) ? null : d.getDimensionId()).collect(Collectors.toList());
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }
}
