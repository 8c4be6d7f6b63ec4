/*
 * A summary plan record (fpm_reportplansum): one summary org's summary plan for one report type and
 * period, with its status, sum type, offset flag, exchange rate and unit settings, declare dates,
 * the ids of its currencies, periods, original and summary reports and attached templates, and,
 * when loaded, the summary reports themselves.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

/**
 * 汇总计划记录：一个汇总主体在一个期间下的汇总编制情况
 */
public class SumPlanRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * No equals or hashCode is defined, so records compare by identity. Two instances with the
     * same id are distinct keys in a set or map.
     */
    private Long id;
    private String name;
    private Long systemId;
    private Long orgId;
    private Long reportOrg;
    private Long reportType;
    private Long reportPeriod;
    private Long reportPeriodTypeId;
    private Long reportPeriodId;
    /**
     * reportStatus and status are separate fields with separate enum types, and setting one does
     * not change the other.
     */
    private ReportStatus reportStatus;
    private BillStatus status;
    private SumPlanSumType sumPlanSumType;
    /**
     * A primitive boolean, so a record that was never set reads false.
     */
    private boolean innerCancel;
    /**
     * A plain counter set from outside. Nothing here keeps it equal to the size of
     * originalReportIdList or sumPlanReportIdList.
     */
    private int reportCount;
    private Long exchangeRateTableId;
    /**
     * The getter returns this Date object itself, and Date is mutable, so a caller that changes it
     * changes the record; the same holds for the declare dates.
     */
    private Date rateDate;
    private AmountUnit amountUnit;
    private Date declareStartDate;
    private Date declareEndDate;
    /**
     * Each id list starts empty rather than null, so callers can add without a check. A setter can
     * still put null in its place.
     */
    private List<Long> currencyIdList = new ArrayList<>(4);
    private List<Long> periodMemberIdList = new ArrayList<>(4);
    private List<Long> originalReportIdList = new ArrayList<>(4);
    /**
     * Kept apart from sumPlanReportList below. Filling one list does not fill or check the other,
     * so both must be kept in step by hand.
     */
    private List<Long> sumPlanReportIdList = new ArrayList<>(4);
    private List<Long> attachtplIdList = new ArrayList<>(4);
    /**
     * Starts empty and holds report objects only where a caller loads and sets them. The id list
     * above can be filled while this one is still empty.
     */
    private List<SumPlanReport> sumPlanReportList = new ArrayList<>(4);

    @Override
    public String toString() {
        // Only id, system, org, period and report status are printed. Two records that differ only
        // in lists, dates or amounts settings print alike.
        return "SumPlanRecord{id=" + id + ", systemId=" + systemId + ", orgId=" + orgId + ", reportPeriodId=" + reportPeriodId
                + ", reportStatus=" + reportStatus + "}";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public Long getReportOrg() {
        return reportOrg;
    }

    public void setReportOrg(Long reportOrg) {
        this.reportOrg = reportOrg;
    }

    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(Long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public Long getReportPeriodTypeId() {
        return reportPeriodTypeId;
    }

    public void setReportPeriodTypeId(Long reportPeriodTypeId) {
        this.reportPeriodTypeId = reportPeriodTypeId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public BillStatus getStatus() {
        return status;
    }

    public void setStatus(BillStatus status) {
        this.status = status;
    }

    public SumPlanSumType getSumPlanSumType() {
        return sumPlanSumType;
    }

    public void setSumPlanSumType(SumPlanSumType sumPlanSumType) {
        this.sumPlanSumType = sumPlanSumType;
    }

    public boolean isInnerCancel() {
        return innerCancel;
    }

    public void setInnerCancel(boolean innerCancel) {
        this.innerCancel = innerCancel;
    }

    public int getReportCount() {
        return reportCount;
    }

    public void setReportCount(int reportCount) {
        this.reportCount = reportCount;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Date getDeclareStartDate() {
        return declareStartDate;
    }

    public void setDeclareStartDate(Date declareStartDate) {
        this.declareStartDate = declareStartDate;
    }

    public Date getDeclareEndDate() {
        return declareEndDate;
    }

    public void setDeclareEndDate(Date declareEndDate) {
        this.declareEndDate = declareEndDate;
    }

    public List<Long> getCurrencyIdList() {
        return currencyIdList;
    }

    public void setCurrencyIdList(List<Long> currencyIdList) {
        this.currencyIdList = currencyIdList;
    }

    public List<Long> getPeriodMemberIdList() {
        return periodMemberIdList;
    }

    public void setPeriodMemberIdList(List<Long> periodMemberIdList) {
        this.periodMemberIdList = periodMemberIdList;
    }

    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    public List<Long> getSumPlanReportIdList() {
        return sumPlanReportIdList;
    }

    public void setSumPlanReportIdList(List<Long> sumPlanReportIdList) {
        this.sumPlanReportIdList = sumPlanReportIdList;
    }

    public List<Long> getAttachtplIdList() {
        return attachtplIdList;
    }

    public void setAttachtplIdList(List<Long> attachtplIdList) {
        this.attachtplIdList = attachtplIdList;
    }

    public List<SumPlanReport> getSumPlanReportList() {
        return sumPlanReportList;
    }

    public void setSumPlanReportList(List<SumPlanReport> sumPlanReportList) {
        this.sumPlanReportList = sumPlanReportList;
    }
}

