/*
 * Carries one pairing from inner-trade pool matching: the reporting side's organization, period,
 * subject ids, flow, plan amount and data ids, the counterparty's matching set, and the amount
 * between them. Instances are filled field by field through setters and read back through getters.
 * There is no constructor beyond the default, no validation and no derived value, so every Long,
 * String, BigDecimal and List stays null until it is set. ReportInnerTradeRuleCheckResultDTO
 * collects these objects in its matchResultList.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 内部交易池匹配数据
 */
public class ReportInnerTradePoolMatchDataDTO implements Serializable {
    /**
     * Fixed at 1L, so Java serialization accepts a stream written before a field was added and
     * leaves that field at its default, which is null for every member of this class.
     */
    private static final long serialVersionUID = 1L;
    /**批次*/
    private  Long batchId;
    /**匹配状态*/
    private  String matchSts;
    
    /**规则设置*/
    private  Long matchRuleId;
    /**报表标识*/
    private  String reportOrgReportNumber;
    /**本方报表ID*/
    private  Long reportOrgReportId;
    /**本方组织*/
    private  Long reportOrgId;
    /**上级组织*/
    private  Long parentOrgId;
    /**本方期间*/
    private  Long periodId;
    /**本方科目ID*/
    private  List<Long> reportOrgSubjectIds;
    /**本方科目流向*/
    private  String reportOrgSubjectFlow;
    /**币种*/
    private  Long currencyId;
    /**本方计划金额*/
    private  BigDecimal reportOrgPlanAmt;
    /**对方组织*/
    private  Long correspondenceOrgId;
    /**对方科目ID*/
    private  List<Long>  correspondenceOrgSubjectIds;
    /**对方科目流向*/
    private String correspondenceOrgSubjectFlow;
    /**对方计划金额*/
    private  BigDecimal correspondenceOrgPlanAmt;
    /**差额金额*/
    private   BigDecimal diffAmt;
    /**本方数据ID*/
    private  List<Long> reportOrgDataIds;
    /**对方数据ID*/
    private  List<Long>  correspondenceOrgDataIds;
    /**核对方案*/
    private Long subjectConfigId;

    /**
     * Stored as a free String; no value is enforced here, so the code that writes it and the code
     * that reads it must agree on the codes used.
     */
    public String getMatchSts() {
        return matchSts;
    }

    public void setMatchSts(String matchSts) {
        this.matchSts = matchSts;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public String getReportOrgReportNumber() {
        return reportOrgReportNumber;
    }

    public void setReportOrgReportNumber(String reportOrgReportNumber) {
        this.reportOrgReportNumber = reportOrgReportNumber;
    }

    public Long getReportOrgReportId() {
        return reportOrgReportId;
    }

    public void setReportOrgReportId(Long reportOrgReportId) {
        this.reportOrgReportId = reportOrgReportId;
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

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Returns the very list passed to setReportOrgSubjectIds, not a copy, so adding to it changes
     * this object's state; it is null if never set.
     */
    public List<Long> getReportOrgSubjectIds() {
        return reportOrgSubjectIds;
    }

    public void setReportOrgSubjectIds(List<Long> reportOrgSubjectIds) {
        this.reportOrgSubjectIds = reportOrgSubjectIds;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getReportOrgPlanAmt() {
        return reportOrgPlanAmt;
    }

    public void setReportOrgPlanAmt(BigDecimal reportOrgPlanAmt) {
        this.reportOrgPlanAmt = reportOrgPlanAmt;
    }

    public Long getCorrespondenceOrgId() {
        return correspondenceOrgId;
    }

    public void setCorrespondenceOrgId(Long correspondenceOrgId) {
        this.correspondenceOrgId = correspondenceOrgId;
    }

    public List<Long> getCorrespondenceOrgSubjectIds() {
        return correspondenceOrgSubjectIds;
    }

    /**
     * The two sides' subject lists have no size link, so one side may hold several ids while the
     * other holds one.
     */
    public void setCorrespondenceOrgSubjectIds(List<Long> correspondenceOrgSubjectIds) {
        this.correspondenceOrgSubjectIds = correspondenceOrgSubjectIds;
    }

    public BigDecimal getCorrespondenceOrgPlanAmt() {
        return correspondenceOrgPlanAmt;
    }

    public void setCorrespondenceOrgPlanAmt(BigDecimal correspondenceOrgPlanAmt) {
        this.correspondenceOrgPlanAmt = correspondenceOrgPlanAmt;
    }

    /**
     * diffAmt is only stored, never computed from reportOrgPlanAmt and correspondenceOrgPlanAmt; a
     * caller that changes either amount must set diffAmt again or the three values go out of step.
     */
    public BigDecimal getDiffAmt() {
        return diffAmt;
    }

    public void setDiffAmt(BigDecimal diffAmt) {
        this.diffAmt = diffAmt;
    }

    /**
     * The data-id lists are held apart from the subject-id lists, and like them the setter keeps
     * the caller's list reference.
     */
    public List<Long> getReportOrgDataIds() {
        return reportOrgDataIds;
    }

    public void setReportOrgDataIds(List<Long> reportOrgDataIds) {
        this.reportOrgDataIds = reportOrgDataIds;
    }

    public List<Long> getCorrespondenceOrgDataIds() {
        return correspondenceOrgDataIds;
    }

    public void setCorrespondenceOrgDataIds(List<Long> correspondenceOrgDataIds) {
        this.correspondenceOrgDataIds = correspondenceOrgDataIds;
    }

    /**
     * Both flow fields are plain Strings that nothing in this class compares; any agreement
     * between the two sides' flows is up to the code that fills them.
     */
    public String getReportOrgSubjectFlow() {
        return reportOrgSubjectFlow;
    }

    public void setReportOrgSubjectFlow(String reportOrgSubjectFlow) {
        this.reportOrgSubjectFlow = reportOrgSubjectFlow;
    }

    public String getCorrespondenceOrgSubjectFlow() {
        return correspondenceOrgSubjectFlow;
    }

    public void setCorrespondenceOrgSubjectFlow(String correspondenceOrgSubjectFlow) {
        this.correspondenceOrgSubjectFlow = correspondenceOrgSubjectFlow;
    }

    public Long getSubjectConfigId() {
        return subjectConfigId;
    }

    public void setSubjectConfigId(Long subjectConfigId) {
        this.subjectConfigId = subjectConfigId;
    }

    /**
     * Boxed Long, so an unset batch reads as null rather than 0, and unboxing it into a long
     * without a check throws NullPointerException.
     */
    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }
}
