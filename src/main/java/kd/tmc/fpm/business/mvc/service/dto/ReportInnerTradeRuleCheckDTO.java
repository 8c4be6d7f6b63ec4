/*
 * Bundles what a report inner-trade rule check works from: ids for the scheme, organization,
 * report type, period and report, the FundPlanSystem and Report objects, bill number and status,
 * the InnerTradeRule list, page dimension value ids, a form flag, a pool usage type and a
 * SumPlanParamConfig. It is a plain holder with no logic, so systemId and fundPlanSystem, or
 * reportId and report, are never checked against each other here.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;

/**
 * Serializable is declared, but serializing an instance also needs any FundPlanSystem, Report,
 * InnerTradeRule or SumPlanParamConfig actually stored to be serializable; fields left null cause
 * no problem.
 */
public class ReportInnerTradeRuleCheckDTO  implements Serializable {

    private static final long serialVersionUID = 1L;

    /**内部交易池使用方式*/
    private String innerTradePoolUseType;

    private Long systemId;

    private FundPlanSystem fundPlanSystem;

    private Long orgId;

    private Long reportTypeId;

    private Long reportPeriodId;

    private Long reportId;

    private Report report;

    private String billNo;

    /**
     * A free String kept alongside billNo; no status values are checked.
     */
    private String billStatus;

    /**
     * The rules are kept as the given list, and the class does not tell an empty list from null.
     */
    private List<InnerTradeRule> verifyRules;

    private List<Long> pageDimValList;

    /**
     * Primitive, so an object built without setFromForm reports false.
     */
    private boolean fromForm;

    /**
     * May stay null; nothing here supplies a default configuration.
     */
    private SumPlanParamConfig sumPlanParamConfig;


    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public List<InnerTradeRule> getVerifyRules() {
        return verifyRules;
    }


    public void setVerifyRules(List<InnerTradeRule> verifyRules) {
        this.verifyRules = verifyRules;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public List<Long> getPageDimValList() {
        return pageDimValList;
    }

    public void setPageDimValList(List<Long> pageDimValList) {
        this.pageDimValList = pageDimValList;
    }

    public String getInnerTradePoolUseType() {
        return innerTradePoolUseType;
    }

    public void setInnerTradePoolUseType(String innerTradePoolUseType) {
        this.innerTradePoolUseType = innerTradePoolUseType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public boolean isFromForm() {
        return fromForm;
    }

    public void setFromForm(boolean fromForm) {
        this.fromForm = fromForm;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public SumPlanParamConfig getSumPlanParamConfig() {
        return sumPlanParamConfig;
    }

    public void setSumPlanParamConfig(SumPlanParamConfig sumPlanParamConfig) {
        this.sumPlanParamConfig = sumPlanParamConfig;
    }
}
