/*
 * A plan execution record (fpm_planexecrecord): what one control operation of a bill, such as an
 * occupation, pre-occupation or release, did to one plan data row, with its amount, the amount it
 * still holds, status, delete flag and trace id. originalRecordId points to the record it releases
 * or updates, and relateRecordId to the record whose operation made it.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;

/**
 * 计划执行记录：一次控制执行（预占、实占、释放等）对计划数据的影响
 */
public class PlanExecuteRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ControlTracePlanRecordSort tracks consumption by this id and ControlUpdateInfo keys pending
     * updates by it, so a later update carrying the same id replaces an earlier one.
     */
    private Long id;
    private String version;
    private String dbRouteKey;
    private Long systemId;
    private Long reportId;
    /**
     * Plan data row the record affects; ControlUpdateInfo sums amount changes per plan data id and
     * skips null ids.
     */
    private Long reportDataId;
    private Long reportTypeId;
    private Long reportOrgId;
    private Long subjectId;
    private Long controlTraceId;
    private PlanExecuteOpType executeOpType;
    private PlanExecuteStatus executeStatus;
    private PlanExecuteStatus originalExecuteStatus;
    /**
     * Starts as FALSE, while originalDeleteStatus and the status fields start null; a setter call
     * can still make it null.
     */
    private Boolean deleteStatus = Boolean.FALSE;
    private Boolean originalDeleteStatus;
    /**
     * May be null; ControlTracePlanRecordSort.getRecordListByOriginalRecordId then drops this
     * record whenever it filters by bill, and toString prints null.
     */
    private BillBizInfo billBizInfo;
    private String bizOpName;
    private String errReason;
    /**
     * Matched with Objects.equals by ControlTracePlanRecordSort.getRecordListByOriginalRecordId,
     * so a null here matches a null query.
     */
    private Long originalRecordId;
    /**
     * Matched the same way by getRecordListByRelateRecordId; records with no relation match a null
     * query.
     */
    private Long relateRecordId;
    private BigDecimal executeAmt;
    private BigDecimal withHoldingAmt;
    /**
     * Orders records within one link of a trace chain in ControlTracePlanRecordSort; a null time
     * puts the record after all timed ones of that link.
     */
    private Date executeTime;

    @Override
    public String toString() {
        // Lists only id, operation type, status, bill info and both amounts; plan data, trace and
        // relation ids are left out, and nulls print as the word null.
        return "PlanExecuteRecord{id=" + id + ", executeOpType=" + executeOpType + ", executeStatus=" + executeStatus
                + ", billBizInfo=" + billBizInfo + ", executeAmt=" + executeAmt + ", withHoldingAmt=" + withHoldingAmt + "}";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getControlTraceId() {
        return controlTraceId;
    }

    public void setControlTraceId(Long controlTraceId) {
        this.controlTraceId = controlTraceId;
    }

    public PlanExecuteOpType getExecuteOpType() {
        return executeOpType;
    }

    public void setExecuteOpType(PlanExecuteOpType executeOpType) {
        this.executeOpType = executeOpType;
    }

    public PlanExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(PlanExecuteStatus executeStatus) {
        this.executeStatus = executeStatus;
    }

    public PlanExecuteStatus getOriginalExecuteStatus() {
        return originalExecuteStatus;
    }

    public void setOriginalExecuteStatus(PlanExecuteStatus originalExecuteStatus) {
        this.originalExecuteStatus = originalExecuteStatus;
    }

    /**
     * Returns the Boolean as stored, which is null if setDeleteStatus was given null; only the
     * initial value is FALSE.
     */
    public Boolean getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(Boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public Boolean getOriginalDeleteStatus() {
        return originalDeleteStatus;
    }

    public void setOriginalDeleteStatus(Boolean originalDeleteStatus) {
        this.originalDeleteStatus = originalDeleteStatus;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public String getErrReason() {
        return errReason;
    }

    public void setErrReason(String errReason) {
        this.errReason = errReason;
    }

    public Long getOriginalRecordId() {
        return originalRecordId;
    }

    /**
     * The lookups by original record id read this on each call, so changing it after a
     * ControlTracePlanRecordSort is built changes what that lookup returns.
     */
    public void setOriginalRecordId(Long originalRecordId) {
        this.originalRecordId = originalRecordId;
    }

    public Long getRelateRecordId() {
        return relateRecordId;
    }

    public void setRelateRecordId(Long relateRecordId) {
        this.relateRecordId = relateRecordId;
    }

    public BigDecimal getExecuteAmt() {
        return executeAmt;
    }

    public void setExecuteAmt(BigDecimal executeAmt) {
        this.executeAmt = executeAmt;
    }

    public BigDecimal getWithHoldingAmt() {
        return withHoldingAmt;
    }

    public void setWithHoldingAmt(BigDecimal withHoldingAmt) {
        this.withHoldingAmt = withHoldingAmt;
    }

    /**
     * Returns the held Date itself; ControlTracePlanRecordSort compares times only when it is
     * built, so a later change does not reorder its list.
     */
    public Date getExecuteTime() {
        return executeTime;
    }

    /**
     * Stored without copying; Date::compareTo in ControlTracePlanRecordSort orders non-null times
     * ascending.
     */
    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }
}

