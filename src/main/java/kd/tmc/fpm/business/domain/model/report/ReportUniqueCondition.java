/*
 * The key of one plan report: report org, period, template and parent template, compared by value.
 * Report generation builds one per template, period and org and asks the repository which of them
 * already have a report.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Objects;

/**
 * 报表唯一性条件：编报主体、期间、模板（及上级模板）
 */
public class ReportUniqueCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long reportOrgId;
    private Long reportPeriodId;
    private Long templateId;
    private Long parentTemplateId;

    /**
     * Leaves all four fields null; two instances built this way are equal.
     */
    public ReportUniqueCondition() {
    }

    /**
     * parentTemplateId may be null; two conditions that differ only in parent template are
     * different keys.
     */
    public ReportUniqueCondition(Long reportOrgId, Long reportPeriodId, Long templateId, Long parentTemplateId) {
        this.reportOrgId = reportOrgId;
        this.reportPeriodId = reportPeriodId;
        this.templateId = templateId;
        this.parentTemplateId = parentTemplateId;
    }

    /**
     * Any subclass instance can also be equal, because the check uses instanceof rather than
     * comparing classes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReportUniqueCondition)) {
            return false;
        }
        ReportUniqueCondition that = (ReportUniqueCondition) o;
        // Objects.equals treats two nulls as equal, so a missing id matches another missing id.
        return Objects.equals(reportOrgId, that.reportOrgId) && Objects.equals(reportPeriodId, that.reportPeriodId)
                && Objects.equals(templateId, that.templateId) && Objects.equals(parentTemplateId, that.parentTemplateId);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal conditions always hash alike. Changing a
        // field after the condition is put into a HashSet or HashMap key makes it unfindable
        // there.
        return Objects.hash(reportOrgId, reportPeriodId, templateId, parentTemplateId);
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }
}

