/*
 * The counts shown for a summary plan record: the main plan reports of the orgs below its org in
 * the summary configuration (summary-audit nodes left out), and how many of them are submitted or
 * audited and how many are not.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

/**
 * 汇总方案分录数量：下级计划总数、已上报数、未上报数
 */
public class SumPlanRecordCount implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long sumPlanRecordId;
    private int subPlanNum;
    private int reportedPlanNum;
    private int unReportedPlanNum;

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public int getSubPlanNum() {
        return subPlanNum;
    }

    public void setSubPlanNum(int subPlanNum) {
        this.subPlanNum = subPlanNum;
    }

    public int getReportedPlanNum() {
        return reportedPlanNum;
    }

    public void setReportedPlanNum(int reportedPlanNum) {
        this.reportedPlanNum = reportedPlanNum;
    }

    public int getUnReportedPlanNum() {
        return unReportedPlanNum;
    }

    public void setUnReportedPlanNum(int unReportedPlanNum) {
        this.unReportedPlanNum = unReportedPlanNum;
    }
}

