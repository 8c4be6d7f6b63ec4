/*
 * One entry row of an approved amount record (fpm_approvedamount): the summary plan record, the
 * report data row and the amount approved for it. SumPlanRepository reads these rows and appends
 * new ones to a record.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 核定金额明细：一条计划编制数据的核定金额
 */
public class ApprovedAmountAmtDetailInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long sumPlanRecordId;
    private Long reportDataId;
    private BigDecimal approvedAmt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getApprovedAmt() {
        return approvedAmt;
    }

    public void setApprovedAmt(BigDecimal approvedAmt) {
        this.approvedAmt = approvedAmt;
    }
}

