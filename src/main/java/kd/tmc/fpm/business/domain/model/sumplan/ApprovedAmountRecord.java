/*
 * The approved amount record (fpm_approvedamount) of a summary plan record with its approved rows.
 * When a main report is added to a summary plan that has one, a task to update that not fully
 * approved record is queued.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 核定记录：一条汇总记录下核定的金额明细
 */
public class ApprovedAmountRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long sumPlanRecordId;
    private List<ApprovedAmountAmtDetailInfo> amtDetailInfoList = new ArrayList<>(8);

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

    public List<ApprovedAmountAmtDetailInfo> getAmtDetailInfoList() {
        return amtDetailInfoList;
    }

    public void setAmtDetailInfoList(List<ApprovedAmountAmtDetailInfo> amtDetailInfoList) {
        this.amtDetailInfoList = amtDetailInfoList;
    }
}

