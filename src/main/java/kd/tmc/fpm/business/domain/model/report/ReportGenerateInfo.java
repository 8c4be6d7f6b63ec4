/*
 * What report generation needs for one report org, period and main template: the templates to
 * generate, start and close dates, exchange rate date and exchange rate table. Generation from a
 * report preparation builds one per org, period and main template that still lacks reports.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 报表生成信息：一个编报主体、一个期间下待生成的模板及日期
 */
public class ReportGenerateInfo implements Serializable {
    /**
     * Changing this value stops previously serialized instances from being deserialized.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every reference field starts as null and has no default; generation must set each one it
     * relies on.
     */
    private Long systemId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private Long periodMemberId;
    /**
     * Together with reportOrgId and reportPeriodId, this field tells one generation info apart
     * from another.
     */
    private Long parentTemplateId;
    private Date startDate;
    private Date closeDate;
    private Date exchangeRateDate;
    private Long exchangeRateTableId;
    /**
     * The templates to generate under the main template, for this org and period.
     */
    private List<ReportTemplate> templateList;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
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

    public Long getPeriodMemberId() {
        return periodMemberId;
    }

    public void setPeriodMemberId(Long periodMemberId) {
        this.periodMemberId = periodMemberId;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    /**
     * Returns the held list itself, so changes made by the caller show up here.
     */
    public List<ReportTemplate> getTemplateList() {
        return templateList;
    }

    /**
     * Stores the given list without copying it.
     */
    public void setTemplateList(List<ReportTemplate> templateList) {
        this.templateList = templateList;
    }
}

