/*
 * Serializable, mutable holder for one inner-trade record that links a report data row to its
 * rule, report, organizations, period and match status. It does no validation, and every field is
 * boxed or an enum, so null means the value is not set.
 */
package kd.tmc.fpm.business.domain.model.innertrade;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.InnerTradeMatchStsEnum;

public class InnerTrade implements Serializable {
    /**
     * Keeping this value fixed lets serialized instances stay readable after compatible field
     * changes; an incompatible change needs a new value.
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long batchId;
    private Long systemId;
    /**
     * 报表类型id
     */
    private Long reportTypeId;
    /**
     * 报表周期id
     */
    private Long reportPeriodId;
    /**
     * 内部交易规则id
     */
    private Long innerTradeRuleId;
    /**
     * Reporting organization on this side of the trade, compared against correspondenceOrgId on
     * the other side.
     */
    private Long reportOrgId;
    /**
     * Held separately from reportOrgId, so both may be set and read independently.
     */
    private Long parentOrgId;
    /**
     * 对应方
     */
    private Long correspondenceOrgId;
    /**
     * 所属报表id
     */
    private Long reportId;
    /**
     * 报表数据id
     */
    private Long reportDataId;
    /**
     * 匹配状态
     */
    private InnerTradeMatchStsEnum matchStsEnum;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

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

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getInnerTradeRuleId() {
        return innerTradeRuleId;
    }

    public void setInnerTradeRuleId(Long innerTradeRuleId) {
        this.innerTradeRuleId = innerTradeRuleId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(Long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public Long getCorrespondenceOrgId() {
        return correspondenceOrgId;
    }

    public void setCorrespondenceOrgId(Long correspondenceOrgId) {
        this.correspondenceOrgId = correspondenceOrgId;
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

    /**
     * Null until a status is assigned, so callers must handle a missing status.
     */
    public InnerTradeMatchStsEnum getMatchStsEnum() {
        return matchStsEnum;
    }

    public void setMatchStsEnum(InnerTradeMatchStsEnum matchStsEnum) {
        this.matchStsEnum = matchStsEnum;
    }
}
