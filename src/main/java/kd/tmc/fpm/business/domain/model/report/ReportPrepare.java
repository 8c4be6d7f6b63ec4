/*
 * A report preparation (fpm_reportpreparation) of one report type in a fund plan system: how a
 * generated report's start and close dates are counted from the period, its close time (with
 * another one for orgs at or below a chosen level) and the exchange rate date rule and table.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.time.LocalTime;

import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;

/**
 * 编制准备：生成计划编制表的时间、汇率日期规则
 */
public class ReportPrepare implements Serializable {
    /**
     * Changing this value stops previously serialized instances from being deserialized.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Reference fields here are null until set. The int and boolean fields default to 0 and false
     * and cannot be null, so an unset day count cannot be told apart from zero.
     */
    private Long id;
    private Long systemId;
    private Long reportPeriodId;
    private ReportPreStartType startDateType;
    /**
     * Day count read together with startDateType; its meaning depends on that type.
     */
    private int startDateDay;
    private ReportPreCloseType closeDateType;
    /**
     * Day count read together with closeDateType, in the same way as startDateDay for the start
     * date.
     */
    private int closeDateDay;
    /**
     * The close time for orgs above the chosen level; subCloseTime replaces it at or below that
     * level.
     */
    private LocalTime closeTime;
    /**
     * Kept beside reportPreSubLevel and subCloseTime, which describe the second close time; it is
     * false unless set.
     */
    private boolean ctrOrgLevel;
    private ReportPreSubLevel reportPreSubLevel;
    /**
     * The close time used for orgs at or below reportPreSubLevel.
     */
    private LocalTime subCloseTime;
    /**
     * The rule for choosing the exchange rate date, applied with exchangeRateTableId.
     */
    private ReportPreRateDateType rateDateType;
    private Long exchangeRateTableId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public ReportPreStartType getStartDateType() {
        return startDateType;
    }

    public void setStartDateType(ReportPreStartType startDateType) {
        this.startDateType = startDateType;
    }

    public int getStartDateDay() {
        return startDateDay;
    }

    public void setStartDateDay(int startDateDay) {
        this.startDateDay = startDateDay;
    }

    public ReportPreCloseType getCloseDateType() {
        return closeDateType;
    }

    public void setCloseDateType(ReportPreCloseType closeDateType) {
        this.closeDateType = closeDateType;
    }

    public int getCloseDateDay() {
        return closeDateDay;
    }

    public void setCloseDateDay(int closeDateDay) {
        this.closeDateDay = closeDateDay;
    }

    public LocalTime getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(LocalTime closeTime) {
        this.closeTime = closeTime;
    }

    public boolean isCtrOrgLevel() {
        return ctrOrgLevel;
    }

    public void setCtrOrgLevel(boolean ctrOrgLevel) {
        this.ctrOrgLevel = ctrOrgLevel;
    }

    public ReportPreSubLevel getReportPreSubLevel() {
        return reportPreSubLevel;
    }

    public void setReportPreSubLevel(ReportPreSubLevel reportPreSubLevel) {
        this.reportPreSubLevel = reportPreSubLevel;
    }

    public LocalTime getSubCloseTime() {
        return subCloseTime;
    }

    public void setSubCloseTime(LocalTime subCloseTime) {
        this.subCloseTime = subCloseTime;
    }

    public ReportPreRateDateType getRateDateType() {
        return rateDateType;
    }

    public void setRateDateType(ReportPreRateDateType rateDateType) {
        this.rateDateType = rateDateType;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }
}

