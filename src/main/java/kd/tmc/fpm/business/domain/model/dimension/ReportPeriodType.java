/*
 * A report type of a fund plan system: the period type a report is made for (its cycle), the
 * optional finer detail period type it is also entered in, and whether it rolls over several
 * periods (rollNum periods at a time).
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.PeriodType;

public class ReportPeriodType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the report type; period members point at it through periodTypeId.
     */
    private Long reportPeriodId;

    private String number;

    private String name;

    private PeriodType periodType;

    private PeriodType detailPeriodType;

    private boolean roll;

    private int rollNum;

    private boolean enable = true;

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public PeriodType getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    public boolean isRoll() {
        return roll;
    }

    public void setRoll(boolean roll) {
        this.roll = roll;
    }

    /**
     * Number of periods a rolling report covers; at least 1.
     */
    public int getRollNum() {
        return Math.max(rollNum, 1);
    }

    public void setRollNum(int rollNum) {
        this.rollNum = rollNum;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
