/*
 * A plan change report: a Report plus the bill status of its change record. The formula step fills
 * in formulas and sums for a planning change report only while that record is staged or committed.
 */
package kd.tmc.fpm.business.domain.model.report;

import kd.tmc.fpm.business.domain.enums.BillStatus;

/**
 * 计划调整表：报表及其调整记录的单据状态
 */
public class PlanChangeReport extends Report {
    private static final long serialVersionUID = 1L;

    private BillStatus recordBillStatus;

    public BillStatus getRecordBillStatus() {
        return recordBillStatus;
    }

    public void setRecordBillStatus(BillStatus recordBillStatus) {
        this.recordBillStatus = recordBillStatus;
    }
}

