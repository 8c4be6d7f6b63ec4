/*
 * Gathers the filters and display options for an inner-trade reconciliation query: scheme, report
 * type, periods, settlement currencies, the reporting organization, match statuses, two boolean
 * switches, and the amount unit, exchange-rate table, rate date and statistical currency. The
 * class only stores what callers set; it checks nothing and computes nothing.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 报表内部交易对账查询参数
 */
public class ReportInnerTradeQueryDTO implements Serializable {

    /**
     * Fixed UID; a stream that lacks a field added later deserializes that field as null, or as
     * false for the two booleans.
     */
    private static final long serialVersionUID = 1L;

    private Long systemId;          //系统方案
    private Long reportTypeId;      //报表类型
    /**
     * Lists are kept by reference as given, and null and empty stay different states because the
     * class never turns one into the other.
     */
    private List<Long> periodIds;
    private List<Long> currencyIds; //结算币种
    /** 查询主体 */
    private Long reportOrgId;   //报表组织

    /**
     * Several statuses can be requested at once, whereas each ReportInnerTradeQueryResultDTO row
     * carries a single matchSts String.
     */
    private List<String> matchStatus;   //抵消状态
    /**
     * Both switches here are primitive booleans, so an unset flag reads false just like an
     * explicit false, and there is no separate not-specified state.
     */
    private boolean showZeroDifferenceAmount;   //是否显示差额为0的数据
    private boolean includeUnsavedData;     // 是否包含编辑态数据

    /** 其余参数 */
    private String amountUnit;      //金额单位
    private Long exchangeRateTableId;   //汇率表
    /**
     * java.util.Date is mutable and the setter stores the reference, so changing that Date object
     * after setting it also changes this query.
     */
    private Date exchangeRateDate;  //汇率日期
    private Long statisticalCurrencyId;   //统计币种

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public List<String> getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(List<String> matchStatus) {
        this.matchStatus = matchStatus;
    }

    public boolean isShowZeroDifferenceAmount() {
        return showZeroDifferenceAmount;
    }

    public void setShowZeroDifferenceAmount(boolean showZeroDifferenceAmount) {
        this.showZeroDifferenceAmount = showZeroDifferenceAmount;
    }

    public String getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(String amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public Long getStatisticalCurrencyId() {
        return statisticalCurrencyId;
    }

    public void setStatisticalCurrencyId(Long statisticalCurrencyId) {
        this.statisticalCurrencyId = statisticalCurrencyId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public boolean isIncludeUnsavedData() {
        return includeUnsavedData;
    }

    public void setIncludeUnsavedData(boolean includeUnsavedData) {
        this.includeUnsavedData = includeUnsavedData;
    }
}
