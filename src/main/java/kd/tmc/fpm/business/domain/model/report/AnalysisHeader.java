/*
 * The query header of an analysis report: fund plan system, analysis template, report types,
 * periods, the chosen members of each dimension, display currency, amount unit, exchange rate date
 * and the offset, bill and report states to include. The analysis report is built from it.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

/**
 * 分析表查询表头：体系、分析模板、编报类型、期间及各维度筛选范围
 */
public class AnalysisHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every filter list and the custom dimension map below start empty, so a fresh header never
     * returns null from their getters; only a setter can put null there.
     */
    private Long bodySystemId;
    private Long analysisTemplateId;
    /**
     * analysisReportType, reportTypeId and reportTypeIdList are three separate fields; no code in
     * this class keeps them in step.
     */
    private String analysisReportType;
    private Long reportTypeId;
    private List<Long> reportTypeIdList = new ArrayList<>(4);
    /**
     * Holds a list of period ids; the getter and setter keep that list type.
     */
    private List<Long> periodId = new ArrayList<>(4);
    private List<Long> org = new ArrayList<>(4);
    private List<Long> company = new ArrayList<>(4);
    private List<Long> currency = new ArrayList<>(4);
    private List<Long> subjects = new ArrayList<>(4);
    private List<Long> settlementMethod = new ArrayList<>(4);
    private List<Long> metricIds = new ArrayList<>(4);
    /**
     * Maps a key to the member ids chosen for it; as a HashMap its iteration order does not follow
     * insertion order.
     */
    private Map<String,List<Long>> customDimension = new HashMap<>(4);
    private String dimType;
    /**
     * reportCurrency and the displaycurrency flag are stored separately; setting one does not
     * change the other.
     */
    private Long reportCurrency;
    private boolean displaycurrency;
    /**
     * amountUnit, exchangeRateDate and internalOffsetState stay null until set; the two boolean
     * flags default to false.
     */
    private AmountUnit amountUnit;
    private Date exchangeRateDate;
    private boolean containDetailReportType;
    private InternalOffsetStateType internalOffsetState;
    /**
     * Both state lists start empty; this class does not say whether an empty list means no filter
     * or no match, so the readers decide that.
     */
    private List<BillState> billStateList = new ArrayList<>(4);
    private List<ReportStatus> reportStatusList = new ArrayList<>(4);

    public Long getBodySystemId() {
        return bodySystemId;
    }

    public void setBodySystemId(Long bodySystemId) {
        this.bodySystemId = bodySystemId;
    }

    public Long getAnalysisTemplateId() {
        return analysisTemplateId;
    }

    public void setAnalysisTemplateId(Long analysisTemplateId) {
        this.analysisTemplateId = analysisTemplateId;
    }

    public String getAnalysisReportType() {
        return analysisReportType;
    }

    public void setAnalysisReportType(String analysisReportType) {
        this.analysisReportType = analysisReportType;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    /**
     * Returns the live list, so adding ids through the getter changes this header; the same holds
     * for every list and map getter below.
     */
    public List<Long> getReportTypeIdList() {
        return reportTypeIdList;
    }

    /**
     * Stores the caller's list itself, not a copy, so the caller's later changes show through this
     * header; every list and map setter below behaves the same way.
     */
    public void setReportTypeIdList(List<Long> reportTypeIdList) {
        this.reportTypeIdList = reportTypeIdList;
    }

    public List<Long> getPeriodId() {
        return periodId;
    }

    /**
     * Passing null here makes getPeriodId return null instead of the empty default.
     */
    public void setPeriodId(List<Long> periodId) {
        this.periodId = periodId;
    }

    public List<Long> getOrg() {
        return org;
    }

    public void setOrg(List<Long> org) {
        this.org = org;
    }

    public List<Long> getCompany() {
        return company;
    }

    public void setCompany(List<Long> company) {
        this.company = company;
    }

    public List<Long> getCurrency() {
        return currency;
    }

    public void setCurrency(List<Long> currency) {
        this.currency = currency;
    }

    public List<Long> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Long> subjects) {
        this.subjects = subjects;
    }

    public List<Long> getSettlementMethod() {
        return settlementMethod;
    }

    public void setSettlementMethod(List<Long> settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    public List<Long> getMetricIds() {
        return metricIds;
    }

    public void setMetricIds(List<Long> metricIds) {
        this.metricIds = metricIds;
    }

    public Map<String,List<Long>> getCustomDimension() {
        return customDimension;
    }

    /**
     * The map is stored as given, so its inner lists stay shared with the caller.
     */
    public void setCustomDimension(Map<String,List<Long>> customDimension) {
        this.customDimension = customDimension;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getReportCurrency() {
        return reportCurrency;
    }

    public void setReportCurrency(Long reportCurrency) {
        this.reportCurrency = reportCurrency;
    }

    public boolean isDisplaycurrency() {
        return displaycurrency;
    }

    public void setDisplaycurrency(boolean displaycurrency) {
        this.displaycurrency = displaycurrency;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public boolean isContainDetailReportType() {
        return containDetailReportType;
    }

    public void setContainDetailReportType(boolean containDetailReportType) {
        this.containDetailReportType = containDetailReportType;
    }

    public InternalOffsetStateType getInternalOffsetState() {
        return internalOffsetState;
    }

    public void setInternalOffsetState(InternalOffsetStateType internalOffsetState) {
        this.internalOffsetState = internalOffsetState;
    }

    public List<BillState> getBillStateList() {
        return billStateList;
    }

    /**
     * Replaces the default empty list; a null argument leaves getBillStateList returning null.
     */
    public void setBillStateList(List<BillState> billStateList) {
        this.billStateList = billStateList;
    }

    public List<ReportStatus> getReportStatusList() {
        return reportStatusList;
    }

    /**
     * Works like setBillStateList: the list is kept by reference and null is stored as is.
     */
    public void setReportStatusList(List<ReportStatus> reportStatusList) {
        this.reportStatusList = reportStatusList;
    }
}

