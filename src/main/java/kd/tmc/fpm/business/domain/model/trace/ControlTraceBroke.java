/*
 * What a bill's control trace involves, for the trace-break strategies: whether records exist, and
 * the subject flow types, report orgs and amount signs seen. One is built from the records already
 * under the trace id and one from the current parameters; a change can give the bill a new trace
 * id.
 */
package kd.tmc.fpm.business.domain.model.trace;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.SubjectFlowType;

/**
 * 追溯断开要素：单据是否已有执行记录及其涉及的科目流向
 */
public class ControlTraceBroke implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long billId;
    private boolean existRecord;
    private Set<SubjectFlowType> flowTypes = new HashSet<>(2);
    /** 涉及的编报主体 */
    private Set<Long> reportOrgIds = new HashSet<>(2);
    /** 涉及金额的正负（1 正，-1 负） */
    private Set<Integer> amountSigns = new HashSet<>(2);

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public boolean isExistRecord() {
        return existRecord;
    }

    public void setExistRecord(boolean existRecord) {
        this.existRecord = existRecord;
    }

    public Set<SubjectFlowType> getFlowTypes() {
        return flowTypes;
    }

    public void setFlowTypes(Set<SubjectFlowType> flowTypes) {
        this.flowTypes = flowTypes;
    }

    public Set<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(Set<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }

    public Set<Integer> getAmountSigns() {
        return amountSigns;
    }

    public void setAmountSigns(Set<Integer> amountSigns) {
        this.amountSigns = amountSigns;
    }
}

