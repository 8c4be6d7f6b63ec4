/*
 * One merged row returned by IReportBizSDKService.reportMergeSmartVal: the report data row it
 * keeps, its new amount and, when given, its new source bills.
 */
package kd.sdk.tmc.fpm.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

/**
 * Under the default merge there is one result per fetched row; a plug-in that merges returns
 * fewer, one for each kept sourceDataId.
 */
public class ReportMergeSmartValResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sourceDataId;

    private BigDecimal amount;

    private Set<Long> sourceBillIds;

    /**
     * Leaves all three fields null until their setters run.
     */
    public ReportMergeSmartValResult() {
    }

    /**
     * Stores the references it gets, so the set passed in is shared with the caller rather than
     * copied.
     */
    public ReportMergeSmartValResult(Long sourceDataId, BigDecimal amount, Set<Long> sourceBillIds) {
        this.sourceDataId = sourceDataId;
        this.amount = amount;
        this.sourceBillIds = sourceBillIds;
    }

    public Long getSourceDataId() {
        return sourceDataId;
    }

    public void setSourceDataId(Long sourceDataId) {
        this.sourceDataId = sourceDataId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Set<Long> getSourceBillIds() {
        return sourceBillIds;
    }

    public void setSourceBillIds(Set<Long> sourceBillIds) {
        this.sourceBillIds = sourceBillIds;
    }
}
